/* Stand-in for the DNP3 master library: the measurement objects (static data and events of binaries, counters, analogs, octet strings). */
package com.garvozo.dnp3.objects;

import com.garvozo.dnp3.objects.serialization.SerializationException;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One measurement object of a group and variation whose layout is fixed: an optional flags octet, the value in one
 * of the encodings below, and an optional time (48-bit absolute milliseconds or 16-bit relative milliseconds).
 * Octet strings (groups 110 and 111) carry as many bytes as their variation says.
 */
public class PointObject implements Dnp3Object {

    /** How the value is encoded. */
    public enum ValueKind {
        /** the state is bit 7 of the flags octet */
        BIT_IN_FLAGS,
        /** the double-bit state is bits 6-7 of the flags octet */
        DOUBLE_BIT_IN_FLAGS,
        INT16,
        INT32,
        UINT16,
        UINT32,
        FLOAT32,
        FLOAT64,
        OCTETS
    }

    /** Which time follows the value. */
    public enum TimeKind {
        NONE,
        ABSOLUTE_48,
        RELATIVE_16
    }

    /** The layout of one group and variation. */
    public record Layout(boolean hasFlags, ValueKind valueKind, TimeKind timeKind) {
    }

    private static final Map<Integer, Layout> LAYOUTS = new HashMap<>();

    private static void layout(int group, int variation, boolean flags, ValueKind value, TimeKind time) {
        LAYOUTS.put(group << 8 | variation, new Layout(flags, value, time));
    }

    private static void analogLayouts(int group, boolean frozenStatic) {
        layout(group, 1, true, ValueKind.INT32, TimeKind.NONE);
        layout(group, 2, true, ValueKind.INT16, TimeKind.NONE);
        layout(group, 3, true, ValueKind.INT32, TimeKind.ABSOLUTE_48);
        layout(group, 4, true, ValueKind.INT16, TimeKind.ABSOLUTE_48);
        if (frozenStatic) {
            // group 31: frozen analog inputs
            layout(group, 5, false, ValueKind.INT32, TimeKind.NONE);
            layout(group, 6, false, ValueKind.INT16, TimeKind.NONE);
            layout(group, 7, true, ValueKind.FLOAT32, TimeKind.NONE);
            layout(group, 8, true, ValueKind.FLOAT64, TimeKind.NONE);
        } else {
            // groups 32, 33, 42: analog events
            layout(group, 5, true, ValueKind.FLOAT32, TimeKind.NONE);
            layout(group, 6, true, ValueKind.FLOAT64, TimeKind.NONE);
            layout(group, 7, true, ValueKind.FLOAT32, TimeKind.ABSOLUTE_48);
            layout(group, 8, true, ValueKind.FLOAT64, TimeKind.ABSOLUTE_48);
        }
    }

    static {
        layout(1, 2, true, ValueKind.BIT_IN_FLAGS, TimeKind.NONE);
        layout(2, 1, true, ValueKind.BIT_IN_FLAGS, TimeKind.NONE);
        layout(2, 2, true, ValueKind.BIT_IN_FLAGS, TimeKind.ABSOLUTE_48);
        layout(2, 3, true, ValueKind.BIT_IN_FLAGS, TimeKind.RELATIVE_16);
        layout(3, 2, true, ValueKind.DOUBLE_BIT_IN_FLAGS, TimeKind.NONE);
        layout(4, 1, true, ValueKind.DOUBLE_BIT_IN_FLAGS, TimeKind.NONE);
        layout(4, 2, true, ValueKind.DOUBLE_BIT_IN_FLAGS, TimeKind.ABSOLUTE_48);
        layout(4, 3, true, ValueKind.DOUBLE_BIT_IN_FLAGS, TimeKind.RELATIVE_16);
        layout(10, 2, true, ValueKind.BIT_IN_FLAGS, TimeKind.NONE);
        layout(11, 1, true, ValueKind.BIT_IN_FLAGS, TimeKind.NONE);
        layout(11, 2, true, ValueKind.BIT_IN_FLAGS, TimeKind.ABSOLUTE_48);
        layout(20, 1, true, ValueKind.UINT32, TimeKind.NONE);
        layout(20, 2, true, ValueKind.UINT16, TimeKind.NONE);
        layout(20, 5, false, ValueKind.UINT32, TimeKind.NONE);
        layout(20, 6, false, ValueKind.UINT16, TimeKind.NONE);
        layout(21, 1, true, ValueKind.UINT32, TimeKind.NONE);
        layout(21, 2, true, ValueKind.UINT16, TimeKind.NONE);
        layout(21, 5, true, ValueKind.UINT32, TimeKind.ABSOLUTE_48);
        layout(21, 6, true, ValueKind.UINT16, TimeKind.ABSOLUTE_48);
        layout(21, 9, false, ValueKind.UINT32, TimeKind.NONE);
        layout(21, 10, false, ValueKind.UINT16, TimeKind.NONE);
        for (int group : new int[]{22, 23}) {
            layout(group, 1, true, ValueKind.UINT32, TimeKind.NONE);
            layout(group, 2, true, ValueKind.UINT16, TimeKind.NONE);
            layout(group, 5, true, ValueKind.UINT32, TimeKind.ABSOLUTE_48);
            layout(group, 6, true, ValueKind.UINT16, TimeKind.ABSOLUTE_48);
        }
        layout(30, 1, true, ValueKind.INT32, TimeKind.NONE);
        layout(30, 2, true, ValueKind.INT16, TimeKind.NONE);
        layout(30, 3, false, ValueKind.INT32, TimeKind.NONE);
        layout(30, 4, false, ValueKind.INT16, TimeKind.NONE);
        layout(30, 5, true, ValueKind.FLOAT32, TimeKind.NONE);
        layout(30, 6, true, ValueKind.FLOAT64, TimeKind.NONE);
        analogLayouts(31, true);
        analogLayouts(32, false);
        analogLayouts(33, false);
        layout(40, 1, true, ValueKind.INT32, TimeKind.NONE);
        layout(40, 2, true, ValueKind.INT16, TimeKind.NONE);
        layout(40, 3, true, ValueKind.FLOAT32, TimeKind.NONE);
        layout(40, 4, true, ValueKind.FLOAT64, TimeKind.NONE);
        analogLayouts(42, false);
    }

