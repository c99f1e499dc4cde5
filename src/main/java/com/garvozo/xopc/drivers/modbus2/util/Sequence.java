package com.garvozo.xopc.drivers.modbus2.util;

/**
 * A Sequence that increments it's value when 'next' is called.
 */
public interface Sequence<T> {

    T next();

    T current();

}
