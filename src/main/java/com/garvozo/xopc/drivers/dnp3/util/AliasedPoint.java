/*
 * Holds one point's address and optional description, and splits its full path at the last '/'
 * into a display name and an optional folder path, which getFullPath joins again.
 */
package com.garvozo.xopc.drivers.dnp3.util;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class AliasedPoint {

    private final String address;
    private final String displayName;
    private final Optional<String> path;
    private final Optional<String> desc;

    public AliasedPoint(String address, String fullPath, Optional<String> desc){
        this.address = address;
        this.desc = desc;
        this.displayName = AliasedPoint.parseDisplayName(fullPath);
        this.path = AliasedPoint.parseFolderPath(fullPath);
    }

    public String getAddress(){
        return address;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Optional<String> getDesc() {
        return desc;
    }

    public Optional<String> getFolderPath() { return path; }

    /**
     * With no '/' the index is -1, so the whole string is the name: "P1" and "Pumps/P1" both give
     * "P1".
     */
    public static String parseDisplayName(String fullPath) {
        return StringUtils.substring(fullPath, fullPath.lastIndexOf('/') + 1);
    }

    /**
     * Only a '/' after position 0 yields a folder, so "/P1" and "P1" both give empty.
     */
    public static Optional<String> parseFolderPath(String fullPath) {
        int index = fullPath.lastIndexOf('/');
        if (index > 0){
            return Optional.of(fullPath.substring(0, index));
        }
        return Optional.empty();
    }

    /**
     * Without a folder the result starts with '/', as in "/P1"; with folder "Pumps" it is
     * "Pumps/P1".
     */
    public String getFullPath(){
        return getFolderPath().map(p -> p + "/").orElse("/") + getDisplayName();
    }
}
