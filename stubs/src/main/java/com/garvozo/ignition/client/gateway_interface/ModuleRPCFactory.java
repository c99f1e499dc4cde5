/* Stand-in for the Ignition client's ModuleRPCFactory: the older way to get a proxy of a module's RPC interface. */
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

public final class ModuleRPCFactory {

    private ModuleRPCFactory() {
    }

    public static <T> T create(String moduleId, Class<T> rpcInterface) {
        return GatewayConnection.getRpcInterface(ProtoRpcSerializer.DEFAULT_INSTANCE, moduleId, rpcInterface);
    }
}
