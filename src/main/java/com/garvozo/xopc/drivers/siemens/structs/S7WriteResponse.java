/*
 * Groups the decoded header, parameters and per-item results of a write reply; it offers no
 * length(), so sizes come from its parts.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public class S7WriteResponse {

    private final S7Header header;
    private final S7WriteResponseParameters parameters;
    private final S7WriteResponseData data;

    public S7WriteResponse(S7Header header, S7WriteResponseParameters parameters, S7WriteResponseData data) {
        this.header = header;
        this.parameters = parameters;
        this.data = data;
    }

    public S7Header getHeader() {
        return header;
    }

    public S7WriteResponseParameters getParameters() {
        return parameters;
    }

    public S7WriteResponseData getData() {
        return data;
    }

}
