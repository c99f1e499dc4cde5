/* Stand-in for the DNP3 master library: an application layer response of an outstation. */
package com.garvozo.dnp3.application;

import io.netty.buffer.ByteBuf;

/**
 * A response fragment (or the joined fragments of a multi-fragment response): its function code, internal
 * indications and the object data that follows them.
 */
public class Dnp3Response {

    private final int functionCode;
    private final int internalIndications;
    private final ByteBuf responseData;

    public Dnp3Response(int functionCode, int internalIndications, ByteBuf responseData) {
        this.functionCode = functionCode;
        this.internalIndications = internalIndications;
        this.responseData = responseData;
    }

    public int getFunctionCode() {
        return functionCode;
    }

    /**
     * @return IIN1 in bits 0-7 and IIN2 in bits 8-15; see {@link com.garvozo.dnp3.InternalIndicator#fromBits(int)}.
     */
    public int getInternalIndications() {
        return internalIndications;
    }

    /**
     * @return the object headers and objects of the response, starting at the first object header.
     */
    public ByteBuf getResponseData() {
        return responseData;
    }
}
