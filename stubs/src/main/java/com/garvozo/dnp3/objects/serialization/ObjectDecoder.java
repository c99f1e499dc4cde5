/* Stand-in for the DNP3 master library: decodes the objects that follow an object header. */
package com.garvozo.dnp3.objects.serialization;

import com.garvozo.dnp3.PrefixType;
import com.garvozo.dnp3.objects.AttributeObject;
import com.garvozo.dnp3.objects.Dnp3Object;
import com.garvozo.dnp3.objects.Dnp3ObjectContainer;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.Indexed;
import com.garvozo.dnp3.objects.PackedBits;
import com.garvozo.dnp3.objects.Packed;
import com.garvozo.dnp3.objects.PointObject;
import com.garvozo.dnp3.objects.Singular;
import com.garvozo.dnp3.objects.TimeObject;
import com.garvozo.dnp3.objects.g12.Group12Variation1;
import com.garvozo.dnp3.objects.g12.Group12Variation2;
import com.garvozo.dnp3.objects.g12.Group12Variation3;
import com.garvozo.dnp3.objects.g41.Group41Variation1;
import com.garvozo.dnp3.objects.g41.Group41Variation2;
import com.garvozo.dnp3.objects.g41.Group41Variation3;
import com.garvozo.dnp3.objects.g41.Group41Variation4;
import com.garvozo.dnp3.objects.g50.Group50Variation1;
import com.garvozo.dnp3.objects.g50.Group50Variation2;
import com.garvozo.dnp3.objects.g80.Group80Variation1;
import com.garvozo.dnp3.objects.header.NoRange;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the objects of one header from a buffer positioned right after the header. Bit-packed objects give one
 * {@link Packed} container for the whole range; fixed-size objects without index prefix give one {@link Packed}
 * container per index; objects with an index prefix give {@link Indexed} containers; times give {@link Singular}.
 */
public final class ObjectDecoder {

    private ObjectDecoder() {
    }

    public static List<Dnp3ObjectContainer<?>> decode(Dnp3ObjectHeader header, ByteBuf buffer)
        throws SerializationException {

        List<Dnp3ObjectContainer<?>> containers = new ArrayList<>();
        int group = header.getGroup();
        int variation = header.getVariation();
        int count = header.getRange().getObjectCount();
        int start = header.getRange().getStartIndex();
        PrefixType prefix = header.getPrefixType();

        if (header.getRange() == NoRange.INSTANCE || variation == 0 || group == 60) {
            return containers;
        }

        try {
            if (PackedBits.bitsPerIndex(group, variation) > 0 && prefix == PrefixType.PACKED_NO_INDEX) {
                PackedBits bits = PackedBits.decode(group, variation, count, buffer);
                Dnp3Object object = bits;
                if (group == 12) {
                    object = new Group12Variation3(bits.getBits());
                } else if (group == 80) {
                    object = new Group80Variation1(bits.getBits());
                }
                containers.add(new Packed<>(object, start, start + count - 1));
                return containers;
            }
            for (int i = 0; i < count; i++) {
                int index = start + i;
                if (prefix == PrefixType.INDEX_1) {
                    index = buffer.readUnsignedByte();
                } else if (prefix == PrefixType.INDEX_2) {
                    index = buffer.readUnsignedShortLE();
                }
                Dnp3Object object = decodeObject(group, variation, buffer);
                if (prefix != PrefixType.PACKED_NO_INDEX) {
                    containers.add(new Indexed<>(object, index));
                } else if (group == 50 || group == 51) {
                    containers.add(new Singular<>(object));
                } else {
                    containers.add(new Packed<>(object, index, index));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new SerializationException("objects of " + header + " truncated");
        }
        return containers;
    }

    private static Dnp3Object decodeObject(int group, int variation, ByteBuf buffer) throws SerializationException {
        int key = group << 8 | variation;
        switch (key) {
            case 12 << 8 | 1:
                return Group12Variation1.decode(buffer);
            case 12 << 8 | 2:
                return Group12Variation2.decode(buffer);
            case 41 << 8 | 1:
                return Group41Variation1.decode(buffer);
            case 41 << 8 | 2:
                return Group41Variation2.decode(buffer);
            case 41 << 8 | 3:
                return Group41Variation3.decode(buffer);
            case 41 << 8 | 4:
                return Group41Variation4.decode(buffer);
            case 50 << 8 | 1:
                return Group50Variation1.decode(buffer);
            case 50 << 8 | 2:
                return Group50Variation2.decode(buffer);
            case 51 << 8 | 1:
            case 51 << 8 | 2:
                return new TimeObject(variation, PointObject.readTime48(buffer));
            default:
                if (group == 0) {
                    return AttributeObject.decode(variation, buffer);
                }
                return PointObject.decode(group, variation, buffer);
        }
    }
}
