/* Stand-in for the DNP3 master library: an object header (group, variation, qualifier, range). */
package com.garvozo.dnp3.objects;

import com.garvozo.dnp3.PrefixType;
import com.garvozo.dnp3.objects.header.AbstractRange;
import com.garvozo.dnp3.objects.header.Count1;
import com.garvozo.dnp3.objects.header.Count2;
import com.garvozo.dnp3.objects.header.NoRange;
import com.garvozo.dnp3.objects.header.StartStopIndex1;
import com.garvozo.dnp3.objects.header.StartStopIndex2;
import com.garvozo.dnp3.objects.serialization.SerializationException;

import io.netty.buffer.ByteBuf;

/**
 * An object header: group, variation, the qualifier (prefix code and range code) and the range. Headers compare by
 * identity: two headers with the same fields are different headers.
 */
public class Dnp3ObjectHeader {

    private final int group;
    private final int variation;
    private final PrefixType prefixType;
    private final AbstractRange range;

    public Dnp3ObjectHeader(int group, int variation, PrefixType prefixType, AbstractRange range) {
        this.group = group;
        this.variation = variation;
        this.prefixType = prefixType;
        this.range = range;
    }

    public int getGroup() {
        return group;
    }

    public int getVariation() {
        return variation;
    }

    public PrefixType getPrefixType() {
        return prefixType;
    }

    public AbstractRange getRange() {
        return range;
    }

    public int getQualifier() {
        return prefixType.getCode() << 4 | range.getRangeCode();
    }

    public void encode(ByteBuf buffer) {
        buffer.writeByte(group);
        buffer.writeByte(variation);
        buffer.writeByte(getQualifier());
        range.encode(buffer);
    }

    public static Dnp3ObjectHeader decode(ByteBuf buffer) throws SerializationException {
        if (buffer.readableBytes() < 3) {
            throw new SerializationException("object header truncated");
        }
        int group = buffer.readUnsignedByte();
        int variation = buffer.readUnsignedByte();
        int qualifier = buffer.readUnsignedByte();
        PrefixType prefixType;
        try {
            prefixType = PrefixType.fromCode(qualifier >> 4 & 0x07);
        } catch (IllegalArgumentException e) {
            throw new SerializationException(e.getMessage());
        }
        AbstractRange range;
        try {
            range = switch (qualifier & 0x0F) {
                case 0x00 -> new StartStopIndex1(buffer.readUnsignedByte(), buffer.readUnsignedByte());
                case 0x01 -> new StartStopIndex2(buffer.readUnsignedShortLE(), buffer.readUnsignedShortLE());
                case 0x06 -> NoRange.INSTANCE;
                case 0x07 -> new Count1(buffer.readUnsignedByte());
                case 0x08 -> new Count2(buffer.readUnsignedShortLE());
                default -> throw new SerializationException(
                    String.format("unsupported qualifier 0x%02x in g%dv%d", qualifier, group, variation));
            };
        } catch (IndexOutOfBoundsException e) {
            throw new SerializationException("object header range truncated");
        }
        return new Dnp3ObjectHeader(group, variation, prefixType, range);
    }

    @Override
    public String toString() {
        return String.format("g%dv%d q=0x%02x", group, variation, getQualifier());
    }
}
