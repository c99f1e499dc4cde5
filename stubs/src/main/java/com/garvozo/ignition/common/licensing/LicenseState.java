/* Stand-in for the Ignition platform's LicenseState: the state a module is started with. */
package com.garvozo.ignition.common.licensing;

/**
 * Only passed around by this project's hooks; nothing here can create a state, let alone one that grants a licence.
 */
public final class LicenseState {

    private LicenseState() {
    }
}
