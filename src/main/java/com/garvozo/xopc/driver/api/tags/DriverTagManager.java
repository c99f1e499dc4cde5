package com.garvozo.xopc.driver.api.tags;

/**
 * Keeps {@link DriverTag}s by their address.
 */
public interface DriverTagManager {

    /**
     * Add a tag; a tag already at the same address is replaced.
     *
     * @param tag the tag to add.
     */
    void addDriverTag(DriverTag tag);

    /**
     * Remove the tag at an address (and everything below it).
     *
     * @param address the address of the tag.
     */
    void removeDriverTag(String address);

    /**
     * @param address the address of the tag.
     * @return the tag at the address, or {@code null} if there is none.
     */
    DriverTag findTag(String address);

}
