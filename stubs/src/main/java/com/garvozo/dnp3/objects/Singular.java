/* Stand-in for the DNP3 master library: an object that belongs to no point index (e.g. a time). */
package com.garvozo.dnp3.objects;

public class Singular<T extends Dnp3Object> extends Dnp3ObjectContainer<T> {

    public Singular(T object) {
        super(object);
    }

    @Override
    public ContainerType getContainerType() {
        return ContainerType.SINGULAR;
    }
}
