/* Stand-in for the Ignition gateway's WebResourceManager: holds the web UI's JavaScript modules. */
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebResourceManager {

    private final List<SystemJsModule> systemJsModules = new CopyOnWriteArrayList<>();

    public List<SystemJsModule> getSystemJsModuleRegistry() {
        return systemJsModules;
    }
}
