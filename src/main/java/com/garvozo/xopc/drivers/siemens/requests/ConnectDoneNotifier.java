/*
 * Callback told whether a connection-setup request succeeded or failed.
 */
package com.garvozo.xopc.drivers.siemens.requests;

import com.garvozo.xopc.driver.api.requests.Request;

public interface ConnectDoneNotifier {
    public void notifyConnectDone(Request<?> request, boolean success);
}
