/* Stand-in for the Ignition gateway's redundancy ActivityLevel: the levels this project checks for. */
package com.garvozo.ignition.gateway.redundancy.types;

public enum ActivityLevel {
    /** A backup that keeps no connections open. */
    Cold,
    /** A backup that keeps its connections open, ready to take over. */
    Warm,
    /** The gateway doing the work. */
    Active;

    public boolean isWarm() {
        return this == Warm;
    }
}
