/* Stand-in for the Ignition gateway's GatewayRpcImplementation: a module's handlers of client RPC calls. */
package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.util.List;

public final class GatewayRpcImplementation {

    private final List<Object> handlers;

    private GatewayRpcImplementation(List<Object> handlers) {
        this.handlers = handlers;
    }

    public static GatewayRpcImplementation of(ProtoRpcSerializer serializer, Object... handlers) {
        return new GatewayRpcImplementation(List.of(handlers));
    }

    /**
     * @return the handler that implements the RPC interface, or {@code null} if none does.
     */
    public Object getHandler(Class<?> rpcInterface) {
        return handlers.stream().filter(rpcInterface::isInstance).findFirst().orElse(null);
    }
}
