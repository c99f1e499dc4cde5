/* Stand-in for the Ignition platform's FileNamingHelper: makes names safe to use as file names. */
package com.garvozo.ignition.common.util;

public class FileNamingHelper {

    /**
     * Removes the characters that are not allowed in a file name ({@code \ / : * ? " < > |} and control characters).
     *
     * @param name     the name to clean.
     * @param fallback the name to use when nothing is left.
     */
    public static String stripIllegalCharacters(String name, String fallback) {
        String stripped = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
        return stripped.isEmpty() ? fallback : stripped;
    }
}
