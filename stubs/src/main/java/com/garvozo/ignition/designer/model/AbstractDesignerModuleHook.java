/* Stand-in for the Ignition designer's AbstractDesignerModuleHook: a designer-scope module hook; only the members this project calls. */
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.script.ScriptManager;

public abstract class AbstractDesignerModuleHook {

    /**
     * Lets the module add its script modules to the designer's script manager.
     */
    public void initializeScriptManager(ScriptManager manager) {
    }
}
