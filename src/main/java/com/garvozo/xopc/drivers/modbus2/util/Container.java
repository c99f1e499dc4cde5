/*
 * Read-only holder that exposes a single value of type T through get.
 */
package com.garvozo.xopc.drivers.modbus2.util;

public interface Container<T> {

    T get();

}
