package com.garvozo.xopc.drivers.siemens.structs;

import com.garvozo.xopc.drivers.siemens.address.S7Address;

import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * The data of a write of bytes, words, double words and strings: its length counts bits.
 */
public class DefaultValueBlock implements ValueBlock {

    private final Variant value;
    private final S7Address address;

    public DefaultValueBlock(Variant value, S7Address address) {
        this.value = value;
        this.address = address;
    }

    @Override
    public S7Address getAddress() {
        return address;
    }

    @Override
    public ValueUnit getUnit() {
        return ValueUnit.BITS;
    }

    @Override
    public short getLength() {
        return (short) address.getBitCount();
    }

    @Override
    public Variant getValue() {
        return value;
    }

    @Override
    public boolean isPaddingRequired() {
        return (address.getBitCount() / 8) % 2 == 1;
    }

}
