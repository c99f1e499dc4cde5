/* Stand-in for the Ignition platform's ScriptFunctionDocProvider: where the documentation of a script module's functions comes from. */
package com.garvozo.ignition.common.script.hints;

import java.lang.reflect.Method;

public interface ScriptFunctionDocProvider {

    /**
     * @return the documentation of a function of a script module, or {@code null} if there is none.
     */
    String getMethodDescription(String path, Method method);
}
