/* Stand-in for the Ignition gateway's RedundancyState: only the members this project calls. */
package com.garvozo.ignition.gateway.redundancy.types;

public interface RedundancyState {

    ActivityLevel getActivityLevel();
}
