/*
 * Builds one TCPConnection for each comma-separated port in the settings and registers each
 * connection's tags, plus a diagnostic tag that is true only while every connection is connected.
 * Connecting follows the gateway's redundancy activity level. Connections are started on an
 * execution-manager task only while this node is Active, and any other level disconnects them. The
 * activity level is read once at construction and then updated by a listener, which calls the
 * transition methods. Shutdown removes that listener before disconnecting everything.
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
import com.garvozo.xopc.driver.api.tags.DynamicDriverTag;
import com.garvozo.xopc.drivers.common.configuration.settings.TCPDriverSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class TCPDriver extends AbstractTagDriver {

    /**
     * Keyed by port number and filled only in the constructor; the status tag, the status string
     * and the transition methods iterate its values.
     */
    private final Map<Integer, TCPConnection> connections = Collections.synchronizedMap(new HashMap<>());

    /**
     * Backs the "Is Connected" diagnostic tag; its refresh recomputes the combined state from all
     * connections.
     */
    private final CachedValue<DataValue> connectionState;

    private volatile RedundancyStateListener redundancyListener;
    /**
     * Last activity level seen; written by the redundancy listener and read when the constructor
     * decides whether to start connecting.
     */
    private volatile ActivityLevel redundancyActivityLevel;

    public TCPDriver(DriverContext driverContext, TCPDriverSettings settings) {
        super(driverContext);

        String loggerName = String.format("drivers.%s[%s]",
            getClass().getSimpleName(),
            driverContext.getDeviceName());

        LoggerEx logger = LoggerEx.newBuilder().build(loggerName);

        // A null ports setting becomes "", which splits into a single empty token; parsing that
        // fails, so a warning is logged and no connections exist.
        String portString = MoreObjects.firstNonNull(settings.getPorts(), "");

        // Tokens are trimmed, so "5000, 5001" yields ports 5000 and 5001; a bad token is logged
        // and skipped while the others are still created.
        for (String portToken : portString.split(",")) {
            try {
                int port = Integer.parseInt(portToken.trim());

                TCPConnection connection = new TCPConnection(port, settings, logger);

                connections.put(port, connection);

                connection.getDriverTags().forEach(TCPDriver.this::addDriverTag);
            } catch (Exception e) {
                logger.warn(String.format("Could not create connection for port token '%s'", portToken), e);
            }
        }

        connectionState = new CachedValue<DataValue>(1L, TimeUnit.SECONDS) {
            @Override
            protected DataValue refresh() {
                // Starts true only if at least one connection exists, so a driver with no valid
                // ports reports false.
                boolean connected = connections.values().size() > 0;

                for (TCPConnection connection : connections.values()) {
                    // AND across connections: with three connections of which two are connected,
                    // the result is false.
                    connected &= connection.isConnected();
                }

                return new DataValue(new Variant(connected));
            }
        };

        addDriverTag(new DynamicDriverTag("[Diagnostics]/Is Connected", BuiltinDataType.Boolean) {
            @Override
            public DataValue getValue() {
                return connectionState.getValue();
            }
        });

        RedundancyManager redundancyManager = driverContext.getGatewayContext().getRedundancyManager();

        // Captured before the listener is added, so the constructor can start connecting if the
        // node is already Active.
        redundancyActivityLevel = redundancyManager.getCurrentState().getActivityLevel();

        redundancyListener = new RedundancyStateListener() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                // The previous level is kept only for the debug message below.
                ActivityLevel prevLevel = redundancyActivityLevel;

                redundancyActivityLevel = newState.getActivityLevel();

                logger.debug(String.format("Redundancy ActivityLevel change: %s -> %s",
                    prevLevel,
                    redundancyActivityLevel));

                // Every level other than Active disconnects all connections; Active schedules a
                // connect.
                if (redundancyActivityLevel != ActivityLevel.Active) {
                    transitionToInactive();
                } else {
                    transitionToActive();
                }
            }

            @Override
            public void redundancyConnStatusChanged(ClusterPeerConnectionStatus newPeerStatus) {
            }
        };

        redundancyManager.addRedundancyStateListener(redundancyListener);

        // Without this, a node that is already Active at construction would stay idle until the
        // listener reported a change.
        if (redundancyActivityLevel == ActivityLevel.Active) {
            transitionToActive();
        }
    }

    private void transitionToActive() {
        // Connecting is handed to the gateway execution manager as a one-time task instead of
        // running on the caller's thread.
        driverContext.getGatewayContext().getExecutionManager().executeOnce(this::connect);
    }

    private void transitionToInactive() {
        // Unlike connecting, disconnecting runs directly on the calling thread.
        connections.values().forEach(TCPConnection::disconnect);
    }

    private void connect() {
        connections.values().forEach(TCPConnection::connect);
    }

    @Override
    public void shutdown() {
        // The null check and reset make a repeated shutdown skip removal, and later state changes
        // no longer reach the transition methods.
        if (redundancyListener != null) {
            driverContext.getGatewayContext().getRedundancyManager().removeRedundancyStateListener(redundancyListener);
            redundancyListener = null;
        }

        connections.values().forEach(TCPConnection::disconnect);

        super.shutdown();
    }

    /**
     * Counts connected entries, for example "2/3 Connected"; with no valid ports it reads "0/0
     * Connected".
     */
    public String getDriverStatus() {
        int connected = 0;

        for (TCPConnection connection : connections.values()) {
            if (connection.isConnected()) {
                connected++;
            }
        }

        return String.format("%d/%d Connected", connected, connections.size());
    }

    @Override
    public Optional<String> getDriverStatusJSUrl() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getDriverStatusJSLibName() {
        return Optional.empty();
    }
}
