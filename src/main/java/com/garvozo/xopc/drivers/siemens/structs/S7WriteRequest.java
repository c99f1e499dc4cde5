/*
 * Write request made of a header, address parameters and value data; its length adds the sizes of
 * all three parts.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public final class S7WriteRequest {

    private final S7Header header;
    private final S7WriteRequestParameters parameters;
    private final S7WriteRequestData data;

    public S7WriteRequest(S7Header header, S7WriteRequestParameters parameters, S7WriteRequestData data) {
        this.header = header;
        this.parameters = parameters;
        this.data = data;
    }

    public S7Header getHeader() {
        return header;
    }

    public S7WriteRequestParameters getParameters() {
        return parameters;
    }

    public S7WriteRequestData getData() {
        return data;
    }

    public int length() {
        // One 16-bit item under a REQUEST header gives 10 + (2 + 12) + (4 + 2) = 30.
        return header.length() + parameters.length() + data.length();
    }

}
