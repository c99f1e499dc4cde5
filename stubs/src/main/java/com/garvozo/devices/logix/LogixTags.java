// Stand-in for a Logix controller's (ControlLogix/CompactLogix) tag database: data types, templates and tag values in memory.
package com.garvozo.devices.logix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tags of a simulated Logix controller. Filled from seed lines:
 * <pre>
 * # comment
 * firmware 33 11                                  (major/minor revision; 21 and later use instance paths)
 * udt Motor Speed:REAL Running:BOOL Temps:REAL[3] (a structure; members are laid out like Logix does)
 * tag Counter DINT 42                             (controller tag with an initial value)
 * tag Values DINT[5] 1,2,3,4,5                    (arrays of 1 to 3 dimensions, values comma separated)
 * tag Program:MainProgram.Step INT 3              (a tag of program MainProgram)
 * tag Motor1 Motor                                (a structure tag)
 * set Motor1.Speed 12.5                           (assign a value to a tag, member or element)
 * </pre>
 * Atomic types: BOOL SINT INT DINT LINT USINT UINT UDINT ULINT REAL LREAL DWORD; STRING is built in (LEN:DINT
 * DATA:SINT[82]) and any structure of exactly LEN and DATA holds text. Program MainProgram always exists.
 */
public class LogixTags {

    public static final int SYMBOL_CLASS = 0x6B;
    public static final int TEMPLATE_CLASS = 0x6C;

    private final Map<String, Type> types = new LinkedHashMap<>();
    private final List<Template> templates = new ArrayList<>();
    private final List<Tag> tags = new ArrayList<>();
    private final List<String> programs = new ArrayList<>();

    private int nextInstanceId = 1;
    private int nextTemplateId = 0x100;

    /**
     * Incremented whenever tags or types are added; reported as browse hash attribute 10.
     */
    volatile int changeCount = 1;

    int firmwareMajor = 33;
    int firmwareMinor = 11;

    public LogixTags() {
        int[][] atomics = {
            {0xC1, 1}, {0xC2, 1}, {0xC3, 2}, {0xC4, 4}, {0xC5, 8}, {0xC6, 1}, {0xC7, 2}, {0xC8, 4},
            {0xC9, 8}, {0xCA, 4}, {0xCB, 8}, {0xD3, 4}
        };
        String[] names = {"BOOL", "SINT", "INT", "DINT", "LINT", "USINT", "UINT", "UDINT", "ULINT", "REAL", "LREAL", "DWORD"};
        for (int i = 0; i < names.length; i++) {
            types.put(names[i], new Type(names[i], atomics[i][0], atomics[i][1], null));
        }

        Template string = new Template("STRING", 0xFCE, 0x0FCE);
        string.add(new Member("LEN", types.get("DINT"), 0, 0, 0));
        string.add(new Member("DATA", types.get("SINT"), 82, 4, 0));
        string.size = 88;
        string.finish();
        templates.add(string);
        types.put("STRING", new Type("STRING", 0, 88, string));

        // A controller always has its main program, with or without tags.
        programs.add("Program:MainProgram");
        tags.add(new Tag(null, "Program:MainProgram", nextInstanceId++, null, new int[0]));
    }

    // ---- seeding ----

    public synchronized void apply(String line) {
        String l = line.strip();
        if (l.isEmpty() || l.startsWith("#")) {
            return;
        }
        String[] parts = l.split("\\s+", 4);

        switch (parts[0]) {
            case "firmware" -> {
                firmwareMajor = Integer.parseInt(parts[1]);
                firmwareMinor = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            }
            case "udt" -> defineUdt(l.split("\\s+"));
            case "tag" -> {
                addTag(parts[1], parts[2]);
                if (parts.length > 3) {
                    set(parts[1], parts[3]);
                }
            }
            case "set" -> set(parts[1], l.split("\\s+", 3)[2]);
            default -> throw new IllegalArgumentException("unknown seed line: " + line);
        }
        changeCount++;
    }

