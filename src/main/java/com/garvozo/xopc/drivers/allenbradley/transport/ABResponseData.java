/*
 * Carries one response from the Allen-Bradley transport: a status, the operation it answers, a
 * flag for a partial reply, the payload buffer and an optional extra object. Constructors that
 * take an int pass it to ABResponseStatus's public constructor, which keeps the code as given, so
 * 0 reads as success and any positive code as an error. The shorter constructors default the
 * operation to UNKNOWN, the partial flag to false and the extra info to null. Status and operation
 * can be replaced later, while the other fields are set only at construction.
 */
package com.garvozo.xopc.drivers.allenbradley.transport;

import java.nio.ByteBuffer;

public class ABResponseData {
    private ABResponseStatus status;
    private ABResponseOperation operation;
    private boolean partialResponse = false;
    /**
     * Stores the caller's ByteBuffer reference rather than a copy, so reads through getBuf move
     * the same position the caller sees.
     */
    private ByteBuffer buf;
    private Object additionalInfo;

    public ABResponseData(int status, ByteBuffer buf) {
        this(status, ABResponseOperation.UNKNOWN, false, buf, null);
    }

    public ABResponseData(int status, ABResponseOperation operation, boolean partialResponse, ByteBuffer buf) {
        this(status, operation, partialResponse, buf, null);
    }

    public ABResponseData(int status, ABResponseOperation operation, boolean partialResponse, ByteBuffer buf, Object additionalInfo) {
        this.status = new ABResponseStatus(status);
        this.operation = operation;
        this.partialResponse = partialResponse;
        this.buf = buf;
        this.additionalInfo = additionalInfo;
    }

    public ABResponseData(ABResponseStatus status, ByteBuffer buf) {
        this(status, ABResponseOperation.UNKNOWN, false, buf, null);
    }

    public ABResponseData(ABResponseStatus status, ABResponseOperation operation, boolean partialResponse, ByteBuffer buf) {
        this(status, operation, partialResponse, buf, null);
    }

    public ABResponseData(ABResponseStatus status, ABResponseOperation operation, boolean partialResponse, ByteBuffer buf, Object additionalInfo) {
        this.status = status;
        this.operation = operation;
        this.partialResponse = partialResponse;
        this.buf = buf;
        this.additionalInfo = additionalInfo;
    }
    public ABResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ABResponseStatus status) {
        this.status = status;
    }

    public ABResponseOperation getOperation() {
        return operation;
    }

    public void setOperation(ABResponseOperation operation) {
        this.operation = operation;
    }

    public boolean getPartialResponse() {
        return partialResponse;
    }

    public ByteBuffer getBuf() {
        return buf;
    }

    public Object getAdditionInfo() {
        return additionalInfo;
    }

}
