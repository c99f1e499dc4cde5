/*
 * Stand-in for the Ignition platform's ProtoRpcSerializer: how RPC calls cross the network. The stand-in clients run
 * in the gateway's process, so calls are handed over as they are.
 */
package com.garvozo.ignition.common.rpc.proto;

public final class ProtoRpcSerializer {

    public static final ProtoRpcSerializer DEFAULT_INSTANCE = new ProtoRpcSerializer();

    private ProtoRpcSerializer() {
    }
}