    private void defineUdt(String[] parts) {
        Template t = new Template(parts[1], nextTemplateId++, (parts[1].hashCode() & 0x7FFF) | 0x1000);
        int offset = 0;
        int align = 1;
        Member boolHost = null;
        int nextBit = 8;
        int hostCount = 0;

        for (int i = 2; i < parts.length; i++) {
            String[] nt = parts[i].split(":");
            String typeName = nt[1];
            int arrayLength = 0;
            if (typeName.endsWith("]")) {
                arrayLength = Integer.parseInt(typeName.substring(typeName.indexOf('[') + 1, typeName.length() - 1));
                typeName = typeName.substring(0, typeName.indexOf('['));
            }
            Type type = type(typeName);

            if (type.code == 0xC1 && arrayLength == 0) {
                if (nextBit >= 8) {
                    boolHost = new Member("ZZZZZZZZZZ" + t.name + hostCount++, types.get("SINT"), 0, offset, 0);
                    t.add(boolHost);
                    offset += 1;
                    nextBit = 0;
                }
                t.add(new Member(nt[0], type, 0, boolHost.offset, nextBit++));
                continue;
            }

            nextBit = 8;
            int a = type.template != null ? 4 : Math.min(type.size, 8);
            align = Math.max(align, a);
            offset = (offset + a - 1) / a * a;
            t.add(new Member(nt[0], type, arrayLength, offset, 0));
            offset += type.size * Math.max(1, arrayLength);
        }

        align = Math.max(align, 4);
        t.size = (offset + align - 1) / align * align;
        t.finish();
        templates.add(t);
        types.put(t.name, new Type(t.name, 0, t.size, t));
    }

    private Type type(String name) {
        Type type = types.get(name);
        if (type == null) {
            throw new IllegalArgumentException("unknown type: " + name);
        }
        return type;
    }

    private void addTag(String fullName, String typeSpec) {
        String program = null;
        String name = fullName;
        if (fullName.startsWith("Program:")) {
            program = fullName.substring(0, fullName.indexOf('.'));
            name = fullName.substring(fullName.indexOf('.') + 1);

            if (!programs.contains(program)) {
                programs.add(program);
                tags.add(new Tag(null, program, nextInstanceId++, null, new int[0]));
            }
        }

        int[] dims = new int[0];
        String typeName = typeSpec;
        if (typeSpec.endsWith("]")) {
            typeName = typeSpec.substring(0, typeSpec.indexOf('['));
            dims = Arrays.stream(typeSpec.substring(typeSpec.indexOf('[') + 1, typeSpec.length() - 1).split(","))
                .mapToInt(Integer::parseInt).toArray();
        }

        tags.add(new Tag(program, name, nextInstanceId++, type(typeName), dims));
    }

    /**
     * Assign a value given as text to a tag, member or element ({@code Motor1.Temps[2]}); arrays take comma
     * separated values.
     */
    public synchronized void set(String path, String value) {
        Target target = resolve(parsePath(path));
        if (target == null) {
            throw new IllegalArgumentException("no such tag: " + path);
        }

        if (target.type.template != null && target.type.template.isStringLike() && target.count == 1) {
            writeString(target, value);
            return;
        }

        String[] values = target.count > 1 ? value.split(",") : new String[]{value};
        for (int i = 0; i < values.length && i < target.count; i++) {
            writeAtomic(target.data, target.offset + i * target.type.size, target.type.code, target.bit, values[i].strip());
        }
    }

    /**
     * @return the value of a tag, member or element as text (atomics and string-like structures).
     */
    public synchronized String get(String path) {
        Target target = resolve(parsePath(path));
        if (target == null) {
            throw new IllegalArgumentException("no such tag: " + path);
        }
        if (target.type.template != null && target.type.template.isStringLike()) {
            int length = (int) readLong(target.data, target.offset, 4);
            return new String(target.data, target.offset + 4, Math.max(0, Math.min(length, target.type.size - 4)),
                StandardCharsets.UTF_8);
        }
        return readAtomic(target.data, target.offset, target.type.code, target.bit);
    }

    private void writeString(Target target, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(bytes.length, target.type.size - 4);
        Arrays.fill(target.data, target.offset, target.offset + target.type.size, (byte) 0);
        writeLong(target.data, target.offset, 4, length);
        System.arraycopy(bytes, 0, target.data, target.offset + 4, length);
    }

    private static void writeAtomic(byte[] data, int offset, int code, int bit, String text) {
        switch (code) {
            case 0xC1 -> {
                boolean b = text.equalsIgnoreCase("true") || text.equals("1");
                if (bit >= 0) {
                    data[offset] = (byte) (b ? data[offset] | (1 << bit) : data[offset] & ~(1 << bit));
                } else {
                    data[offset] = (byte) (b ? 1 : 0);
                }
            }
            case 0xCA -> writeLong(data, offset, 4, Float.floatToIntBits(Float.parseFloat(text)));
            case 0xCB -> writeLong(data, offset, 8, Double.doubleToLongBits(Double.parseDouble(text)));
            default -> writeLong(data, offset, atomicSize(code), Long.parseLong(text));
        }
    }

