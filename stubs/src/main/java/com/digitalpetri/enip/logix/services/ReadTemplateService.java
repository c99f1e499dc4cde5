// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): Read Template (0x4C on class 0x6C).
package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.logix.structs.TemplateAttributes;
import com.digitalpetri.enip.logix.structs.TemplateInstance;
import com.digitalpetri.enip.logix.structs.TemplateMember;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a template's definition: {@code objectDefinitionSize * 4 - 23} bytes, fetched from increasing offsets while
 * the controller answers 0x06. The definition is 8 bytes per member (UINT info, UINT type, UDINT offset), then the
 * NUL-terminated template name ({@code "Name;..."}) and the NUL-terminated member names.
 */
public class ReadTemplateService implements CipService<TemplateInstance> {

    public static final int SERVICE_CODE = 0x4C;

    private final EPath.PaddedEPath requestPath;
    private final TemplateAttributes attributes;
    private final int symbolType;
    private final int totalBytes;

    private ByteBuf definition = LogixServices.littleEndianBuffer();

    public ReadTemplateService(EPath.PaddedEPath requestPath, TemplateAttributes attributes, int symbolType) {
        this.requestPath = requestPath;
        this.attributes = attributes;
        this.symbolType = symbolType;
        this.totalBytes = Math.max(0, attributes.getObjectDefinitionSize() * 4 - 23);
    }

    @Override
    public synchronized void encodeRequest(ByteBuf buffer) {
        int offset = definition.readableBytes();
        int remaining = Math.max(0, totalBytes - offset);

        LogixServices.encode(SERVICE_CODE, requestPath, b -> {
            b.writeIntLE(offset);
            b.writeShortLE(remaining);
        }, buffer);
    }

    @Override
    public synchronized TemplateInstance decodeResponse(ByteBuf buffer)
        throws CipResponseException, PartialResponseException {

        LogixServices.Reply reply = LogixServices.decode(buffer);

        try {
            definition.writeBytes(reply.data);
        } finally {
            reply.data.release();
        }

        if (reply.isPartial()) {
            throw PartialResponseException.INSTANCE;
        }

        try {
            return decodeDefinition(definition);
        } finally {
            definition.release();
            definition = LogixServices.littleEndianBuffer();
        }
    }

    private TemplateInstance decodeDefinition(ByteBuf buffer) {
        int memberCount = attributes.getMemberCount();

        int[] infoWords = new int[memberCount];
        int[] types = new int[memberCount];
        int[] offsets = new int[memberCount];

        for (int i = 0; i < memberCount; i++) {
            infoWords[i] = buffer.readUnsignedShortLE();
            types[i] = buffer.readUnsignedShortLE();
            offsets[i] = (int) buffer.readUnsignedIntLE();
        }

        String templateName = readNullTerminated(buffer);
        int semicolon = templateName.indexOf(';');
        if (semicolon >= 0) {
            templateName = templateName.substring(0, semicolon);
        }

        List<TemplateMember> members = new ArrayList<>(memberCount);
        for (int i = 0; i < memberCount; i++) {
            members.add(new TemplateMember(readNullTerminated(buffer), infoWords[i], types[i], offsets[i]));
        }

        return new TemplateInstance(templateName, symbolType, attributes, members);
    }

    private static String readNullTerminated(ByteBuf buffer) {
        int end = buffer.indexOf(buffer.readerIndex(), buffer.writerIndex(), (byte) 0);
        int length = (end < 0 ? buffer.writerIndex() : end) - buffer.readerIndex();

        String s = buffer.readCharSequence(length, StandardCharsets.US_ASCII).toString();
        if (buffer.isReadable()) {
            buffer.skipBytes(1);
        }
        return s;
    }

}
