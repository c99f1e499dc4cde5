/* Stand-in for the Ignition gateway's RpcDelegate annotations: what a client needs to call an RPC handler's methods. */
package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class RpcDelegate {

    private RpcDelegate() {
    }

    /** The client permission a caller needs. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface RunsOnClient {
        String clientPermissionId();
    }

    /** The mutability the caller's session needs. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface RequiredMutabilityMode {
        MutabilityMode value();
    }
}
