package com.garvozo.xopc.drivers.siemens.structs;

/**
 * COTP connection confirm (CC TPDU); its destination reference is the source reference of the request it answers.
 */
public final class COTPConnectResponse {

    private final byte lengthIndicator;
    private final byte type;
    private final short destinationReference;
    private final short sourceReference;
    private final byte classAndOptions;
    private final byte[] additional;

    public COTPConnectResponse(byte lengthIndicator, byte type, short destinationReference, short sourceReference,
                               byte classAndOptions, byte[] additional) {
        this.lengthIndicator = lengthIndicator;
        this.type = type;
        this.destinationReference = destinationReference;
        this.sourceReference = sourceReference;
        this.classAndOptions = classAndOptions;
        this.additional = additional;
    }

    public short getDestinationReference() {
        return destinationReference;
    }
}
