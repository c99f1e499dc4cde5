/*
 * Stand-in for the Ignition client's GatewayConnection: the clients' (and designers') way to the gateway. The
 * stand-in clients run in the gateway's process; the gateway registers each module's RPC implementation here.
 */
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GatewayConnection {

    private static final Map<String, GatewayRpcImplementation> IMPLEMENTATIONS = new ConcurrentHashMap<>();

    private GatewayConnection() {
    }

    /**
     * Called by the gateway for each module hook that has an RPC implementation.
     */
    public static void registerRpcImplementation(String moduleId, GatewayRpcImplementation implementation) {
        IMPLEMENTATIONS.put(moduleId, implementation);
    }

    /**
     * @return a proxy of {@code rpcInterface} whose calls go to the handler the gateway registered for the module.
     */
    public static <T> T getRpcInterface(ProtoRpcSerializer serializer, String moduleId, Class<T> rpcInterface) {
        Object proxy = Proxy.newProxyInstance(rpcInterface.getClassLoader(), new Class<?>[]{rpcInterface},
            (p, method, args) -> switch (method.getName()) {
                case "equals" -> method.getDeclaringClass() == Object.class ? p == args[0] : invoke(moduleId, rpcInterface, method, args);
                case "hashCode" -> method.getDeclaringClass() == Object.class ? System.identityHashCode(p) : invoke(moduleId, rpcInterface, method, args);
                case "toString" -> method.getDeclaringClass() == Object.class ? "RPC proxy of " + rpcInterface.getName() : invoke(moduleId, rpcInterface, method, args);
                default -> invoke(moduleId, rpcInterface, method, args);
            });
        return rpcInterface.cast(proxy);
    }

    private static Object invoke(String moduleId, Class<?> rpcInterface, Method method, Object[] args) throws Throwable {
        GatewayRpcImplementation implementation = IMPLEMENTATIONS.get(moduleId);
        Object handler = implementation == null ? null : implementation.getHandler(rpcInterface);
        if (handler == null) {
            throw new IllegalStateException("no RPC handler of " + rpcInterface.getName() + " for module " + moduleId);
        }
        try {
            return method.invoke(handler, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
