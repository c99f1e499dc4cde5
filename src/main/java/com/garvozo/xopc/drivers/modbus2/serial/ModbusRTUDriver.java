/*
 * Serial Modbus driver on the shared Modbus base: it gives each unit id a new RTU transport, works
 * out frame lengths from incoming bytes, and publishes diagnostics nodes. The constructor creates
 * the serial IO delegate, looks up the adapter registered under the driver's name, and builds a
 * sampled address-space fragment whose startup task adds seven variable nodes. Each node computes
 * its value on read from the driver's state, name or status. shutdown stops that fragment before
 * the base driver. Package-visible methods let same-package code reach the executor, frame sizing
 * and message dispatch.
 */
package com.garvozo.xopc.drivers.modbus2.serial;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SampledAddressSpaceFragment;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverIODelegate;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.drivers.modbus2.AbstractModbusDriver;
import com.garvozo.xopc.drivers.modbus2.ModbusRtuConfig;
import com.garvozo.xopc.drivers.modbus2.factories.ModbusTransportFactory;
import com.garvozo.xopc.drivers.modbus2.protocols.ModbusRTUTransport;
import com.garvozo.xopc.drivers.modbus2.protocols.ModbusTransport;
import com.garvozo.xopc.drivers.modbus2.structs.ExceptionCode;
import com.garvozo.xopc.drivers.modbus2.structs.FunctionCode;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.Nullable;

/**
 * Implements a native Modbus over Serial driver
 */
public class ModbusRTUDriver extends AbstractModbusDriver {

    /**
     * Fragment holding the diagnostics nodes; it is started at the end of the constructor and
     * stopped in shutdown.
     */
    private final SampledAddressSpaceFragment diagnosticsAddressSpace;
    /**
     * Serial delegate built from this driver and its config, handed out by getIODelegate.
     */
    private final SerialIODelegate ioDelegate;

