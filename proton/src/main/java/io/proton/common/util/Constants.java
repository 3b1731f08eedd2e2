/*
 * Holds shared string constants; the private constructor prevents instantiation.
 */
package io.proton.common.util;

public class Constants {

    public static final String PROTON = "Proton";

    public static final String EMPTY_CHECKSUM = "";

    private Constants() {}
}
