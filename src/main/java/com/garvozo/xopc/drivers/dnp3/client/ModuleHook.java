/*
 * Registers a system.dnp3 scripting module in the client, whose calls go through a
 * Dnp3MasterOperator obtained from the gateway connection.
 */
package com.garvozo.xopc.drivers.dnp3.client;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.vision.api.client.AbstractClientModuleHook;
import com.garvozo.xopc.drivers.dnp3.common.scripting.Dnp3MasterOperator;
import com.garvozo.xopc.drivers.dnp3.common.scripting.LegacyDnp3CommonScriptModule;

public class ModuleHook extends AbstractClientModuleHook {

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // The superclass setup runs first, before this hook adds its own module.
        super.initializeScriptManager(manager);

        // The operator comes from the gateway connection, keyed by this module id string and using
        // the default ProtoRpcSerializer instance for its calls.
        Dnp3MasterOperator rpc = GatewayConnection.getRpcInterface(
                ProtoRpcSerializer.DEFAULT_INSTANCE,
                "com.garvozo.opcua.drivers.dnp3",
                Dnp3MasterOperator.class
        );

        // The properties-file doc provider supplies the script hints for functions registered
        // under this name.
        manager.addScriptModule(
                "system.dnp3",
                new LegacyDnp3CommonScriptModule(rpc),
                new PropertiesFileDocProvider()
        );
    }
}
