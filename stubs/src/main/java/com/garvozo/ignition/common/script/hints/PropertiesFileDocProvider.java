/*
 * Stand-in for the Ignition platform's PropertiesFileDocProvider: documentation from the modules' properties bundles.
 * The project has no such bundles, so there is never any documentation.
 */
package com.garvozo.ignition.common.script.hints;

import java.lang.reflect.Method;

public class PropertiesFileDocProvider implements ScriptFunctionDocProvider {

    @Override
    public String getMethodDescription(String path, Method method) {
        return null;
    }
}
