/*
 * Constant service-name strings for the meta, meta-admin and data services; the class cannot be
 * instantiated.
 */
package io.proton.core.util;

public class ServiceNames {

    public static final String META_SERVICE = "meta";
    public static final String META_ADMIN_SERVICE = "meta-admin";
    public static final String DATA_SERVICE = "data";

    private ServiceNames() {
    }
}
