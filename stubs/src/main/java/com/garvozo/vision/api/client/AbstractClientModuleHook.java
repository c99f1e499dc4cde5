/* Stand-in for the Vision client's AbstractClientModuleHook: a client-scope module hook; only the members this project calls. */
package com.garvozo.vision.api.client;

import com.garvozo.ignition.common.script.ScriptManager;

public abstract class AbstractClientModuleHook {

    /**
     * Lets the module add its script modules to the client's script manager.
     */
    public void initializeScriptManager(ScriptManager manager) {
    }
}
