/*
 * Common read view of Logix tags, plus a parent-address helper that strips one trailing index or
 * member.
 */
package com.garvozo.xopc.drivers.logix.tags;

import com.digitalpetri.enip.cip.epath.EPath;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public interface LogixTag {

    Optional<String> getProgram();

    String getAddress();

    Optional<String> getParentAddress();

    int getSymbolType();

    int getTagType();

    EPath.PaddedEPath getTagPath();

    int[] getDimensions();

    List<String> getChildren();

    static @Nullable String deriveParentAddress(String address) {
        // A trailing index is cut at the last '[': "A.B[3]" gives "A.B" and "A[1][2]" gives
        // "A[1]".
        if (address.endsWith("]")) {
            return address.substring(0, address.lastIndexOf('['));
        }

        String[] ss = address.split("\\.");

        // Otherwise the last dot-separated member is dropped: "A.B.C" gives "A.B". A name without
        // dots gives null.
        if (ss.length > 1) {
            String[] p = Arrays.copyOf(ss, ss.length - 1);
            return String.join(".", p);
        }

        return null;
    }

}
