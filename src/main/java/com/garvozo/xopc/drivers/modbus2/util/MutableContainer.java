/*
 * Adds set to Container, so the held value can be replaced.
 */
package com.garvozo.xopc.drivers.modbus2.util;

public interface MutableContainer<T> extends Container<T> {

    void set(T t);

}
