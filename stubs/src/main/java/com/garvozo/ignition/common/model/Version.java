/* Stand-in for the Ignition platform's Version: only the members this project calls. */
package com.garvozo.ignition.common.model;

/**
 * A version {@code major.minor.revision[.build]}.
 */
public class Version {

    private final int major;
    private final int minor;
    private final int revision;
    private final int build;

    public Version(int major, int minor, int revision, int build) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
        this.build = build;
    }

    /**
     * Parses {@code major[.minor[.revision[.build]]]}.
     *
     * @throws IllegalArgumentException if the string is not a version.
     */
    public static Version parse(String s) throws IllegalArgumentException {
        if (s == null || s.isBlank()) {
            throw new IllegalArgumentException("Not a version: " + s);
        }
        String[] parts = s.trim().split("\\.");
        if (parts.length > 4) {
            throw new IllegalArgumentException("Not a version: " + s);
        }
        int[] numbers = new int[4];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = parseInt(parts[i], s);
        }
        return new Version(numbers[0], numbers[1], numbers[2], numbers[3]);
    }

    private static int parseInt(String part, String whole) {
        try {
            int value = Integer.parseInt(part.trim());
            if (value < 0) {
                throw new IllegalArgumentException("Not a version: " + whole);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a version: " + whole, e);
        }
    }

    @Override
    public String toString() {
        return String.format("%d.%d.%d.%d", major, minor, revision, build);
    }
}
