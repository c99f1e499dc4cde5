package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;

import io.netty.channel.EventLoopGroup;
import io.netty.util.HashedWheelTimer;

import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext;

/**
 * What the host gives a {@link Driver}: its device's name, the gateway, the node context its nodes go into and the
 * model of its subscribed items.
 */
public interface DriverContext {

    /**
     * @return the name of the device the driver serves.
     */
    String getDeviceName();

    /**
     * @return the gateway context.
     */
    GatewayContext getGatewayContext();

    /**
     * @return the node context (server and node manager) the driver builds its nodes in.
     */
    UaNodeContext getNodeContext();

    /**
     * @return the model of the items subscribed on the driver's device.
     */
    DriverSubscriptionModel getSubscriptionModel();

    /**
     * Report the error of the last connect attempt, or {@code null} after a successful connect.
     *
     * @param error the error, or {@code null}.
     */
    void setLastConnectError(Exception error);

    /**
     * @return the context of the device the driver serves.
     */
    DeviceContext getDeviceContext();

    /**
     * @return the event loop the driver's network connections run on.
     */
    EventLoopGroup getEventLoop();

    /**
     * @return the timer the driver's network timeouts run on.
     */
    HashedWheelTimer getWheelTimer();

    /**
     * @return the folder the driver keeps its own files in: the gateway's data folder.
     */
    default java.io.File getHomeFolder() {
        return getGatewayContext().getSystemManager().getDataDir();
    }

}
