/* Stand-in for the Ignition gateway's MutabilityMode: whether a client session may change things. */
package com.garvozo.ignition.gateway.clientcomm;

public enum MutabilityMode {
    READ_ONLY,
    READ_WRITE
}
