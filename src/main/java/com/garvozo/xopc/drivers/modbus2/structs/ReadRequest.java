/*
 * Describes a read request by its function code, start address and quantity, plus a length.
 */
package com.garvozo.xopc.drivers.modbus2.structs;

public interface ReadRequest extends HasLength {

    FunctionCode getFunctionCode();

    short getStartAddress();

    short getQuantity();

}
