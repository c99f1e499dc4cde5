/*
 * Assembles an S7 read message from the address blocks. The parameter length comes from the built
 * parameters, and the data length is zero because a read carries no payload.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.xopc.drivers.siemens.structs.ReadAddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.S7Header;
import com.garvozo.xopc.drivers.siemens.structs.S7HeaderType;
import com.garvozo.xopc.drivers.siemens.structs.S7ReadRequest;
import com.garvozo.xopc.drivers.siemens.structs.S7ReadRequestParameters;

import java.util.List;

public class S7ReadRequestFactory {

    public static S7ReadRequest buildRequest(short sequence, List<ReadAddressBlock> addressBlocks) {
        S7ReadRequestParameters parameters = new S7ReadRequestParameters(addressBlocks);

        // parameters.length() is passed without a cast, unlike in the negotiate and write
        // factories.
        S7Header header = new S7Header(S7HeaderType.REQUEST.byteValue(), sequence, parameters.length(), (short) 0);

        return new S7ReadRequest(header, parameters);
    }

}
