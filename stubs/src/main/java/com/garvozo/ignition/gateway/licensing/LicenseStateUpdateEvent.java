/* Stand-in for the Ignition gateway's LicenseStateUpdateEvent: tells a module its new licence state. */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseState;

public record LicenseStateUpdateEvent(String moduleId, LicenseState getLicenseState) {
}
