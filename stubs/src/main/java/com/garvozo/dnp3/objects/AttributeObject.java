/* Stand-in for the DNP3 master library: a device attribute (group 0). */
package com.garvozo.dnp3.objects;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * A device attribute of group 0: data type code, length and the value's bytes. Data type 1 is a visible string.
 */
public class AttributeObject implements Dnp3Object {

    public static final int VISIBLE_STRING = 1;

    private final int variation;
    private final int dataType;
    private final byte[] value;

    public AttributeObject(int variation, int dataType, byte[] value) {
        this.variation = variation;
        this.dataType = dataType;
        this.value = value;
    }

    public static AttributeObject visibleString(int variation, String value) {
        return new AttributeObject(variation, VISIBLE_STRING, value.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public int getGroup() {
        return 0;
    }

    @Override
    public int getVariation() {
        return variation;
    }

    public int getDataType() {
        return dataType;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeByte(dataType);
        buffer.writeByte(value.length);
        buffer.writeBytes(value);
    }

    public static AttributeObject decode(int variation, ByteBuf buffer) {
        int dataType = buffer.readUnsignedByte();
        byte[] value = new byte[buffer.readUnsignedByte()];
        buffer.readBytes(value);
        return new AttributeObject(variation, dataType, value);
    }
}
