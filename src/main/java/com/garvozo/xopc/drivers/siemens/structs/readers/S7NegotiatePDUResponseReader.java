/*
 * Parses a PDU negotiation response once the base class has read and checked the header. It reads
 * the parameter block that directly follows the header and pairs the two, and nothing after the
 * parameters is consumed.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.S7Header;
import com.garvozo.xopc.drivers.siemens.structs.S7NegotiatePDUResponse;
import com.garvozo.xopc.drivers.siemens.structs.S7NegotiatePDUResponseParameters;
import com.garvozo.xopc.drivers.siemens.util.ReadException;

import java.nio.ByteBuffer;

public class S7NegotiatePDUResponseReader extends AbstractResponseReader<S7NegotiatePDUResponse> {

    private static final S7NegotiatePDUResponseParametersReader parametersReader =
            new S7NegotiatePDUResponseParametersReader();

    @Override
    public S7NegotiatePDUResponse readResponse(S7Header header, ByteBuffer buffer) throws ReadException {
        S7NegotiatePDUResponseParameters parameters = parametersReader.read(buffer);

        return new S7NegotiatePDUResponse(header, parameters);
    }


}
