package com.garvozo.xopc.drivers.modbus2.util;

public interface Source<T> {

    T get();

}
