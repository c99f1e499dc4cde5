/*
 * Assembles an S7 write message. The value blocks become the data section and the address blocks
 * become the parameters. The header is a REQUEST with the caller's sequence number, and both
 * section lengths are measured from the built parts.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.xopc.drivers.siemens.structs.S7Header;
import com.garvozo.xopc.drivers.siemens.structs.S7HeaderType;
import com.garvozo.xopc.drivers.siemens.structs.S7WriteRequest;
import com.garvozo.xopc.drivers.siemens.structs.S7WriteRequestData;
import com.garvozo.xopc.drivers.siemens.structs.S7WriteRequestParameters;
import com.garvozo.xopc.drivers.siemens.structs.ValueBlock;
import com.garvozo.xopc.drivers.siemens.structs.WriteAddressBlock;

import java.util.List;

public class S7WriteRequestFactory {

    public static S7WriteRequest buildRequest(short sequence, List<WriteAddressBlock> addressBlocks, List<ValueBlock> valueBlocks) {
        S7WriteRequestData data = new S7WriteRequestData(valueBlocks);
        S7WriteRequestParameters parameters = new S7WriteRequestParameters(addressBlocks);

        // Both lengths are narrowed to short, so the header fields hold only the low 16 bits of
        // each computed length.
        S7Header header = new S7Header(S7HeaderType.REQUEST.byteValue(), sequence, (short) parameters.length(), (short) data.length());

        return new S7WriteRequest(header, parameters, data);
    }

}
