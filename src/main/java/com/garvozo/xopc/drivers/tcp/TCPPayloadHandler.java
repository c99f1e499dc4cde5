/*
 * Turns each received TCP payload into values that OPC UA driver tags serve: the text message, the
 * raw bytes, the time it arrived, and one string per delimited field. The constructor builds the
 * tags as anonymous subclasses whose getValue reads the handler's fields when the tag is read, so
 * each read shows what the latest handlePayload call stored. handlePayload writes those fields,
 * and getDriverTags hands the tags out. Each tag value carries the quality reported by the
 * TagQuality passed in at construction.
 */
package com.garvozo.xopc.drivers.tcp;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.tags.DriverTag;
import com.garvozo.xopc.driver.api.tags.DynamicDriverTag;
import com.garvozo.xopc.drivers.common.PayloadHandler;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class TCPPayloadHandler implements PayloadHandler {

    private final List<DriverTag> driverTags = Lists.newArrayList();

    /**
     * One slot per configured field, read by the FieldN tags; entries stay null until a payload
     * with the exact field count arrives, and keep their old values when a payload has the wrong
     * count.
     */
    private final String[] fieldValues;
    /**
     * These three fields are written by handlePayload and read by tag getValue calls, so they are
     * volatile for visibility across threads.
     */
    private volatile String message = "";
    private volatile byte[] messageBytes = new byte[0];
    private volatile DateTime lastChange = DateTime.MIN_VALUE;

    private final int fieldCount;
    private final String fieldDelimiter;

    private final LoggerEx log;

    /**
     * Wraps a log4j Logger by building a LoggerEx with the same name, then delegates to the main
     * constructor.
     */
    @Deprecated
    public TCPPayloadHandler(int fieldCount,
                             String fieldDelimiter,
                             int port,
                             TCPConnection.TagQuality tagQuality,
                             Logger parentLog) {
        this(
            fieldCount,
            fieldDelimiter,
            port,
            tagQuality,
            LoggerEx.newBuilder().build(parentLog.getName())
        );
    }

    public TCPPayloadHandler(int fieldCount,
                             String fieldDelimiter,
                             int port,
                             TCPConnection.TagQuality tagQuality,
                             LoggerEx parentLog) {

        this.fieldCount = fieldCount;

        // Sized from fieldCount, so a negative count throws NegativeArraySizeException here.
        fieldValues = new String[fieldCount];

        // Converts escape text typed as two characters into the real character, e.g. backslash-t
        // becomes a tab, and backslash-s becomes a single space; a null delimiter is kept and
        // later disables field splitting.
        if (fieldDelimiter != null) {
            fieldDelimiter = fieldDelimiter.replace("\\r", "\r");
            fieldDelimiter = fieldDelimiter.replace("\\n", "\n");
            fieldDelimiter = fieldDelimiter.replace("\\t", "\t");
            fieldDelimiter = fieldDelimiter.replace("\\f", "\f");
            fieldDelimiter = fieldDelimiter.replace("\\b", "\b");
            fieldDelimiter = fieldDelimiter.replace("\\s", " ");
        }

        this.fieldDelimiter = fieldDelimiter;

        log = LoggerEx.newBuilder().build(parentLog.getName() + ".PayloadHandler");

        // Tag paths are prefixed with the port, e.g. port 5000 gives "5000/Message".
        DriverTag messageTag = new DynamicDriverTag(String.format("%s/Message", port), OpcUaDataType.String) {
            public DataValue getValue() {
                return new DataValue(new Variant(message), tagQuality.getQuality());
            }
        };
        driverTags.add(messageTag);

        DriverTag messageBytesTag = new DynamicDriverTag(String.format("%s/MessageBytes", port), OpcUaDataType.ByteString) {
            public DataValue getValue() {
                return new DataValue(new Variant(ByteString.of(messageBytes)), tagQuality.getQuality());
            }
        };
        driverTags.add(messageBytesTag);

        DriverTag lastChangeTag = new DynamicDriverTag(String.format("%s/Last Receive Time", port), OpcUaDataType.DateTime) {
            public DataValue getValue() {
                return new DataValue(new Variant(lastChange), tagQuality.getQuality());
            }
        };
        driverTags.add(lastChangeTag);

        for (int i = 0; i < fieldCount; i++) {
            // The anonymous class below can only capture an effectively final local, so the loop
            // index is copied; the tags are named Field0 to Field(fieldCount-1).
            int fieldIndex = i;

            DriverTag fieldTag = new DynamicDriverTag(String.format("%s/Field%s", port, i), OpcUaDataType.String) {
                public DataValue getValue() {
                    return new DataValue(new Variant(fieldValues[fieldIndex]), tagQuality.getQuality());
                }
            };
            driverTags.add(fieldTag);
        }
    }

    @Override
    public void handlePayload(byte[] payloadBytes, String payload) {

        log.debug(String.format("Handling payload: %s", payload));

        // attempt to break the string up into fields by delimiter

        if (fieldDelimiter == null || fieldCount <= 0) {
            log.debug("No fields configured, setting message payload only.");
            message = payload;

        } else {
            // Pattern.quote makes the delimiter literal, so "|" or "." are not read as regex;
            // limit -1 keeps trailing empty fields, e.g. "a,b," split on "," gives 3 fields.
            String[] fields = payload.split(Pattern.quote(fieldDelimiter), -1);

            log.debug(String.format("Split payload into %s fields: %s", fields.length, Arrays.toString(fields)));

            // Only an exact count updates message and fields, e.g. with fieldCount 3, "a,b" gives
            // 2 fields, so Message and the FieldN tags keep their previous values.
            if (fields.length == fieldCount) {
                message = payload;
                System.arraycopy(fields, 0, fieldValues, 0, fields.length);
            } else {
                LogUtil.logOncePerMinute(log, Level.WARN, "Incorrect amount of fields configured.");
            }
        }
        // Runs for every payload, even one with a wrong field count, so MessageBytes and Last
        // Receive Time can move ahead of Message.
        messageBytes = payloadBytes;
        lastChange = DateTime.now();
    }

    /**
     * Returns an immutable copy, so callers cannot add or remove tags from the handler's own list.
     */
    public ImmutableList<DriverTag> getDriverTags() {
        return ImmutableList.copyOf(this.driverTags);
    }
}
