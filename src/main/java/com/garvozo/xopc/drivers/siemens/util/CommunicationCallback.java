/*
 * Receiver told whether a communication attempt succeeded or timed out.
 */
package com.garvozo.xopc.drivers.siemens.util;

public interface CommunicationCallback {
    void notifyCommunicationSuccess();

    void notifyCommunicationTimeout();
}
