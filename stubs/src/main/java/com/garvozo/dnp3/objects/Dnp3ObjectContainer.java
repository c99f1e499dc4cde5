/* Stand-in for the DNP3 master library: how an object sits under its header (packed in a range, indexed, or alone). */
package com.garvozo.dnp3.objects;

/**
 * An object together with where it sits under its header.
 */
public abstract class Dnp3ObjectContainer<T extends Dnp3Object> {

    public enum ContainerType {
        PACKED,
        INDEXED,
        SINGULAR
    }

    private final T object;

    protected Dnp3ObjectContainer(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public abstract ContainerType getContainerType();
}
