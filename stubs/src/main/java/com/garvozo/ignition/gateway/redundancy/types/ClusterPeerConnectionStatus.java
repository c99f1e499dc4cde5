/* Stand-in for the Ignition gateway's ClusterPeerConnectionStatus: the state of the connection to the redundant peer. No member of it is called by this project. */
package com.garvozo.ignition.gateway.redundancy.types;

public interface ClusterPeerConnectionStatus {
}
