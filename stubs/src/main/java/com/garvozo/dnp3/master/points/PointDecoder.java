/* Stand-in for the DNP3 master library: turns decoded objects into points. */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.master.events.TimeContext;
import com.garvozo.dnp3.objects.Dnp3Object;
import com.garvozo.dnp3.objects.Dnp3ObjectContainer;
import com.garvozo.dnp3.objects.Indexed;
import com.garvozo.dnp3.objects.PackedBits;
import com.garvozo.dnp3.objects.Packed;
import com.garvozo.dnp3.objects.PointObject;
import com.garvozo.dnp3.points.Flag;
import com.garvozo.dnp3.points.Point;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Turns the containers of one header into points of one type: each index of a bit-packed object, and each
 * measurement object at its index, with its flags and time (a relative time counts from the time context's common
 * time of occurrence).
 */
public class PointDecoder<P extends Point<?>> {

    /** Creates a point of the decoder's type. */
    protected interface Factory<P> {
        P create(int index, Object value, Set<Flag> flags, Date timestamp);
    }

    private final Factory<P> factory;

    protected PointDecoder(Factory<P> factory) {
        this.factory = factory;
    }

    public List<P> decode(List<Dnp3ObjectContainer<?>> containers) {
        return decode(containers, new TimeContext());
    }

    public List<P> decode(List<Dnp3ObjectContainer<?>> containers, TimeContext timeContext) {
        List<P> points = new ArrayList<>();
        for (Dnp3ObjectContainer<?> container : containers) {
            Dnp3Object object = container.getObject();
            int index;
            if (container instanceof Packed<?> packed) {
                index = packed.getStartIndex();
            } else if (container instanceof Indexed<?> indexed) {
                index = indexed.getIndex();
            } else {
                continue;
            }
            if (object instanceof PackedBits bits) {
                int[] values = bits.getValues();
                for (int i = 0; i < values.length; i++) {
                    Object value = bits.getGroup() == 3 ? (Object) (byte) values[i] : (Object) (values[i] != 0);
                    points.add(factory.create(index + i, value, EnumSet.of(Flag.ONLINE), null));
                }
            } else if (object instanceof PointObject measurement) {
                Date timestamp = switch (measurement.getLayout().timeKind()) {
                    case ABSOLUTE_48 -> new Date(measurement.getTime());
                    case RELATIVE_16 -> new Date(timeContext.getCommonTimeOfOccurrence() + measurement.getTime());
                    case NONE -> null;
                };
                points.add(factory.create(index, value(measurement), Flag.fromOctet(measurement.getFlags()), timestamp));
            }
        }
        return points;
    }

    private static Object value(PointObject object) {
        Object value = object.getValue();
        return switch (object.getLayout().valueKind()) {
            case DOUBLE_BIT_IN_FLAGS -> (byte) ((Number) value).intValue();
            case OCTETS -> new String((byte[]) value, StandardCharsets.ISO_8859_1);
            default -> value;
        };
    }
}
