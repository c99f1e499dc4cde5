package com.garvozo.ignition.gateway.opcua.drivers.diagnostics;

import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;

import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter;
import org.eclipse.milo.opcua.stack.core.NodeIds;

/**
 * The connection diagnostics of a device whose driver talks to one host: variables {@code Hostname}, {@code Port},
 * {@code State}, {@code Status} and {@code Connected} in the device's {@code [Diagnostics]} folder, whose values are
 * read from the driver through the methods a subclass implements.
 */
public abstract class LegacyDiagnosticsAddressSpace extends SampledAddressSpaceFragment {

    private final AddressSpaceFilter filter;

    private final DeviceContext deviceContext;

    /**
     * @param server        the server.
     * @param composite     the composite of the device.
     * @param deviceContext the context of the device.
     */
    public LegacyDiagnosticsAddressSpace(OpcUaServer server,
                                         AddressSpaceComposite composite,
                                         DeviceContext deviceContext) {
        super(server, composite);

        this.deviceContext = deviceContext;
        this.filter = SimpleAddressSpaceFilter.create(getNodeManager()::containsNode);

        getLifecycleManager().addStartupTask(this::addDiagnosticNodes);
    }

    @Override
    public AddressSpaceFilter getFilter() {
        return filter;
    }

    /**
     * @return the host name or address the driver connects to.
     */
    protected abstract String getHostname();

    /**
     * @return the port the driver connects to.
     */
    protected abstract int getPort();

    /**
     * @return the driver's state.
     */
    protected abstract String getState();

    /**
     * @return the driver's status.
     */
    protected abstract String getStatus();

    /**
     * @return whether the driver is connected.
     */
    protected abstract boolean getConnected();

    private void addDiagnosticNodes() {
        addVariable(deviceContext, DIAGNOSTICS_FOLDER, "Hostname", NodeIds.String, this::getHostname);
        addVariable(deviceContext, DIAGNOSTICS_FOLDER, "Port", NodeIds.Int32, this::getPort);
        addVariable(deviceContext, DIAGNOSTICS_FOLDER, "State", NodeIds.String, this::getState);
        addVariable(deviceContext, DIAGNOSTICS_FOLDER, "Status", NodeIds.String, this::getStatus);
        addVariable(deviceContext, DIAGNOSTICS_FOLDER, "Connected", NodeIds.Boolean, this::getConnected);
    }

}
