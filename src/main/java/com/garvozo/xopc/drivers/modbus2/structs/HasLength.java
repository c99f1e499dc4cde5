/*
 * Contract for structures that can report their own length as an int.
 */
package com.garvozo.xopc.drivers.modbus2.structs;

public interface HasLength {

    int length();

}
