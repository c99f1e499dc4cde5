/*
 * Guava Function mapping each browse node to its address string, usable with Guava's transform
 * helpers.
 */
package com.garvozo.xopc.driver.util;

import com.google.common.base.Function;
import com.garvozo.xopc.driver.api.browsing.BrowseNode;

public class BrowseNodeToAddressString implements Function<BrowseNode, String> {
    public String apply(BrowseNode browseNode) {
        return browseNode.getAddress();
    }
}
