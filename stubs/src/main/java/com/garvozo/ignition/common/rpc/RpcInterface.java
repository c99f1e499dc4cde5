/* Stand-in for the Ignition platform's RpcInterface annotation: marks an interface the clients call on the gateway. */
package com.garvozo.ignition.common.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RpcInterface {

    String packageId();
}
