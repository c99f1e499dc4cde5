/*
 * Sends the S7 PDU-size negotiation over COTP data and TPKT layers and applies the size the PLC
 * answers with. The proposed size is read from the MutableContainer passed in at build time. The
 * reply's size is written back into that same container, so the caller's holder ends up with the
 * negotiated value. Success and read failures are both reported through the ConnectDoneNotifier.
 * As with ConnectRequest, each send uses a fresh key and no retry is allowed.
 */
package com.garvozo.xopc.drivers.siemens.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.driver.util.ByteUtilities;
import com.garvozo.xopc.drivers.siemens.factories.S7NegotiatePDURequestFactory;
import com.garvozo.xopc.drivers.siemens.protocols.ApplicationData;
import com.garvozo.xopc.drivers.siemens.protocols.COTPDataLayer;
import com.garvozo.xopc.drivers.siemens.protocols.ProtocolLayer;
import com.garvozo.xopc.drivers.siemens.protocols.ProtocolStack;
import com.garvozo.xopc.drivers.siemens.protocols.RxPacket;
import com.garvozo.xopc.drivers.siemens.protocols.TPKTLayer;
import com.garvozo.xopc.drivers.siemens.protocols.TxPacket;
import com.garvozo.xopc.drivers.siemens.structs.S7NegotiatePDURequest;
import com.garvozo.xopc.drivers.siemens.structs.S7NegotiatePDUResponse;
import com.garvozo.xopc.drivers.siemens.structs.readers.S7NegotiatePDUResponseReader;
import com.garvozo.xopc.drivers.siemens.structs.writers.S7NegotiatePDURequestWriter;
import com.garvozo.xopc.drivers.siemens.util.MutableContainer;
import com.garvozo.xopc.drivers.siemens.util.ReadException;
import com.garvozo.xopc.drivers.siemens.util.S7Exception;
import com.garvozo.xopc.drivers.siemens.util.Sequence;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class NegotiatePDURequest implements Request<byte[]> {

    private final LinkedList<ProtocolLayer> layers = new LinkedList<>();
    private final ProtocolStack stack;
    private final S7NegotiatePDURequestWriter requestWriter;
    private final S7NegotiatePDUResponseReader responseReader;
    private short key;
    private final ChannelWriter channelWriter;
    private final ConnectDoneNotifier connectDoneNotifier;
    private final Sequence<Short> sequence;
    private final int timeout;
    /**
     * Holds the proposed size before sending and the agreed size after a readable reply; it stays
     * unchanged if the reply cannot be read.
     */
    private final MutableContainer<Short> pduSize;
    private final LoggerEx log;

    public NegotiatePDURequest(
            ChannelWriter channelWriter,
            ConnectDoneNotifier connectDoneNotifier,
            MutableContainer<Short> pduSize,
            Sequence<Short> negotiatePduSequence,
            int timeout,
            LoggerEx log) {

        // The COTP data layer is listed before TPKT, and the stack receives the layers in that
        // order.
        layers.add(new COTPDataLayer());
        layers.add(new TPKTLayer());

        this.stack = new ProtocolStack(layers);
        this.requestWriter = new S7NegotiatePDURequestWriter();
        this.responseReader = new S7NegotiatePDUResponseReader();
        this.channelWriter = channelWriter;
        this.connectDoneNotifier = connectDoneNotifier;
        this.pduSize = pduSize;
        this.sequence = negotiatePduSequence;
        this.timeout = timeout;
        this.log = log;
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        log.warn(String.format("NegotiatePDURequest failed. FailureType: %s", type), ex);

        connectDoneNotifier.notifyConnectDone(this, false);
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
        // Each send takes a new key from the negotiation sequence passed in.
        key = sequence.next().shortValue();

        final S7NegotiatePDURequest request =
                S7NegotiatePDURequestFactory.buildRequest(key, pduSize.get());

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
        // Limit becomes the packet length and position 0, so only the framed bytes are written.
        packetBuffer.position(packet.length());
        packetBuffer.flip();

        if (log.isTraceEnabled()) {
            log.trace(String.format(
                    "Sending NegotiatePDURequest: %s",
                    ByteUtilities.toString(packetBuffer)
            ));
        }

        channelWriter.writeToChannel(packetBuffer);

        return true;
    }

    @Override
    public ReceiveAction receiveMessage(byte[] message, Object key) {
        // Runs outside the try block, so only ReadException and S7Exception from parsing the
        // response become a failed notification.
        RxPacket packet = stack.receive(message);

        try {
            // dataBuffer restricts the view to the window left between the marked headers and
            // footers.
            S7NegotiatePDUResponse response = responseReader.read(packet.dataBuffer());

            short actualPduSize = response.getParameters().getPduSize();

            // Logs only when the PLC changed the proposal. Proposing 480 and receiving 240 logs
            // "Using PDU size 240."; receiving 480 logs nothing.
            if (actualPduSize != pduSize.get()) {
                log.info(String.format("Using PDU size %s.", actualPduSize));
            }

            // Written even when the value is unchanged, and success is reported only after the
            // container holds the agreed size.
            pduSize.set(actualPduSize);

            connectDoneNotifier.notifyConnectDone(this, true);
        } catch (ReadException e) {
            log.error("Error reading S7NegotiatePDUSizeResponse.", e);

            connectDoneNotifier.notifyConnectDone(this, false);
        } catch (S7Exception e) {
            // The code is printed as at least two hex digits, so 5 prints as 05; the exception
            // itself is not passed to the logger.
            log.error(String.format("Error reading S7NegotiatePDUSizeResponse. Error code = %02X.", e.getErrorCode()));

            connectDoneNotifier.notifyConnectDone(this, false);
        }

        // Every handled outcome ends the request, whether it succeeded or not.
        return ReceiveAction.Done;
    }

    @Override
    public boolean isRetryAllowed() {
        // No retry and critical priority, matching ConnectRequest.
        return false;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }


    @Override
    public RequestPriority getPriority() {
        return RequestPriority.CRITICAL;
    }

    @Override
    public String toString() {
        return String.format("[NegotiatePDURequest key=%s timeout=%s]", key, timeout);
    }
}
