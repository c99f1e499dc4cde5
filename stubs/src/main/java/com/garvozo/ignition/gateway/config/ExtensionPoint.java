/* Stand-in for the Ignition gateway's ExtensionPoint: only the members this project calls. */
package com.garvozo.ignition.gateway.config;

public interface ExtensionPoint {

    /**
     * The kind of web UI component an extension point is asked for. The project's files name no constant.
     */
    enum ComponentType {
    }
}
