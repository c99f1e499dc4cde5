/*
 * Builds a write response from a header that is already decoded. It reads the parameter section
 * and then the data section from the same buffer, using static sub-readers that all instances
 * share.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.S7Header;
import com.garvozo.xopc.drivers.siemens.structs.S7WriteResponse;
import com.garvozo.xopc.drivers.siemens.structs.S7WriteResponseData;
import com.garvozo.xopc.drivers.siemens.structs.S7WriteResponseParameters;
import com.garvozo.xopc.drivers.siemens.util.ReadException;

import java.nio.ByteBuffer;

public class S7WriteResponseReader extends AbstractResponseReader<S7WriteResponse> {

    private static final S7WriteResponseParametersReader parametersReader = new S7WriteResponseParametersReader();
    private static final S7WriteResponseDataReader dataReader = new S7WriteResponseDataReader();

    @Override
    public S7WriteResponse readResponse(S7Header header, ByteBuffer buffer) throws ReadException {
        // Parameters must be read first, because the data reader consumes every byte up to the
        // buffer's limit and would otherwise swallow them.
        S7WriteResponseParameters parameters = parametersReader.read(buffer);
        S7WriteResponseData data = dataReader.read(buffer);
        return new S7WriteResponse(header, parameters, data);
    }
}
