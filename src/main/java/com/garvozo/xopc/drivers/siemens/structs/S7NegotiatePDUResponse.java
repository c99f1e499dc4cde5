/*
 * Groups the header and parameters decoded from a negotiate reply. Unlike the request it offers no
 * length(), so callers take sizes from its parts.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public class S7NegotiatePDUResponse {

    private final S7Header header;
    private final S7NegotiatePDUResponseParameters parameters;

    public S7NegotiatePDUResponse(S7Header header, S7NegotiatePDUResponseParameters parameters) {
        this.header = header;
        this.parameters = parameters;
    }

    public S7Header getHeader() {
        return header;
    }

    public S7NegotiatePDUResponseParameters getParameters() {
        return parameters;
    }

}
