/*
 * Splits bytes from a Netty ByteBuf into messages and passes each one to a PayloadHandler as raw
 * bytes and as a UTF-8 string. The constructor unescapes the delimiter text once, so a typed
 * "\r\n" becomes real CR and LF, and stores it as UTF-8 bytes. On each call, evaluateBuffer uses
 * the MDT mode to choose a split rule: the whole buffer, fixed-length chunks sized by the
 * delimiter text, or cuts at each delimiter sequence. In the fixed and character modes, bytes that
 * do not complete a message stay unread for the next call.
 */
package com.garvozo.xopc.drivers.common;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.common.meta.properties.MDT;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringEscapeUtils;

public class BufferEvaluatorImpl implements BufferEvaluator {

    private final LoggerEx log;
    private final MDT messageDelimiterType;
    private final byte[] messageDelimiter;
    private final int messageDelimiterLength;
    private final PayloadHandler payloadHandler;


    public BufferEvaluatorImpl(MDT messageDelimiterType, String messageDelimiter, PayloadHandler payloadHandler) {
        this(messageDelimiterType, messageDelimiter, payloadHandler, null);
    }

    public BufferEvaluatorImpl(MDT messageDelimiterType, String messageDelimiter, PayloadHandler payloadHandler, LoggerEx log) {
        this.messageDelimiterType = messageDelimiterType;
        // A null delimiter is treated as empty, so character mode only logs a warning and fixed
        // mode fails to parse.
        String delimiter = StringEscapeUtils.unescapeJava(messageDelimiter != null ? messageDelimiter : "");
        this.messageDelimiter = delimiter.getBytes(StandardCharsets.UTF_8);
        this.messageDelimiterLength = this.messageDelimiter.length;

        this.payloadHandler = payloadHandler;

        // Without a supplied logger, one named after this class is built; otherwise a sub-logger
        // of the given one is used.
        if (log == null) {
            this.log = LoggerEx.newBuilder().build(this.getClass().getSimpleName());
        } else {
            this.log = log.createSubLogger(this.getClass());
        }
    }

    /**
     * Evaluates bufferred data and forwards messages to the payload handler
     * @param buffer               buffer
     */
    @Override
    public void evaluateBuffer(ByteBuf buffer) {
        logBufferContents(buffer);

        switch (messageDelimiterType) {

            case PacketBased: {
                int bytesToSend = buffer.readableBytes();
                sendPayload(buffer, bytesToSend);
                break;
            }
            case FixedSize: {
                // The size is parsed from the delimiter on every call; with "8" and 20 readable
                // bytes, two 8-byte payloads are sent and 4 bytes stay in the buffer.
                String delimiter = new String(messageDelimiter, StandardCharsets.UTF_8);
                try {
                    int fixed = Integer.parseInt(delimiter);
                    // Rejecting zero matters because a zero-length read never consumes bytes, so
                    // the loop below would never end.
                    if (fixed <= 0) {
                        throw new NumberFormatException(delimiter);
                    }
                    while (buffer.readableBytes() >= fixed) {
                        sendPayload(buffer, fixed);
                    }
                } catch (Exception e) {
                    log.warnf("Unable to evaluate buffer. Fixed size delimiter could not be coerced to positive integer: '%s'", delimiter);
                }

                break;
            }
            case CharacterBased: {
                if (messageDelimiter.length > 0) {
                    // The returned index is relative to the reader index, so it is also the
                    // payload length; for "ab\r\ncd" with CR LF it is 2, "ab" is sent, and "cd"
                    // waits.
                    int delimiterStartIndex = findDelimiterStartIndex(buffer);

                    while (delimiterStartIndex > -1) {
                        sendPayload(buffer, delimiterStartIndex);

                        // skip over the delimiter we just found
                        buffer.skipBytes(messageDelimiterLength);

                        // attempt to locate the next delimiter within the buffer
                        delimiterStartIndex = findDelimiterStartIndex(buffer);
                    }
                } else {
                    log.warnf("Unable to evaluate buffer. Character delimiter must not be blank.");
                }
                break;
            }
        }

    }

    /**
     * Reading advances the reader index by length, which is what moves the buffer past each
     * message.
     */
    private void sendPayload(ByteBuf buffer, int length) {
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);

        payloadHandler.handlePayload(bytes, new String(bytes, StandardCharsets.UTF_8));
    }

    private int findDelimiterStartIndex(ByteBuf buffer) {
        return findDelimiterStartIndex(buffer, buffer.readerIndex(), 0, buffer.writerIndex());
    }
    /**
     * Start is the reader index and offset is how far past it the search resumes; the result is
     * relative to start, or -1.
     */
    private int findDelimiterStartIndex(ByteBuf buffer, int start, int offset, int end) {
        int adjustedStart = start + offset;
        if (adjustedStart >= end)
            return -1;

        int index = buffer.indexOf(adjustedStart, end, messageDelimiter[0]) - start;

        // When indexOf finds nothing it gives -1, and subtracting start keeps that negative, so
        // the else branch applies.
        if (index > -1) {

            for (int i=1; i<messageDelimiterLength; i++) {

                int indexOffset = index + i + start;
                // A delimiter cut off at the writer index is not a match, so those bytes wait for
                // more data.
                if (indexOffset >= end) {
                    return -1;
                }
                if (buffer.getByte(indexOffset) != messageDelimiter[i]) {
                    // On a mismatch the search resumes at the mismatched byte; for delimiter "ab"
                    // in "aab" it retries from 1 and returns 1.
                    return findDelimiterStartIndex(buffer, start, index + i, end);
                }

            }

        } else {

            // beginning delimiter character was not
            // detected, so we won't find anything else
            index = -1;

        }
        return index;
    }

    private void logBufferContents(ByteBuf buffer) {
        if (log.isDebugEnabled()) {
            // toString does not move the reader index, and escaping control characters keeps each
            // log entry on one line.
            String s = buffer.toString(StandardCharsets.UTF_8);
            s = s.replace("\r", "\\r");
            s = s.replace("\n", "\\n");
            s = s.replace("\t", "\\t");
            s = s.replace("\f", "\\f");
            s = s.replace("\b", "\\b");

            log.debug(String.format("Buffer contents: %s", s));
        }
    }
}
