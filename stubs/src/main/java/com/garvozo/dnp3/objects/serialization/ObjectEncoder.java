/* Stand-in for the DNP3 master library: writes object headers followed by their objects. */
package com.garvozo.dnp3.objects.serialization;

import com.garvozo.dnp3.PrefixType;
import com.garvozo.dnp3.objects.Dnp3Object;
import com.garvozo.dnp3.objects.Dnp3ObjectContainer;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.Indexed;

import io.netty.buffer.ByteBuf;

import java.util.List;

/**
 * Writes a header and its objects: each {@link Indexed} object after its index (as wide as the header's prefix), any
 * other container's object as is; a bare {@link Dnp3Object} is written as is too.
 */
public final class ObjectEncoder {

    private ObjectEncoder() {
    }

    public static void encode(Dnp3ObjectHeader header, List<?> objects, ByteBuf buffer) {
        header.encode(buffer);
        for (Object object : objects) {
            if (object instanceof Dnp3ObjectContainer<?> container) {
                if (container instanceof Indexed<?> indexed) {
                    if (header.getPrefixType() == PrefixType.INDEX_1) {
                        buffer.writeByte(indexed.getIndex());
                    } else if (header.getPrefixType() == PrefixType.INDEX_2) {
                        buffer.writeShortLE(indexed.getIndex());
                    }
                }
                container.getObject().encode(buffer);
            } else if (object instanceof Dnp3Object dnp3Object) {
                dnp3Object.encode(buffer);
            } else {
                throw new IllegalArgumentException("not a DNP3 object: " + object);
            }
        }
    }
}
