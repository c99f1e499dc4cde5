/*
 * Exposes one TCP connection per configured port as a tag driver, registering each connection's
 * tags plus a diagnostic Is Connected tag. Connections are opened only while the gateway's
 * redundancy activity level is Active: the constructor connects at once if already Active, and a
 * redundancy listener connects on becoming Active and disconnects on any other level. Shutdown
 * removes that listener before disconnecting all connections. Connection health is reported both
 * as a cached boolean tag and as a count string.
 */
package com.garvozo.xopc.drivers.tcp;

import com.google.common.base.MoreObjects;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.xopc.driver.api.AbstractTagDriver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.drivers.common.configuration.settings.TCPDriverSettings;
import com.garvozo.xopc.driver.api.tags.DynamicDriverTag;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class TCPDriver extends AbstractTagDriver {

    /**
     * Keyed by port; a repeated port replaces the earlier connection, whose tags were already
     * registered.
     */
    private final Map<Integer, TCPConnection> connections = Collections.synchronizedMap(new HashMap<>());

    /**
     * Recomputed at most about once per second when the diagnostic tag is read, so the tag can lag
     * the real state by up to that long.
     */
    private final CachedValue<DataValue> connectionState;

    private volatile RedundancyStateListener redundancyListener;
    /**
     * Written by the constructor and the listener; the listener reads it first so it can log the
     * previous level.
     */
    private volatile ActivityLevel redundancyActivityLevel;

    /**
     * Regroups the flat settings into connectivity, message and write parts and delegates to the
     * config constructor.
     */
    public TCPDriver(DriverContext driverContext, TCPDriverSettings settings) {
        this(driverContext, new TcpDeviceConfig(
            new TcpDeviceConfig.Connectivity(settings.getPorts(), settings.getAddress(), settings.getLocalAddress(),
                settings.getConnectTimeout(), settings.getInactivityTimeout()),
            new TcpDeviceConfig.Message(settings.getMessageDelimiterType(), settings.getMessageDelimiter(),
                settings.getFieldCount(), settings.getFieldDelimiter()),
            new TcpDeviceConfig.Write(settings.isWriteBackEnabled(), settings.getWriteBackDelimiter(),
                settings.getWriteTimeout())));
    }

    public TCPDriver(DriverContext driverContext, TcpDeviceConfig config) {
        super(driverContext);

        var loggerName = String.format("drivers.%s[%s]", getClass().getSimpleName(), driverContext.getDeviceName());
        var logger = LoggerEx.newBuilder().build(loggerName);

        // Ports arrive as a comma-separated list, so "502, 503" yields two connections; a null
        // list becomes one empty entry that fails to parse and is only logged.
        for (var s : MoreObjects.firstNonNull(config.connectivity().ports(), "").split(",")) {
            try {
                int port = Integer.parseInt(s.trim());

                var tcpConnection = new TCPConnection(port, config, logger);
                connections.put(port, tcpConnection);

                tcpConnection.getDriverTags().forEach(this::addDriverTag);
            } catch (Exception e) {
                logger.warn(String.format("Failed to create connection for port entry '%s'", s), e);
            }
        }

        connectionState = new CachedValue<>(1, TimeUnit.SECONDS) {
            @Override
            protected DataValue refresh() {
                // Starts false when there are no connections; otherwise every connection must be
                // connected. Unlike isConnected(), an empty map yields false here.
                var connected = !connections.values().isEmpty();
                for (var connection : connections.values()) {
                    connected &= connection.isConnected();
                }

                return new DataValue(new Variant(connected));
            }
        };

        addDriverTag(new DynamicDriverTag("[Diagnostics]/Is Connected", OpcUaDataType.Boolean) {
            @Override
            public DataValue getValue() {
                return connectionState.getValue();
            }
        });

        RedundancyManager redundancyManager = driverContext.getGatewayContext().getRedundancyManager();

        // Captured before the listener exists so the check below can decide whether to connect
        // immediately.
        redundancyActivityLevel = redundancyManager.getCurrentState().getActivityLevel();
        redundancyListener = new RedundancyStateListener() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                var prevLevel = redundancyActivityLevel;
                redundancyActivityLevel = newState.getActivityLevel();

                logger.debug(
                    String.format(
                        "Redundancy ActivityLevel change: %s -> %s",
                        prevLevel,
                        redundancyActivityLevel
                    )
                );

                // Only Active connects; every other level disconnects all ports.
                if (redundancyActivityLevel != ActivityLevel.Active) {
                    transitionToInactive();
                } else {
                    transitionToActive();
                }
            }

            @Override
            public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
            }
        };

        redundancyManager.addRedundancyStateListener(redundancyListener);

        // The listener reacts only to later changes, so a gateway that is already Active must
        // connect here.
        if (redundancyActivityLevel == ActivityLevel.Active) {
            transitionToActive();
        }
    }

    private void transitionToActive() {
        // Handed to the gateway execution manager to run once rather than run inline by the
        // constructor or listener.
        driverContext.getGatewayContext().getExecutionManager().executeOnce(this::connect);
    }

    private void transitionToInactive() {
        // Runs inline on the caller, unlike connecting.
        connections.values().forEach(TCPConnection::disconnect);
    }

    private void connect() {
        connections.values().forEach(TCPConnection::connect);
    }

    @Override
    public void shutdown() {
        // The null check and reset make a repeated shutdown skip listener removal.
        if (redundancyListener != null) {
            driverContext.getGatewayContext()
                .getRedundancyManager()
                .removeRedundancyStateListener(redundancyListener);
            redundancyListener = null;
        }

        // Removing the listener first keeps a later Active change from reconnecting after this
        // disconnect.
        connections.values().forEach(TCPConnection::disconnect);

        super.shutdown();
    }

    @Override
    public String getDriverStatus() {
        int connected = 0;
        for (var connection : connections.values()) {
            if (connection.isConnected()) {
                connected++;
            }
        }

        // For example, two of three ports up gives "2/3 Connected".
        return String.format("%d/%d Connected", connected, connections.size());
    }

    /**
     * Evaluated live on each call rather than cached; with no connections allMatch returns true.
     */
    public boolean isConnected() {
        return connections.values().stream().allMatch(TCPConnection::isConnected);
    }

}
