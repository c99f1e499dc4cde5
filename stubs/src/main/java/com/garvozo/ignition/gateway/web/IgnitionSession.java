/* Stand-in for the Ignition gateway's IgnitionSession (the web UI session): only the members this project calls. */
package com.garvozo.ignition.gateway.web;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session of the gateway web UI. This stand-in has no web session: messages meant for the user are logged.
 */
public class IgnitionSession {

    private static final IgnitionSession INSTANCE = new IgnitionSession();

    private final Logger log = LoggerFactory.getLogger(IgnitionSession.class);

    public static IgnitionSession get() {
        return INSTANCE;
    }

    /**
     * Shows an error message (with its cause) to the user of the session.
     */
    public void error(String message, Throwable t) {
        log.error(message, t);
    }

    public void info(String message) {
        log.info(message);
    }

    public void warn(String message) {
        log.warn(message);
    }

    public void error(String message) {
        log.error(message);
    }
}