    public ModbusRTUDriver(DriverContext driverContext, ModbusRtuConfig config, @Nullable String addressMap) {
        super(driverContext, config, addressMap);

        ioDelegate = new SerialIODelegate(this, config);

        // The adapter is looked up by getName() in LegacyDriverAdapter.INSTANCES, so one must
        // already be registered under this driver's name; its device context supplies the server
        // and every node id and browse name below.
        var legacyDriverAdapter = (LegacyDriverAdapter<?>) LegacyDriverAdapter.INSTANCES.get(getName());
        var deviceContext = legacyDriverAdapter.getDeviceContext();

        diagnosticsAddressSpace = new SampledAddressSpaceFragment(deviceContext.getServer(), legacyDriverAdapter) {

            // The filter matches a node only when this fragment's node manager contains it, so the
            // fragment claims just the nodes it built.
            private final AddressSpaceFilter filter = SimpleAddressSpaceFilter.create(getNodeManager()::containsNode);

            {
                // Parent for the four nodes that carry an inverse HasComponent reference to it;
                // the three _Meta nodes get no such reference.
                var parentNodeId = deviceContext.nodeId("[Diagnostics]");

                // The nodes are built in a lifecycle startup task rather than directly in this
                // initializer, so they are added when the fragment starts.
                getLifecycleManager().addStartupTask(() -> {
                    UaVariableNode.build(getNodeContext(), b -> {
                        b.setNodeId(deviceContext.nodeId("[Diagnostics]/Connected"));
                        b.setBrowseName(deviceContext.qualifiedName("Connected"));
                        b.setDisplayName(LocalizedText.english("Connected"));
                        b.setDataType(NodeIds.Boolean);

                        // Inverse direction: the parent has this node as a component, which places
                        // it under [Diagnostics] when browsing.
                        b.addReference(new Reference(
                            b.getNodeId(),
                            NodeIds.HasComponent,
                            parentNodeId.expanded(),
                            Reference.Direction.INVERSE
                        ));

                        // The value filter runs on each read, so Connected is true only while the
                        // driver state is Connected at that moment; no value is stored.
                        b.addAttributeFilter(
                            AttributeFilters.getValue(ctx -> new DataValue(
                                new Variant(ModbusRTUDriver.this.getDriverState() == DriverState.Connected)))
                        );

                        return b.buildAndAdd();
                    });

                    UaVariableNode.build(getNodeContext(), b -> {
                        b.setNodeId(deviceContext.nodeId("[Diagnostics]/Name"));
                        b.setBrowseName(deviceContext.qualifiedName("Name"));
                        b.setDisplayName(LocalizedText.english("Name"));
                        b.setDataType(NodeIds.String);

                        b.addReference(new Reference(
                            b.getNodeId(),
                            NodeIds.HasComponent,
                            parentNodeId.expanded(),
                            Reference.Direction.INVERSE
                        ));

                        b.addAttributeFilter(
                            AttributeFilters.getValue(ctx -> new DataValue(
                                new Variant(ModbusRTUDriver.this.getName())))
                        );

                        return b.buildAndAdd();
                    });

                    UaVariableNode.build(getNodeContext(), b -> {
                        b.setNodeId(deviceContext.nodeId("[Diagnostics]/Status"));
                        b.setBrowseName(deviceContext.qualifiedName("Status"));
                        b.setDisplayName(LocalizedText.english("Status"));
                        b.setDataType(NodeIds.String);

                        b.addReference(new Reference(
                            b.getNodeId(),
                            NodeIds.HasComponent,
                            parentNodeId.expanded(),
                            Reference.Direction.INVERSE
                        ));

                        // Status text comes from getDriverStatus at read time.
                        b.addAttributeFilter(
                            AttributeFilters.getValue(ctx -> new DataValue(
                                new Variant(ModbusRTUDriver.this.getDriverStatus())))
                        );

                        return b.buildAndAdd();
                    });

                    UaVariableNode.build(getNodeContext(), b -> {
                        b.setNodeId(deviceContext.nodeId("[Diagnostics]/State"));
                        b.setBrowseName(deviceContext.qualifiedName("State"));
                        b.setDisplayName(LocalizedText.english("State"));
                        b.setDataType(NodeIds.String);

                        b.addReference(new Reference(
                            b.getNodeId(),
                            NodeIds.HasComponent,
                            parentNodeId.expanded(),
                            Reference.Direction.INVERSE
                        ));

                        // State is shown as the DriverState constant's toString, so the text
                        // follows the enum's names.
                        b.addAttributeFilter(
                            AttributeFilters.getValue(
                                ctx -> new DataValue(new Variant(ModbusRTUDriver.this.getDriverState().toString()))
                            )
                        );

                        return b.buildAndAdd();
                    });

                    UaVariableNode.build(getNodeContext(), b -> {
                        // The _Meta nodes repeat the state, name and connected flag under other
                        // names, with no reference to the parent node.
                        b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Connection State"));
                        b.setBrowseName(deviceContext.qualifiedName("Connection State"));
                        b.setDisplayName(LocalizedText.english("Connection State"));
                        b.setDataType(NodeIds.String);

                        b.addAttributeFilter(
                            AttributeFilters.getValue(
                                ctx -> new DataValue(new Variant(ModbusRTUDriver.this.getDriverState().toString()))
                            )
                        );

                        return b.buildAndAdd();
                    });

                    UaVariableNode.build(getNodeContext(), b -> {
                        b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device Name"));
                        b.setBrowseName(deviceContext.qualifiedName("Device Name"));
                        b.setDisplayName(LocalizedText.english("Device Name"));
                        b.setDataType(NodeIds.String);

                        b.addAttributeFilter(
                            AttributeFilters.getValue(ctx -> new DataValue(new Variant(ModbusRTUDriver.this.getName())))
                        );

                        return b.buildAndAdd();
                    });

                    UaVariableNode.build(getNodeContext(), b -> {
                        b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Is Connected"));
                        b.setBrowseName(deviceContext.qualifiedName("Is Connected"));
                        b.setDisplayName(LocalizedText.english("Is Connected"));
                        b.setDataType(NodeIds.Boolean);

                        b.addAttributeFilter(
                            AttributeFilters.getValue(
                                ctx -> new DataValue(new Variant(ModbusRTUDriver.this.getDriverState() == DriverState.Connected))
                            )
                        );

                        return b.buildAndAdd();
                    });
                });
            }

            @Override
            public AddressSpaceFilter getFilter() {
                return filter;
            }
        };

        // Starts the fragment as the last constructor step, once every field is assigned.
        diagnosticsAddressSpace.startup();
    }