    /**
     * @return the layout of a group and variation, or {@code null} if it is not a measurement object.
     */
    public static Layout getLayout(int group, int variation) {
        if ((group == 110 || group == 111) && variation > 0) {
            return new Layout(false, ValueKind.OCTETS, TimeKind.NONE);
        }
        return LAYOUTS.get(group << 8 | variation);
    }

    private final int group;
    private final int variation;
    private final Layout layout;
    private final int flags;
    private final Object value;
    private final long time;

    /**
     * @param value Boolean (binaries), Integer 0-3 (double bits), a Number (counters and analogs) or byte[]
     *              (octet strings).
     * @param time  milliseconds (absolute since the epoch, or relative to the common time of occurrence); ignored
     *              when the variation has no time.
     */
    public PointObject(int group, int variation, int flags, Object value, long time) {
        this.group = group;
        this.variation = variation;
        this.layout = getLayout(group, variation);
        if (layout == null) {
            throw new IllegalArgumentException("not a measurement object: g" + group + "v" + variation);
        }
        this.flags = flags;
        this.value = value;
        this.time = time;
    }

    @Override
    public int getGroup() {
        return group;
    }

    @Override
    public int getVariation() {
        return variation;
    }

    public Layout getLayout() {
        return layout;
    }

    /**
     * @return the flags octet without the state bits of binaries; 0x01 (ONLINE) when the variation has no flags.
     */
    public int getFlags() {
        if (!layout.hasFlags()) {
            return 0x01;
        }
        return switch (layout.valueKind()) {
            case BIT_IN_FLAGS -> flags & 0x7F;
            case DOUBLE_BIT_IN_FLAGS -> flags & 0x3F;
            default -> flags;
        };
    }

    public Object getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }

    @Override
    public void encode(ByteBuf buffer) {
        if (layout.hasFlags()) {
            int octet = flags;
            if (layout.valueKind() == ValueKind.BIT_IN_FLAGS) {
                octet = (flags & 0x7F) | (Boolean.TRUE.equals(value) ? 0x80 : 0);
            } else if (layout.valueKind() == ValueKind.DOUBLE_BIT_IN_FLAGS) {
                octet = (flags & 0x3F) | (((Number) value).intValue() & 0x03) << 6;
            }
            buffer.writeByte(octet);
        }
        switch (layout.valueKind()) {
            case INT16, UINT16 -> buffer.writeShortLE(((Number) value).intValue());
            case INT32 -> buffer.writeIntLE(((Number) value).intValue());
            case UINT32 -> buffer.writeIntLE((int) ((Number) value).longValue());
            case FLOAT32 -> buffer.writeFloatLE(((Number) value).floatValue());
            case FLOAT64 -> buffer.writeDoubleLE(((Number) value).doubleValue());
            case OCTETS -> {
                byte[] bytes = value instanceof byte[] b ? b : value.toString().getBytes(StandardCharsets.ISO_8859_1);
                buffer.writeBytes(bytes, 0, variation);
            }
            default -> {
            }
        }
        if (layout.timeKind() == TimeKind.ABSOLUTE_48) {
            writeTime48(buffer, time);
        } else if (layout.timeKind() == TimeKind.RELATIVE_16) {
            buffer.writeShortLE((int) time);
        }
    }

    public static PointObject decode(int group, int variation, ByteBuf buffer) throws SerializationException {
        Layout layout = getLayout(group, variation);
        if (layout == null) {
            throw new SerializationException("unknown object g" + group + "v" + variation);
        }
        try {
            int flags = layout.hasFlags() ? buffer.readUnsignedByte() : 0x01;
            Object value = switch (layout.valueKind()) {
                case BIT_IN_FLAGS -> (flags & 0x80) != 0;
                case DOUBLE_BIT_IN_FLAGS -> (flags >> 6) & 0x03;
                case INT16 -> buffer.readShortLE();
                case INT32 -> buffer.readIntLE();
                case UINT16 -> (long) buffer.readUnsignedShortLE();
                case UINT32 -> buffer.readUnsignedIntLE();
                case FLOAT32 -> buffer.readFloatLE();
                case FLOAT64 -> buffer.readDoubleLE();
                case OCTETS -> {
                    byte[] bytes = new byte[variation];
                    buffer.readBytes(bytes);
                    yield bytes;
                }
            };
            long time = switch (layout.timeKind()) {
                case ABSOLUTE_48 -> readTime48(buffer);
                case RELATIVE_16 -> buffer.readUnsignedShortLE();
                case NONE -> 0L;
            };
            return new PointObject(group, variation, flags, value, time);
        } catch (IndexOutOfBoundsException e) {
            throw new SerializationException("object g" + group + "v" + variation + " truncated");
        }
    }

    public static void writeTime48(ByteBuf buffer, long millis) {
        buffer.writeIntLE((int) millis);
        buffer.writeShortLE((int) (millis >>> 32));
    }

    public static long readTime48(ByteBuf buffer) {
        long low = buffer.readUnsignedIntLE();
        long high = buffer.readUnsignedShortLE();
        return high << 32 | low;
    }
}
