/*
 * Contract for one value to be written: its address, the unit its length is counted in, the
 * length, the value and whether a padding byte follows it.
 */
package com.garvozo.xopc.drivers.siemens.structs;

import com.garvozo.xopc.drivers.siemens.address.S7Address;

import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public interface ValueBlock {

    /**
     * Interface fields are implicitly static and final.
     */
    public static byte HEADER_BYTE = (byte) 0x00;

    public S7Address getAddress();

    public ValueUnit getUnit();

    public short getLength();

    public Variant getValue();

    public boolean isPaddingRequired();

    public enum ValueUnit {
        BIT_WRITE(3),
        BITS(4),
        BYTES(9);

        final byte value;

        private ValueUnit(int value) {
            // The int code is narrowed to byte when stored.
            this.value = (byte) value;
        }

        public byte byteValue() {
            return value;
        }
    }

}
