/*
 * Parses a read response after the base class has read and checked the header. The parameter block
 * is read first and the data second, because both consume the same buffer in order and the data
 * reader runs to the buffer's limit.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.S7Header;
import com.garvozo.xopc.drivers.siemens.structs.S7ReadResponse;
import com.garvozo.xopc.drivers.siemens.structs.S7ReadResponseData;
import com.garvozo.xopc.drivers.siemens.structs.S7ReadResponseParameters;
import com.garvozo.xopc.drivers.siemens.util.ReadException;

import java.nio.ByteBuffer;

public class S7ReadResponseReader extends AbstractResponseReader<S7ReadResponse> {

    private static final S7ReadResponseParametersReader parametersReader =
            new S7ReadResponseParametersReader();

    private static final S7ReadResponseDataReader dataReader =
            new S7ReadResponseDataReader();

    @Override
    public S7ReadResponse readResponse(S7Header header, ByteBuffer buffer) throws ReadException {
        S7ReadResponseParameters parameters = parametersReader.read(buffer);
        S7ReadResponseData data = dataReader.read(buffer);

        return new S7ReadResponse(header, parameters, data);
    }

}
