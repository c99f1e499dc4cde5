/*
 * Designer-side hook that exposes DNP3 master operations to scripts. When the script manager
 * starts, it gets a gateway RPC proxy, wraps it in a script module registered under system.dnp3,
 * and adds the dnp3 resource bundle. It also supplies a permission-key map.
 */
package com.garvozo.xopc.drivers.dnp3.designer;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.xopc.drivers.dnp3.common.scripting.Dnp3MasterOperator;
import com.garvozo.xopc.drivers.dnp3.common.scripting.LegacyDnp3CommonScriptModule;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.NonNull;

public class ModuleHook extends AbstractDesignerModuleHook {

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);

        // Calls made on this proxy are carried to the gateway over RPC, serialized with the
        // default proto serializer.
        Dnp3MasterOperator rpc = GatewayConnection.getRpcInterface(
            ProtoRpcSerializer.DEFAULT_INSTANCE,
            "com.garvozo.opcua.drivers.dnp3",
            Dnp3MasterOperator.class);
        manager.addScriptModule("system.dnp3", new LegacyDnp3CommonScriptModule(rpc), new PropertiesFileDocProvider());
        BundleUtil.get().addBundle("dnp3", ModuleHook.class.getClassLoader(), "dnp3");
    }

    public @NonNull Map<String, String> createPermissionKeys() {
        // Holds one entry, mapping the key dnp3 to its bundle-qualified permission key.
        Map<String, String> bundleMap = new HashMap<>();
        bundleMap.put("dnp3", "dnp3.ClientPermissions.dnp3");
        return bundleMap;
    }

}
