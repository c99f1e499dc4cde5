// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): symbol browse (0x55 on class 0x6B).
package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.DataSegment;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.logix.structs.SymbolInstance;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Lists the symbols of the controller, or of one program when {@code program} ({@code "Program:Name"}) is given,
 * with Get Instance Attribute List on the symbol class (0x6B) for attributes 1 (name), 2 (type) and 8 (dimensions).
 * Replies with status 0x06 hold part of the list; the next request starts after the last instance returned.
 */
public class GetSymbolInstanceAttributeListService implements CipService<List<SymbolInstance>> {

    public static final int SERVICE_CODE = 0x55;

    private static final int SYMBOL_CLASS = 0x6B;

    private final List<SymbolInstance> symbols = new ArrayList<>();

    private final @Nullable String program;

    private int instanceId = 0;

    public GetSymbolInstanceAttributeListService(@Nullable String program) {
        this.program = program;
    }

    @Override
    public synchronized void encodeRequest(ByteBuf buffer) {
        List<EPathSegment> segments = new ArrayList<>();
        if (program != null) {
            segments.add(new DataSegment.AnsiDataSegment(program));
        }
        segments.add(new LogicalSegment.ClassId(SYMBOL_CLASS));
        segments.add(new LogicalSegment.InstanceId(instanceId));

        LogixServices.encode(SERVICE_CODE, new EPath.PaddedEPath(segments), b -> {
            b.writeShortLE(3);
            b.writeShortLE(1);
            b.writeShortLE(2);
            b.writeShortLE(8);
        }, buffer);
    }

    @Override
    public synchronized List<SymbolInstance> decodeResponse(ByteBuf buffer)
        throws CipResponseException, PartialResponseException {

        LogixServices.Reply reply;
        try {
            reply = LogixServices.decode(buffer);
        } catch (CipResponseException e) {
            symbols.clear();
            instanceId = 0;
            throw e;
        }

        ByteBuf data = reply.data;
        try {
            while (data.readableBytes() >= 4 + 2) {
                int id = data.readIntLE();
                int nameLength = data.readUnsignedShortLE();
                String name = data.readCharSequence(nameLength, StandardCharsets.US_ASCII).toString();
                int type = data.readUnsignedShortLE();
                int d1 = data.readIntLE();
                int d2 = data.readIntLE();
                int d3 = data.readIntLE();

                symbols.add(new SymbolInstance(program, name, id, type, d1, d2, d3));
                instanceId = id + 1;
            }
        } finally {
            data.release();
        }

        if (reply.isPartial()) {
            throw PartialResponseException.INSTANCE;
        }

        List<SymbolInstance> result = new ArrayList<>(symbols);
        symbols.clear();
        instanceId = 0;
        return result;
    }

}
