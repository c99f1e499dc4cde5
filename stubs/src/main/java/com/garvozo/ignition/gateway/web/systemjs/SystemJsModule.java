/* Stand-in for the Ignition gateway's SystemJsModule: a JavaScript module of the web UI, by name and path. */
package com.garvozo.ignition.gateway.web.systemjs;

public class SystemJsModule {

    private final String name;
    private final String path;

    public SystemJsModule(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
