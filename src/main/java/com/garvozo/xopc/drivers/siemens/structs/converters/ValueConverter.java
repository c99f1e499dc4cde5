/*
 * Turns a value to be written into the raw bytes for an S7 address.
 */
package com.garvozo.xopc.drivers.siemens.structs.converters;

import com.garvozo.xopc.drivers.siemens.address.S7Address;

import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public interface ValueConverter {

    byte[] convertValue(Variant variant, S7Address address);

}
