/* Stand-in for the Ignition gateway's redundancy ActivityLevel: the levels this project checks for. */
package com.garvozo.ignition.gateway.redundancy.types;

public enum ActivityLevel {
    /** A backup that keeps no connections open. */
    Cold,
    /** The gateway doing the work. */
    Active
}
