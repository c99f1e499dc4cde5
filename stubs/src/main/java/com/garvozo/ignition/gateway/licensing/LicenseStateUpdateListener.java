/* Stand-in for the Ignition gateway's LicenseStateUpdateListener. */
package com.garvozo.ignition.gateway.licensing;

public interface LicenseStateUpdateListener {

    void licenseStateUpdated(LicenseStateUpdateEvent event);
}
