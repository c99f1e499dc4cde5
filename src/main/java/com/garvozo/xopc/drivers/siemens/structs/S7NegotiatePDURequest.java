/*
 * Pairs a header with negotiate parameters to form one request, whose length is the header's
 * length plus the parameters' fixed eight bytes.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public class S7NegotiatePDURequest {

    private final S7Header header;
    private final S7NegotiatePDURequestParameters parameters;

    public S7NegotiatePDURequest(S7Header header, S7NegotiatePDURequestParameters parameters) {
        this.header = header;
        this.parameters = parameters;
    }

    public S7Header getHeader() {
        return header;
    }

    public S7NegotiatePDURequestParameters getParameters() {
        return parameters;
    }

    public int length() {
        // With a REQUEST-type header this gives 10 + 8 = 18 bytes.
        return header.length() + parameters.length();
    }

}
