package com.garvozo.xopc.drivers.siemens.structs;

import com.garvozo.xopc.drivers.siemens.address.S7Address;

import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * The data of a write of a single bit: one byte holding 0 or 1, followed by a fill byte.
 */
public class BitWriteValueBlock implements ValueBlock {

    private final Variant value;
    private final S7Address address;

    public BitWriteValueBlock(Variant value, S7Address address) {
        this.value = value;
        this.address = address;
    }

    @Override
    public S7Address getAddress() {
        return address;
    }

    @Override
    public ValueUnit getUnit() {
        return ValueUnit.BIT_WRITE;
    }

    @Override
    public short getLength() {
        return 1;
    }

    @Override
    public Variant getValue() {
        return value;
    }

    @Override
    public boolean isPaddingRequired() {
        return true;
    }

}
