/*
 * Client-side module hook that adds a DNP3 scripting module to the client's script manager when
 * scripting is initialized.
 */
package com.garvozo.xopc.drivers.dnp3.client;

import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.vision.api.client.AbstractClientModuleHook;
import com.garvozo.xopc.drivers.dnp3.client.scripting.ClientScriptModule;

public class ModuleHook extends AbstractClientModuleHook {

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);

        // Runs after the base setup, exposing the module under the system.dnp3 path with its docs
        // supplied by a properties-file doc provider.
        manager.addScriptModule("system.dnp3", new ClientScriptModule(), new PropertiesFileDocProvider());
    }
}
