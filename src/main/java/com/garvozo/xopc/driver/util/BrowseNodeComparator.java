/*
 * Orders browse nodes by display name, leaving the comparison, nulls included, to
 * TypeUtilities.compareNullHigh; Serializable so sorted collections holding it can be serialized.
 */
package com.garvozo.xopc.driver.util;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.api.browsing.BrowseNode;

import java.io.Serializable;
import java.util.Comparator;

public class BrowseNodeComparator implements Comparator<BrowseNode>, Serializable {
    public int compare(BrowseNode o1, BrowseNode o2) {
        return TypeUtilities.compareNullHigh(o1.getDisplayName(), o2.getDisplayName());
    }
}
