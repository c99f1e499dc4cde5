/*
 * A base driver that looks up the legacy adapter registered under the driver's name and builds two
 * diagnostics address spaces over it: one reads live hostname, port, state and status from this
 * driver through anonymous overrides, and the other exposes sampling metrics and a diagnostics
 * bus. Both are started in the constructor and shut down before the superclass in shutdown. It
 * also holds routing settings (channel, slot and a comma-separated path), which parseHostName can
 * split out of a comma-separated hostname and getPath normalizes and caches.
 */
package com.garvozo.xopc.drivers.allenbradley;

import com.garvozo.ignition.common.util.FileNamingHelper;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.LegacyDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverState;

import java.util.Optional;

import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractNodeDriver extends AbstractInitDriver {

    protected volatile int channel = 1;
    /**
     * Null until getPath first builds it; while non-null, getPath returns it without rereading
     * path.
     */
    protected volatile String correctedPath = null;
    protected volatile int slotNumber = 0;
    protected volatile String path = "";
    private final LegacyDiagnosticsAddressSpace legacyDiagnosticsAddressSpace;
    private final SamplingDiagnosticsAddressSpace samplingDiagnosticsAddressSpace;

    protected AbstractNodeDriver(DriverContext driverContext, String hostname, int port, String localAddress, int timeout) {
        super(driverContext, hostname, port, localAddress, timeout);

        // An adapter must already be registered under getName(), since a null result would throw
        // NullPointerException on the getDeviceContext call below.
        final LegacyDriverAdapter<?> deviceImpl = LegacyDriverAdapter.INSTANCES.get(getName());

        legacyDiagnosticsAddressSpace = new LegacyDiagnosticsAddressSpace(
            driverContext.getNodeContext().getServer(), (AddressSpaceComposite) deviceImpl, deviceImpl.getDeviceContext()) {

            @Override
            @NotNull
            protected String getHostname() {
                return hostname;
            }

            @Override
            @NotNull
            protected int getPort() {
                return port;
            }

            @Override
            @NotNull
            protected String getState() {
                // State and status are read from the outer driver on each call, so the diagnostics
                // always reflect the current values.
                return AbstractNodeDriver.this.getDriverState().toString();
            }

            @Override
            @NotNull
            protected String getStatus() {
                return AbstractNodeDriver.this.getDriverStatus();
            }

            @Override
            protected boolean getConnected() {
                return AbstractNodeDriver.this.getDriverState() == DriverState.Connected;
            }

        };
        legacyDiagnosticsAddressSpace.startup();

        samplingDiagnosticsAddressSpace = new SamplingDiagnosticsAddressSpace(
            (OpcUaServer) driverContext.getNodeContext().getServer(),
            (AddressSpaceComposite) deviceImpl,
            (DeviceContext) deviceImpl.getDeviceContext()
        );

        samplingDiagnosticsAddressSpace.startup();
    }

    @Override
    public void shutdown() {
        // Diagnostics spaces are stopped before the superclass shutdown runs.
        legacyDiagnosticsAddressSpace.shutdown();
        samplingDiagnosticsAddressSpace.shutdown();
        super.shutdown();
    }

    public LoggerEx getLogger() {
        return log;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getPath() {
        if (correctedPath == null) {
            StringBuilder sb = new StringBuilder();
            // For example, " 1, O17 ,2" becomes "1,o17,2" and then the nodes "1", "o17" and "2";
            // octal 17 becomes 15, giving "1,15,2". An empty path yields "". A node like "o9"
            // makes parseInt throw NumberFormatException out of this method.
            String[] nodeArray = path.replace(" ", "").toLowerCase().split(",");
            for (String node : nodeArray) {
                String newNode = node;
                // Nodes prefixed with 'o' are octal values; convert them to decimal
                if (newNode.startsWith("o") && newNode.length() > 1) {
                    Integer decValue = Integer.parseInt(node.substring(1), 8);
                    newNode = decValue.toString();
                }
                // Commas are inserted only between nodes, never leading.
                if (!sb.isEmpty()) {
                    sb.append(",");
                }
                sb.append(newNode);
            }
            correctedPath = sb.toString();
        }
        return correctedPath;
    }

    public void setPath(String path) {
        // Null is stored as an empty string so getPath can call replace without a null check.
        this.path = path != null ? path : "";
    }

    protected void parseHostName() {
        String[] parts = getHostname().split(",");

        // Parse errors are swallowed. setHostname runs only after the numbers parse, so the
        // hostname stays unchanged on bad input, although in the three-part case channel may
        // already be updated.
        try {
            if (parts.length == 2) {
                slotNumber = Integer.parseInt(parts[1]);
                setHostname(parts[0]);
            } else if (parts.length == 3) {
                channel = Integer.parseInt(parts[1]);
                slotNumber = Integer.parseInt(parts[2]);
                setHostname(parts[0]);
            } else if (parts.length >= 4) {
                String path = "";
                for (int ndx = 1; ndx < parts.length; ndx++) {
                    if (path.isEmpty()) {
                        path = parts[ndx];
                    } else {
                        path = String.format("%s,%s", path, parts[ndx]);
                    }
                }
                this.path = path;
                setHostname(parts[0]);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Null yields "". Otherwise the name is stripped of illegal characters, with a fallback built
     * from the class's simple name and hostname, and the result serves as the base of the .tags
     * file name.
     */
    protected String validateName(String name) {
        if (name == null)
            return "";

        String sanitizedName = FileNamingHelper.stripIllegalCharacters(
            name, String.format("%s-%s", this.getClass().getSimpleName(), getHostname())
        );

        // A changed name is logged at info level; an unchanged one only at debug.
        if (!name.equals(sanitizedName)) {
            log.infof(
                "Device name '%s' has invalid characters. Creating alternate '%s.tags' file", name, sanitizedName
            );
        } else {
            log.debugf("Device '%s' saved, creating '%s.tags' file", name, sanitizedName);
        }

        return sanitizedName;
    }

    protected Optional<SamplingDiagnosticsBus> getDiagnosticsBus() {
        // Optional.of throws NullPointerException if the address space returns a null bus or
        // metrics.
        return Optional.of(samplingDiagnosticsAddressSpace.getDiagnosticsBus());
    }

    public Optional<SamplingMetrics> getSamplingMetrics() {
        return Optional.of(samplingDiagnosticsAddressSpace.getSamplingMetrics());
    }
}
