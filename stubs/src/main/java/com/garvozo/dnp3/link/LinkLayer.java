/* Stand-in for the DNP3 master library: DNP3 data link frames (with their CRCs) and transport segments. */
package com.garvozo.dnp3.link;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes and decodes DNP3 data link layer frames ({@code 0x05 0x64}, length, control, destination, source, header
 * CRC, then user data in blocks of at most 16 bytes each followed by its CRC) and splits application fragments into
 * transport segments (one transport header byte with FIR, FIN and a sequence number, then up to 249 bytes).
 */
public final class LinkLayer {

    public static final int START_1 = 0x05;
    public static final int START_2 = 0x64;

    /** Control: direction bit (set on frames from the master). */
    public static final int DIR = 0x80;
    /** Control: primary (initiating) station. */
    public static final int PRM = 0x40;
    /** Primary function: confirmed user data. */
    public static final int FC_CONFIRMED_USER_DATA = 0x03;
    /** Primary function: unconfirmed user data. */
    public static final int FC_UNCONFIRMED_USER_DATA = 0x04;
    /** Primary function: reset link states. */
    public static final int FC_RESET_LINK = 0x00;
    /** Primary function: request link status. */
    public static final int FC_REQUEST_LINK_STATUS = 0x09;
    /** Secondary function: ACK. */
    public static final int FC_ACK = 0x00;
    /** Secondary function: link status. */
    public static final int FC_LINK_STATUS = 0x0B;

    public static final int MAX_USER_DATA = 250;
    public static final int MAX_SEGMENT_PAYLOAD = MAX_USER_DATA - 1;

    private static final int TRANSPORT_FIN = 0x80;
    private static final int TRANSPORT_FIR = 0x40;

    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA6BC : crc >>> 1;
            }
            CRC_TABLE[i] = crc;
        }
    }

    private LinkLayer() {
    }

    /**
     * The DNP3 CRC-16 (polynomial 0x3D65, reflected, complemented).
     */
    public static int crc(byte[] bytes, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc = (crc >>> 8) ^ CRC_TABLE[(crc ^ bytes[i]) & 0xFF];
        }
        return ~crc & 0xFFFF;
    }

    /**
     * @param lengthField the LENGTH byte of a frame header.
     * @return the number of bytes of the whole frame, CRCs included.
     */
    public static int frameLength(int lengthField) {
        int userData = lengthField - 5;
        return 10 + userData + 2 * ((userData + 15) / 16);
    }

    public static byte[] encodeFrame(int control, int destination, int source, byte[] userData) {
        if (userData.length > MAX_USER_DATA) {
            throw new IllegalArgumentException("user data too long: " + userData.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = {
            START_1, START_2, (byte) (5 + userData.length), (byte) control,
            (byte) destination, (byte) (destination >> 8), (byte) source, (byte) (source >> 8)
        };
        out.write(header, 0, header.length);
        writeCrc(out, crc(header, 0, header.length));
        for (int offset = 0; offset < userData.length; offset += 16) {
            int length = Math.min(16, userData.length - offset);
            out.write(userData, offset, length);
            writeCrc(out, crc(userData, offset, length));
        }
        return out.toByteArray();
    }

    private static void writeCrc(ByteArrayOutputStream out, int crc) {
        out.write(crc & 0xFF);
        out.write(crc >> 8);
    }

    /**
     * Decodes a whole frame, checking its CRCs.
     *
     * @throws IOException if the frame is malformed or a CRC does not match.
     */
    public static Frame decodeFrame(byte[] frame) throws IOException {
        if (frame.length < 10 || (frame[0] & 0xFF) != START_1 || (frame[1] & 0xFF) != START_2) {
            throw new IOException("not a DNP3 link frame");
        }
        checkCrc(frame, 0, 8);
        int length = frame[2] & 0xFF;
        if (frame.length != frameLength(length)) {
            throw new IOException("frame length mismatch");
        }
        int control = frame[3] & 0xFF;
        int destination = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
        int source = (frame[6] & 0xFF) | (frame[7] & 0xFF) << 8;
        ByteArrayOutputStream userData = new ByteArrayOutputStream();
        int offset = 10;
        int remaining = length - 5;
        while (remaining > 0) {
            int block = Math.min(16, remaining);
            checkCrc(frame, offset, block);
            userData.write(frame, offset, block);
            offset += block + 2;
            remaining -= block;
        }
        return new Frame(control, destination, source, userData.toByteArray());
    }

    private static void checkCrc(byte[] bytes, int offset, int length) throws IOException {
        int expected = (bytes[offset + length] & 0xFF) | (bytes[offset + length + 1] & 0xFF) << 8;
        if (crc(bytes, offset, length) != expected) {
            throw new IOException("CRC mismatch");
        }
    }

    /**
     * Reads one frame from a stream, skipping bytes until the start octets.
     *
     * @return the frame's bytes, or {@code null} at the end of the stream.
     */
    public static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int previous = -1;
        while (true) {
            int b = data.read();
            if (b < 0) {
                return null;
            }
            if (previous == START_1 && b == START_2) {
                break;
            }
            previous = b;
        }
        int length = data.read();
        if (length < 5) {
            throw new IOException("bad frame length: " + length);
        }
        byte[] frame = new byte[frameLength(length)];
        frame[0] = START_1;
        frame[1] = START_2;
        frame[2] = (byte) length;
        data.readFully(frame, 3, frame.length - 3);
        return frame;
    }

    /**
     * Splits an application fragment into transport segments (transport header included).
     */
    public static List<byte[]> segment(byte[] fragment, int firstSequence) {
        List<byte[]> segments = new ArrayList<>();
        int sequence = firstSequence;
        int offset = 0;
        do {
            int length = Math.min(MAX_SEGMENT_PAYLOAD, fragment.length - offset);
            byte[] segment = new byte[length + 1];
            int header = sequence & 0x3F;
            if (offset == 0) {
                header |= TRANSPORT_FIR;
            }
            if (offset + length >= fragment.length) {
                header |= TRANSPORT_FIN;
            }
            segment[0] = (byte) header;
            System.arraycopy(fragment, offset, segment, 1, length);
            segments.add(segment);
            offset += length;
            sequence++;
        } while (offset < fragment.length);
        return segments;
    }

    /**
     * A received data link frame.
     */
    public record Frame(int control, int destination, int source, byte[] userData) {

        public int function() {
            return control & 0x0F;
        }

        public boolean isPrimary() {
            return (control & PRM) != 0;
        }
    }

    /**
     * Joins transport segments back into application fragments.
     */
    public static final class Reassembler {

        private ByteArrayOutputStream buffer;
        private int nextSequence;

        /**
         * @param segment the user data of one frame (transport header first).
         * @return the whole fragment once its last segment has arrived, else {@code null}.
         */
        public byte[] accept(byte[] segment) {
            if (segment.length == 0) {
                return null;
            }
            int header = segment[0] & 0xFF;
            int sequence = header & 0x3F;
            if ((header & TRANSPORT_FIR) != 0) {
                buffer = new ByteArrayOutputStream();
            } else if (buffer == null || sequence != nextSequence) {
                buffer = null;
                return null;
            }
            buffer.write(segment, 1, segment.length - 1);
            nextSequence = (sequence + 1) & 0x3F;
            if ((header & TRANSPORT_FIN) != 0) {
                byte[] fragment = buffer.toByteArray();
                buffer = null;
                return fragment;
            }
            return null;
        }
    }
}
