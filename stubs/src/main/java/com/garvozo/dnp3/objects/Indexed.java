/* Stand-in for the DNP3 master library: an object preceded by its index. */
package com.garvozo.dnp3.objects;

public class Indexed<T extends Dnp3Object> extends Dnp3ObjectContainer<T> {

    private final int index;

    public Indexed(T object, int index) {
        super(object);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public ContainerType getContainerType() {
        return ContainerType.INDEXED;
    }
}
