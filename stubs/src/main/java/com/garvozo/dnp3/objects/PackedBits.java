/* Stand-in for the DNP3 master library: bit-packed objects (one or two bits per index). */
package com.garvozo.dnp3.objects;

import io.netty.buffer.ByteBuf;

/**
 * A bit-packed object covering a whole range: one bit per index (binary inputs and outputs g1v1 and g10v1, the
 * pattern mask g12v3, the internal indications g80v1) or two bits per index (double-bit inputs g3v1).
 */
public class PackedBits implements Dnp3Object {

    private final int group;
    private final int variation;
    private final int[] values;

    public PackedBits(int group, int variation, int[] values) {
        this.group = group;
        this.variation = variation;
        this.values = values;
    }

    /**
     * @return 1 or 2 bits per index for a bit-packed group and variation, 0 for any other.
     */
    public static int bitsPerIndex(int group, int variation) {
        if (variation == 1 && (group == 1 || group == 10 || group == 80)) {
            return 1;
        } else if (group == 12 && variation == 3) {
            return 1;
        } else if (group == 3 && variation == 1) {
            return 2;
        }
        return 0;
    }

    @Override
    public int getGroup() {
        return group;
    }

    @Override
    public int getVariation() {
        return variation;
    }

    /**
     * @return the value of each index of the range, first index first.
     */
    public int[] getValues() {
        return values;
    }

    public boolean[] getBits() {
        boolean[] bits = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            bits[i] = values[i] != 0;
        }
        return bits;
    }

    protected static int[] toValues(boolean[] bits) {
        int[] values = new int[bits.length];
        for (int i = 0; i < bits.length; i++) {
            values[i] = bits[i] ? 1 : 0;
        }
        return values;
    }

    @Override
    public void encode(ByteBuf buffer) {
        int bits = bitsPerIndex(group, variation);
        int perByte = 8 / bits;
        for (int offset = 0; offset < values.length; offset += perByte) {
            int octet = 0;
            for (int i = 0; i < perByte && offset + i < values.length; i++) {
                octet |= (values[offset + i] & ((1 << bits) - 1)) << (i * bits);
            }
            buffer.writeByte(octet);
        }
    }

    public static PackedBits decode(int group, int variation, int count, ByteBuf buffer) {
        int bits = bitsPerIndex(group, variation);
        int perByte = 8 / bits;
        int[] values = new int[count];
        int octet = 0;
        for (int i = 0; i < count; i++) {
            if (i % perByte == 0) {
                octet = buffer.readUnsignedByte();
            }
            values[i] = (octet >> ((i % perByte) * bits)) & ((1 << bits) - 1);
        }
        return new PackedBits(group, variation, values);
    }
}
