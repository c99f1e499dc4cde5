/*
 * Payload that reports its byte length and writes itself into a ByteBuffer; EMPTY has length zero
 * and writes nothing.
 */
package com.garvozo.xopc.drivers.modbus2.protocols;

import java.nio.ByteBuffer;

public interface ApplicationData {
    ApplicationData EMPTY = new ApplicationData() {
        @Override
        public void write(ByteBuffer buffer) {

        }

        @Override
        public int length() {
            return 0;
        }
    };

    int length();

    void write(ByteBuffer buffer);
}
