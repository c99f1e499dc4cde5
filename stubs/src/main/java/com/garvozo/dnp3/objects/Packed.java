/* Stand-in for the DNP3 master library: an object covering a range of indexes without index prefixes. */
package com.garvozo.dnp3.objects;

/**
 * An object of a header without index prefixes, covering the indexes start..stop: one index for fixed-size objects,
 * the whole range for bit-packed objects.
 */
public class Packed<T extends Dnp3Object> extends Dnp3ObjectContainer<T> {

    private final int startIndex;
    private final int stopIndex;

    public Packed(T object, int startIndex, int stopIndex) {
        super(object);
        this.startIndex = startIndex;
        this.stopIndex = stopIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getStopIndex() {
        return stopIndex;
    }

    @Override
    public ContainerType getContainerType() {
        return ContainerType.PACKED;
    }
}
