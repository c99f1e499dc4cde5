/* Stand-in for the Ignition gateway's WicketAccessControl: the sections of the gateway's web UI that access is granted to. */
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.util.Optional;

public final class WicketAccessControl {

    public static final String CONFIG_SECTION = "config";

    private WicketAccessControl() {
    }

    /**
     * The web UI session of a request. The stand-in gateway's routes are called without a web UI session: empty.
     */
    public static Optional<IgnitionSession> getWicketSession(RequestContext requestContext) {
        return Optional.empty();
    }
}
