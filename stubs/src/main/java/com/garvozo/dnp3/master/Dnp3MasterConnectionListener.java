/* Stand-in for the DNP3 master library: what listens to the master's connection. */
package com.garvozo.dnp3.master;

public interface Dnp3MasterConnectionListener {

    /** The connection to the outstation is up. */
    void onConnect();

    /** An attempt to connect failed (the master keeps trying until connected or disconnected). */
    void onConnectError(Throwable error);

    /** The outstation (or the network) closed a connection that was up. */
    void onClosedWhileConnected();
}
