/*
 * Contract for a type that reports its length as an int.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

public interface Struct {

    int length();
}
