/*
 * Returns a new random version 4 UUID in its 36-character text form.
 */
package io.proton.common.util;

import java.util.UUID;

public class UUIDUtils {

    private UUIDUtils() {
    }

    public static String random() {
        return UUID.randomUUID().toString();
    }
}
