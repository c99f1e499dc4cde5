package com.garvozo.xopc.drivers.logix.tags;

import com.digitalpetri.enip.cip.epath.EPath;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Common view of atomic and structured tags. getProgram is empty for tags that have no program.
 */
public interface LogixTag {

    Optional<String> getProgram();

    String getAddress();

    Optional<String> getParentAddress();

    int getSymbolType();

    int getTagType();

    EPath.PaddedEPath getTagPath();

    int[] getDimensions();

    List<String> getChildren();

    /**
     * Returns null when the address has no parent.
     */
    @Nullable
    static String deriveParentAddress(String address) {
        // Example 1:
        //     tagName[0].memberName.otherMemberName
        //         -> go to last dot, return up to there
        //     tagName[0].memberName
        //
        // Example 2:
        //     tagName[0].memberName[4].otherMemberName
        //         -> go to last dot, return up to there
        //     tagName[0].memberName[4]
        //
        // Example 3:
        //     tagName[0].memberName[4].otherMemberName[15]
        //         -> go to last '[', return up to there
        //     tagName[0].memberName[4].otherMemberName

        if (address.endsWith("]")) {
            // Only the last index is removed, so "a[1][2]" becomes "a[1]", not "a".
            return address.substring(0, address.lastIndexOf('['));
        } else {
            String[] ss = address.split("\\.");

            // A single segment is a top-level name, so it has no parent.
            if (ss.length > 1) {
                String[] p = Arrays.copyOf(ss, ss.length - 1);
                return String.join(".", p);
            } else {
                return null;
            }
        }
    }

}
