package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.util.AddressNotFoundException;

import java.util.List;
import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * A driver serves one device: it browses the device's addresses, builds their nodes, reads and writes them.
 * Subscriptions reach it through the {@link DriverSubscriptionModel} of its {@link DriverContext}.
 */
public interface Driver {

    /**
     * Called once by the host after the driver was constructed; the driver starts its work and connects.
     */
    default void startup() {}

    /**
     * Read the items; each gets its value through {@link ReadItem#setValue}.
     *
     * @param items the items to read.
     */
    void readItems(List<? extends ReadItem> items);

    /**
     * Write the items; each gets its status through {@link WriteItem#setWriteStatus}.
     *
     * @param items the items to write.
     */
    void writeItems(List<? extends WriteItem> items);

    /**
     * Browse the children of an address; the answer goes to {@link BrowseOperation#browseDone}.
     *
     * @param browseOperation the browse operation.
     */
    void browse(BrowseOperation browseOperation);

    /**
     * Build the node for an address in the node manager of the driver's node context.
     *
     * @param address the address of the node.
     * @param nodeId  the {@link NodeId} of the node.
     * @throws AddressNotFoundException if the address is unknown (or cannot be resolved right now).
     */
    void buildNode(String address, NodeId nodeId) throws AddressNotFoundException;

    /**
     * @return a short description of the driver's state, e.g. "Connected".
     */
    String getDriverStatus();

    /**
     * Stop the driver and release everything it holds.
     */
    void shutdown();

    /**
     * @return polling statistics of the driver, if it keeps them.
     */
    default Optional<PollingMetrics> getDriverMetrics() {
        return Optional.empty();
    }

    /**
     * @return sampling statistics of the driver, if it keeps them.
     */
    default Optional<SamplingMetrics> getSamplingMetrics() {
        return Optional.empty();
    }

}
