/*
 * Groups the three decoded parts of a read reply: the header, the parameters with function and
 * item count, and the data holding the per-item results.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public final class S7ReadResponse {

    private final S7Header header;
    private final S7ReadResponseParameters parameters;
    private final S7ReadResponseData data;

    public S7ReadResponse(S7Header header, S7ReadResponseParameters parameters, S7ReadResponseData data) {
        this.header = header;
        this.parameters = parameters;
        this.data = data;
    }

    public S7Header getHeader() {
        return header;
    }

    public S7ReadResponseParameters getParameters() {
        return parameters;
    }

    public S7ReadResponseData getData() {
        return data;
    }

}
