/*
 * Callback told whether an exchange succeeded or timed out.
 */
package com.garvozo.xopc.drivers.modbus2.requests.util;

public interface CommunicationCallback {

    void notifyCommunicationSuccess();

    void notifyCommunicationTimeout();

}
