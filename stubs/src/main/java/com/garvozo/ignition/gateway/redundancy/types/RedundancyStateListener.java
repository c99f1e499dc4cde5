/* Stand-in for the Ignition gateway's RedundancyStateListener: told when the redundancy state changes. */
package com.garvozo.ignition.gateway.redundancy.types;

public interface RedundancyStateListener {

    void redundancyStateChanged(RedundancyState newState);

    void redundancyConnStatusChanged(ClusterPeerConnectionStatus status);
}
