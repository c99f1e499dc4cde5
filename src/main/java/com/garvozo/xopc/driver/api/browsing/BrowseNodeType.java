package com.garvozo.xopc.driver.api.browsing;

/**
 * The kind of node a {@link BrowseNode} becomes in the address space.
 */
public enum BrowseNodeType {
    Folder,
    Object,
    Variable
}
