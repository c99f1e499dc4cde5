package com.garvozo.xopc.drivers.common;

import com.garvozo.xopc.drivers.common.meta.properties.MDT;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Message framing of the TCP and UDP drivers: how bytes read into a buffer become messages for each delimiter type.
 */
class BufferEvaluatorImplTest {

    private final List<String> messages = new ArrayList<>();
    private final ByteBuf buffer = Unpooled.buffer();

    private BufferEvaluatorImpl evaluator(MDT type, String delimiter) {
        return new BufferEvaluatorImpl(type, delimiter, (bytes, text) -> {
            assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), bytes);
            messages.add(text);
        });
    }

    private void read(BufferEvaluatorImpl evaluator, String data) {
        buffer.writeBytes(data.getBytes(StandardCharsets.UTF_8));
        evaluator.evaluateBuffer(buffer);
    }

    @Test
    void packetBasedTakesEachReadAsOneMessage() {
        BufferEvaluatorImpl evaluator = evaluator(MDT.PacketBased, "");

        read(evaluator, "one\r\ntwo");
        read(evaluator, "three");

        assertEquals(List.of("one\r\ntwo", "three"), messages);
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void characterBasedEndsMessagesAtTheEscapedDelimiter() {
        // The setting holds the delimiter as escaped text.
        BufferEvaluatorImpl evaluator = evaluator(MDT.CharacterBased, "\\r\\n");

        read(evaluator, "one\r\ntw");
        assertEquals(List.of("one"), messages);

        // the rest of a split message, then two messages in one read; a lone '\r' is part of a message
        read(evaluator, "o\r\nth\rree\r\nfour\r\n");

        assertEquals(List.of("one", "two", "th\rree", "four"), messages);
        assertEquals(0, buffer.readableBytes());

        // a read that fills the buffer and ends in the delimiter's first byte waits for the rest
        ByteBuf full = Unpooled.buffer(3, 3).writeBytes("ab\r".getBytes(StandardCharsets.UTF_8));
        evaluator.evaluateBuffer(full);
        assertEquals(3, full.readableBytes());
    }

    @Test
    void fixedSizeCutsMessagesOfTheGivenByteCount() {
        BufferEvaluatorImpl evaluator = evaluator(MDT.FixedSize, "4");

        read(evaluator, "abcdefghij");
        read(evaluator, "kl");

        assertEquals(List.of("abcd", "efgh", "ijkl"), messages);
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void unusableDelimiterLeavesTheBufferUntouched() {
        read(evaluator(MDT.FixedSize, "0"), "abcd");
        read(evaluator(MDT.FixedSize, "four"), "efgh");
        read(evaluator(MDT.CharacterBased, ""), "ijkl");

        assertTrue(messages.isEmpty());
        assertEquals("abcdefghijkl", buffer.toString(StandardCharsets.UTF_8));
    }
}