    private static String readAtomic(byte[] data, int offset, int code, int bit) {
        return switch (code) {
            case 0xC1 -> String.valueOf(bit >= 0 ? ((data[offset] >> bit) & 1) == 1 : data[offset] != 0);
            case 0xCA -> String.valueOf(Float.intBitsToFloat((int) readLong(data, offset, 4)));
            case 0xCB -> String.valueOf(Double.longBitsToDouble(readLong(data, offset, 8)));
            case 0xC2 -> String.valueOf((byte) readLong(data, offset, 1));
            case 0xC3 -> String.valueOf((short) readLong(data, offset, 2));
            case 0xC4, 0xD3 -> String.valueOf((int) readLong(data, offset, 4));
            default -> String.valueOf(readLong(data, offset, atomicSize(code)));
        };
    }

    static int atomicSize(int code) {
        return switch (code) {
            case 0xC1, 0xC2, 0xC6 -> 1;
            case 0xC3, 0xC7 -> 2;
            case 0xC5, 0xC9, 0xCB -> 8;
            default -> 4;
        };
    }

    static void writeLong(byte[] data, int offset, int size, long value) {
        for (int i = 0; i < size; i++) {
            data[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    static long readLong(byte[] data, int offset, int size) {
        long v = 0;
        for (int i = 0; i < size; i++) {
            v |= (data[offset + i] & 0xFFL) << (8 * i);
        }
        return v;
    }

    // ---- lookups for the CIP services ----

    synchronized List<Tag> symbols(String program) {
        List<Tag> list = new ArrayList<>();
        for (Tag t : tags) {
            if (program == null ? t.program == null : program.equals(t.program)) {
                list.add(t);
            }
        }
        return list;
    }

    /**
     * @return the tag (or program) with this symbol instance id, or null.
     */
    synchronized Tag tag(int instanceId) {
        for (Tag t : tags) {
            if (t.instanceId == instanceId) {
                return t;
            }
        }
        return null;
    }

    synchronized Template template(int id) {
        for (Template t : templates) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /**
     * A path segment of a tag address: a symbolic name, or a number (class, instance or member id).
     */
    record Segment(char kind, String name, int number) {
        static Segment symbol(String name) {
            return new Segment('S', name, 0);
        }

        static Segment of(char kind, int number) {
            return new Segment(kind, null, number);
        }
    }

    static List<Segment> parsePath(String path) {
        List<Segment> segments = new ArrayList<>();
        String rest = path;
        if (rest.startsWith("Program:")) {
            segments.add(Segment.symbol(rest.substring(0, rest.indexOf('.'))));
            rest = rest.substring(rest.indexOf('.') + 1);
        }
        for (String part : rest.split("\\.")) {
            int bracket = part.indexOf('[');
            segments.add(Segment.symbol(bracket < 0 ? part : part.substring(0, bracket)));
            if (bracket >= 0) {
                for (String index : part.substring(bracket + 1, part.length() - 1).split(",")) {
                    segments.add(Segment.of('M', Integer.parseInt(index.strip())));
                }
            }
        }
        return segments;
    }

    /**
     * Where a tag path points: the bytes, the element type, how many elements follow from there, and the bit of a
     * BOOL structure member.
     */
    record Target(Tag tag, byte[] data, int offset, Type type, int count, int bit) {}

    synchronized Target resolve(List<Segment> segments) {
        int i = 0;
        String program = null;
        if (i < segments.size() && segments.get(i).kind == 'S' && segments.get(i).name.startsWith("Program:")) {
            program = segments.get(i++).name;
        }

        Tag tag = null;
        if (i < segments.size() && segments.get(i).kind == 'S') {
            String name = segments.get(i++).name;
            for (Tag t : symbols(program)) {
                if (t.name.equals(name)) {
                    tag = t;
                }
            }
        } else if (i + 1 < segments.size() && segments.get(i).kind == 'C' && segments.get(i).number == SYMBOL_CLASS
            && segments.get(i + 1).kind == 'I') {
            tag = tag(segments.get(i + 1).number);
            i += 2;
        }
        if (tag == null || tag.type == null) {
            return null;
        }

        Type type = tag.type;
        int[] dims = tag.dims;
        int offset = 0;
        int bit = -1;
        int count = 1;

        while (i < segments.size()) {
            if (dims.length > 0) {
                int index = 0;
                for (int d = 0; d < dims.length; d++) {
                    if (i >= segments.size() || segments.get(i).kind != 'M') {
                        return null;
                    }
                    int n = segments.get(i++).number;
                    if (n < 0 || n >= dims[d]) {
                        return null;
                    }
                    index = index * dims[d] + n;
                }
                offset += index * type.size;
                // An element reaches from its index to the end of the array.
                count = Arrays.stream(dims).reduce(1, (a, b) -> a * b) - index;
                dims = new int[0];
            } else if (type.template != null) {
                Segment s = segments.get(i++);
                Member member = null;
                if (s.kind == 'S') {
                    for (Member m : type.template.members) {
                        if (m.name.equals(s.name)) {
                            member = m;
                        }
                    }
                } else if (s.kind == 'M' && s.number < type.template.members.size()) {
                    member = type.template.members.get(s.number);
                }
                if (member == null) {
                    return null;
                }
                offset += member.offset;
                type = member.type;
                dims = member.arrayLength > 0 ? new int[]{member.arrayLength} : new int[0];
                count = 1;
                bit = member.type.code == 0xC1 && member.arrayLength == 0 ? member.bit : -1;
            } else {
                return null;
            }
        }

        if (dims.length > 0) {
            count = Arrays.stream(dims).reduce(1, (a, b) -> a * b);
        }
        return new Target(tag, tag.data, offset, type, count, bit);
    }

    // ---- model ----

    static final class Type {
        final String name;
        final int code;
        final int size;
        final Template template;

        Type(String name, int code, int size, Template template) {
            this.name = name;
            this.code = code;
            this.size = size;
            this.template = template;
        }

        /**
         * The symbol type word of a tag or member of this type (without array bits).
         */
        int symbolType() {
            return template != null ? 0x8000 | template.id : code;
        }
    }

    static final class Member {
        final String name;
        final Type type;
        final int arrayLength;
        final int offset;
        final int bit;

        Member(String name, Type type, int arrayLength, int offset, int bit) {
            this.name = name;
            this.type = type;
            this.arrayLength = arrayLength;
            this.offset = offset;
            this.bit = bit;
        }

        int symbolType() {
            return type.symbolType() | (arrayLength > 0 ? 0x2000 : 0);
        }

        int infoWord() {
            return arrayLength > 0 ? arrayLength : (type.code == 0xC1 ? bit : 0);
        }
    }

    static final class Template {
        final String name;
        final int id;
        final int handle;
        final List<Member> members = new ArrayList<>();
        int size;
        byte[] definition;

        Template(String name, int id, int handle) {
            this.name = name;
            this.id = id;
            this.handle = handle;
        }

        void add(Member m) {
            members.add(m);
        }

        boolean isStringLike() {
            return members.size() == 2 && members.get(0).name.equals("LEN") && members.get(1).name.equals("DATA");
        }

        /**
         * The definition a Read Template returns: 8 bytes per member, then the names, NUL-terminated.
         */
        void finish() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Member m : members) {
                byte[] b = new byte[8];
                writeLong(b, 0, 2, m.infoWord());
                writeLong(b, 2, 2, m.symbolType());
                writeLong(b, 4, 4, m.offset);
                out.writeBytes(b);
            }
            out.writeBytes((name + ";n\0").getBytes(StandardCharsets.US_ASCII));
            for (Member m : members) {
                out.writeBytes((m.name + "\0").getBytes(StandardCharsets.US_ASCII));
            }
            definition = out.toByteArray();
        }

        /**
         * Attribute 4: the definition size in 32-bit words, such that {@code words * 4 - 23} covers it.
         */
        int objectDefinitionSize() {
            return (definition.length + 23 + 3) / 4;
        }
    }

    static final class Tag {
        final String program;
        final String name;
        final int instanceId;
        final Type type;
        final int[] dims;
        final byte[] data;

        Tag(String program, String name, int instanceId, Type type, int[] dims) {
            this.program = program;
            this.name = name;
            this.instanceId = instanceId;
            this.type = type;
            this.dims = dims;
            this.data = new byte[type == null ? 0 : type.size * Arrays.stream(dims).reduce(1, (a, b) -> a * b)];
        }

        /**
         * Symbol type word: programs are 0x1068; arrays carry their dimension count in bits 13-14.
         */
        int symbolType() {
            if (type == null) {
                return 0x1068;
            }
            return type.symbolType() | (dims.length << 13);
        }
    }

}