    @Override
    public void shutdown() {
        // The fragment, whose node values are read from this driver, is stopped before the base
        // driver shuts down.
        diagnosticsAddressSpace.shutdown();
        super.shutdown();
    }

    @Override
    protected ModbusTransportFactory getTransportFactory() {
        // Each get call makes a new RTU transport bound to the given unit id; nothing is cached.
        return new ModbusTransportFactory() {
            @Override
            public ModbusTransport get(byte unitId) {
                return new ModbusRTUTransport(unitId);
            }
        };
    }

    /**
     * Returns the full RTU frame length in bytes, CRC included, or -1 when it can't be worked out
     * yet. It reads the address, function code and sometimes one more byte with relative gets, so
     * the buffer's position moves by 2 or 3 bytes, even when a function code in the default case
     * leads to -1.
     */
    protected int messageLength(ByteBuffer buffer) {
        // Five bytes is the shortest frame this method sizes: address, function code, exception
        // code and two CRC bytes.
        if (buffer.limit() - buffer.position() < 5) {
            return -1;
        } else {
            int length = 0;

            // The unit address byte is only counted; its value isn't used.
            buffer.get(); // Slave Address
            length += 1;

            byte fcb = buffer.get(); // Function Code Byte
            length += 1;

            // A null from fromByte sends the byte to the exception-response branch below.
            FunctionCode functionCode = FunctionCode.fromByte(fcb);

            if (functionCode != null) {
                switch (functionCode) {
                    case ReadHoldingRegisters:
                    case ReadInputRegisters:
                    case ReadCoils:
                    case ReadDiscreteInputs:
                        // Read replies carry a byte count; masking with 0xff keeps counts from 128
                        // to 255 positive. For example, a count of 4 gives 1 + 1 + 1 + 4 + 2 CRC =
                        // 9 bytes.
                        int byteCount = buffer.get() & 0xff;
                        length += 1;
                        length += byteCount;
                        break;
                    case WriteSingleCoil:
                    case WriteSingleRegister:
                    case WriteMultipleCoils:
                    case WriteMultipleRegisters:
                        // Write replies echo four bytes after the function code: 1 + 1 + 4 + 2 CRC
                        // = 8 bytes.
                        length += 4;
                        break;
                    case MaskWriteRegister:
                        // Mask write replies echo six bytes: 1 + 1 + 6 + 2 CRC = 10 bytes.
                        length += 6;
                        break;
                    default:
                        // Other known function codes have no length rule here, so -1 is returned
                        // after two bytes have been consumed.
                        return -1;
                }
            } else {
                // Exception replies set the high bit of the function code. Asserts only run when
                // enabled, so otherwise any unknown byte is sized as an exception frame: 1 + 1 + 1
                // + 2 CRC = 5 bytes.
                assert (FunctionCode.fromByte(fcb - 0x80) != null);

                byte ecb = buffer.get(); // Exception Code Byte
                length += 1;

                assert (ExceptionCode.fromByte(ecb) != null);
            }

            // Adds the two CRC bytes, which the counts above leave out.
            return length + 2; // + 2 (CRC)
        }
    }

    public DriverIODelegate getIODelegate() {
        return ioDelegate;
    }

    @Override
    protected Object getRequestKey(byte[] message) {
        // Every message maps to the same RTU key; the message bytes are not inspected.
        return ModbusRTUTransport.RTU_REQUEST_KEY;
    }

    /**
     * Package-visible access to the base driver's executor.
     */
    ScheduledExecutorService getExecutor() {
        return executor;
    }

    /**
     * Package-visible entry to messageLength, with the same buffer position effects.
     */
    int messageLengthVisible(ByteBuffer buffer) {
        return messageLength(buffer);
    }

    /**
     * Hands a complete frame to the base driver's messageArrived.
     */
    void messageArrivedVisible(byte[] message) {
        super.messageArrived(message);
    }
}
