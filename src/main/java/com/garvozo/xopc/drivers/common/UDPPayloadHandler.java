package com.garvozo.xopc.drivers.common;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.common.nodes.FieldNode;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;

/**
 * Puts each datagram message received on a port into the nodes of its {@link PortGroup}: the message, its bytes, the
 * last receive time and, when fields are configured, each field.
 */
public class UDPPayloadHandler implements PayloadHandler {

    private final PortGroup group;
    private final String fieldDelimiter;
    private final int fieldCount;

    private final LoggerEx log;

    public UDPPayloadHandler(PortGroup group, String fieldDelimiter, int fieldCount, LoggerEx parentLog) {
        this.group = group;
        this.fieldCount = fieldCount;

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
    }

    @Override
    public void handlePayload(byte[] payloadBytes, String payload) {
        log.debug(String.format("Handling payload on port %s: %s", group.getPort(), payload));

        List<FieldNode> fieldNodes = group.getFieldNodes();

        if (fieldDelimiter == null || fieldDelimiter.isEmpty() || fieldCount <= 0) {
            group.getMessageNode().setValue(payload);

        } else {
            String[] fields = payload.split(Pattern.quote(fieldDelimiter), -1);

            log.debug(String.format("Split payload into %s fields: %s", fields.length, Arrays.toString(fields)));

            if (fields.length == fieldCount && fieldNodes.size() == fieldCount) {
                group.getMessageNode().setValue(payload);
                for (int i = 0; i < fieldCount; i++) {
                    fieldNodes.get(i).setValue(fields[i]);
                }
            } else {
                LogUtil.logOncePerMinute(log, Level.WARN, "Incorrect amount of fields configured.");
            }
        }

        group.getMessageBytesNode().setValue(payloadBytes);
        group.getLastChangeNode().setValue(DateTime.now());
    }

}
