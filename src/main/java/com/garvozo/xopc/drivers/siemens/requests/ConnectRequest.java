/*
 * Sends a COTP connect request, wrapped only in a TPKT layer, as a critical request that may not
 * be retried. Each sendMessage draws a fresh key from the injected sequence and builds the request
 * from that key and the rack/slot byte. The stack then frames it, and the framed bytes go out
 * through the ChannelWriter. A reply ends the request without being parsed. A failure is logged
 * and reported to the ConnectDoneNotifier as unsuccessful.
 */
package com.garvozo.xopc.drivers.siemens.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.drivers.siemens.protocols.ApplicationData;
import com.garvozo.xopc.drivers.siemens.protocols.ProtocolLayer;
import com.garvozo.xopc.drivers.siemens.protocols.ProtocolStack;
import com.garvozo.xopc.drivers.siemens.protocols.TPKTLayer;
import com.garvozo.xopc.drivers.siemens.protocols.TxPacket;
import com.garvozo.xopc.drivers.siemens.structs.COTPConnectRequest;
import com.garvozo.xopc.drivers.siemens.structs.writers.COTPConnectRequestWriter;
import com.garvozo.xopc.drivers.siemens.util.Sequence;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class ConnectRequest implements Request<byte[]> {

    /**
     * Only a TPKT layer is stacked here, whereas the read and negotiation requests also add a
     * COTPDataLayer.
     */
    private final LinkedList<ProtocolLayer> layers = new LinkedList<>();
    private final ProtocolStack stack;
    private final COTPConnectRequestWriter requestWriter;
    /**
     * Reassigned on every send, so getKey and toString report the key of the latest packet; it is
     * 0 before the first send.
     */
    private short key;
    private final ChannelWriter channelWriter;
    private final ConnectDoneNotifier connectDoneNotifier;
    private final Sequence<Short> sequence;
    private final byte rackAndSlot;
    private final int timeout;
    private final LoggerEx log;

    public ConnectRequest(
            ChannelWriter channelWriter,
            ConnectDoneNotifier connectDoneNotifier,
            byte rackAndSlot,
            Sequence<Short> sequence,
            int timeout,
            LoggerEx log) {

        layers.add(new TPKTLayer());

        this.stack = new ProtocolStack(layers);
        this.requestWriter = new COTPConnectRequestWriter();
        this.channelWriter = channelWriter;
        this.connectDoneNotifier = connectDoneNotifier;
        this.rackAndSlot = rackAndSlot;
        this.sequence = sequence;
        this.timeout = timeout;
        this.log = log;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public boolean sendMessage() {
        TxPacket packet = buildPacket();
        return sendPacket(packet);
    }

    private TxPacket buildPacket() {
        key = sequence.next().shortValue();

        final COTPConnectRequest request =
                new COTPConnectRequest(key, rackAndSlot);

        // Adapts the request and its writer to ApplicationData so the stack can size and fill the
        // packet.
        return stack.transmit(new ApplicationData() {
            @Override
            public void write(ByteBuffer buffer) {
                requestWriter.write(request, buffer);
            }

            @Override
            public int length() {
                return request.length();
            }
        });
    }

    private boolean sendPacket(TxPacket packet) {
        ByteBuffer packetBuffer = packet.getBuffer();
        // Moves position to the packet length, then flip sets the limit there and the position to
        // 0, so exactly the packet bytes are written. A 22-byte packet ends up with position 0 and
        // limit 22.
        packetBuffer.position(packet.length());
        packetBuffer.flip();

        // Checked first so the hex dump string is only built when trace logging is on.
        if (log.isTraceEnabled()) {
            log.trace(
                    String.format(
                            "Sending ConnectRequest: %s",
                            ByteBufUtil.hexDump(Unpooled.wrappedBuffer(packetBuffer))));
        }

        channelWriter.writeToChannel(packetBuffer);

        // Returns true as soon as the buffer has been handed to the writer.
        return true;
    }

    @Override
    public ReceiveAction receiveMessage(byte[] message, Object key) {
        // Any reply completes the request; its bytes are not inspected and the notifier is not
        // called here.
        return ReceiveAction.Done;
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        log.warn(String.format("ConnectRequest failed.  FailureType: %s", type), ex);

        connectDoneNotifier.notifyConnectDone(this, false);
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public boolean isRetryAllowed() {
        // No retry and critical priority, the same as the PDU negotiation request.
        return false;
    }

    @Override
    public RequestPriority getPriority() {
        return RequestPriority.CRITICAL;
    }

    @Override
    public String toString() {
        return String.format("[ConnectRequest key=%s timeout=%s]", key, timeout);
    }
}
