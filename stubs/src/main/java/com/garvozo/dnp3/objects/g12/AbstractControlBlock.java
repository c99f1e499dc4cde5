/* Stand-in for the DNP3 master library: the control relay output block layout shared by g12v1 (CROB) and g12v2 (PCB). */
package com.garvozo.dnp3.objects.g12;

import com.garvozo.dnp3.objects.Dnp3Object;

import io.netty.buffer.ByteBuf;

/**
 * Control code (trip-close code in bits 6-7, clear bit 5, queue bit 4, operation type in bits 0-3), count, on-time and
 * off-time in milliseconds, and the status code the outstation answers with.
 */
public abstract class AbstractControlBlock implements Dnp3Object {

    private final byte controlCode;
    private final byte count;
    private final long onTime;
    private final long offTime;
    private final byte statusCode;

    protected AbstractControlBlock(byte controlCode, byte count, long onTime, long offTime, byte statusCode) {
        this.controlCode = controlCode;
        this.count = count;
        this.onTime = onTime;
        this.offTime = offTime;
        this.statusCode = statusCode;
    }

    @Override
    public int getGroup() {
        return 12;
    }

    public byte getControlCode() {
        return controlCode;
    }

    /**
     * @return the operation type: 0 NUL, 1 PULSE_ON, 2 PULSE_OFF, 3 LATCH_ON, 4 LATCH_OFF.
     */
    public int getOperationType() {
        return controlCode & 0x0F;
    }

    /**
     * @return the trip-close code: 0 NUL, 1 CLOSE, 2 TRIP.
     */
    public int getTripCloseCode() {
        return (controlCode >> 6) & 0x03;
    }

    public byte getCount() {
        return count;
    }

    public long getOnTime() {
        return onTime;
    }

    public long getOffTime() {
        return offTime;
    }

    public int getStatusCode() {
        return statusCode & 0x7F;
    }

    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeByte(controlCode);
        buffer.writeByte(count);
        buffer.writeIntLE((int) onTime);
        buffer.writeIntLE((int) offTime);
        buffer.writeByte(statusCode);
    }
}
