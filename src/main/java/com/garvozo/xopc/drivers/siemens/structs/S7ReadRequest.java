/*
 * Read request built from a header and read parameters, with a combined byte length.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public final class S7ReadRequest {

    private final S7Header header;
    private final S7ReadRequestParameters parameters;

    public S7ReadRequest(S7Header header, S7ReadRequestParameters parameters) {
        this.header = header;
        this.parameters = parameters;
    }

    public S7Header getHeader() {
        return header;
    }

    public S7ReadRequestParameters getParameters() {
        return parameters;
    }

    public short length() {
        // The sum is narrowed to short; a REQUEST header with two address blocks gives 10 + (2 + 2
        // * 12) = 36.
        return (short) (header.length() + parameters.length());
    }

}
