/*
 * Reads a list of S7 address blocks in one request and hands the results to a ReadResponseHandler.
 * On error, it instead writes a status value into every item. The framed packet is built on the
 * first send and reused; later sends only write a new key into it. Replies and failures also drive
 * the CommunicationCallback. Any reply marks success, and a failure marks a timeout only when its
 * type is TIMEOUT.
 */
package com.garvozo.xopc.drivers.siemens.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.driver.util.ByteUtilities;
import com.garvozo.xopc.drivers.siemens.S7ModuleHook;
import com.garvozo.xopc.drivers.siemens.factories.S7ReadRequestFactory;
import com.garvozo.xopc.drivers.siemens.protocols.ApplicationData;
import com.garvozo.xopc.drivers.siemens.protocols.COTPDataLayer;
import com.garvozo.xopc.drivers.siemens.protocols.ProtocolLayer;
import com.garvozo.xopc.drivers.siemens.protocols.ProtocolStack;
import com.garvozo.xopc.drivers.siemens.protocols.RxPacket;
import com.garvozo.xopc.drivers.siemens.protocols.TPKTLayer;
import com.garvozo.xopc.drivers.siemens.protocols.TxPacket;
import com.garvozo.xopc.drivers.siemens.structs.ReadAddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.S7ReadRequest;
import com.garvozo.xopc.drivers.siemens.structs.S7ReadResponse;
import com.garvozo.xopc.drivers.siemens.structs.readers.S7ReadResponseReader;
import com.garvozo.xopc.drivers.siemens.structs.writers.S7ReadRequestWriter;
import com.garvozo.xopc.drivers.siemens.util.CommunicationCallback;
import com.garvozo.xopc.drivers.siemens.util.ReadException;
import com.garvozo.xopc.drivers.siemens.util.S7Exception;
import com.garvozo.xopc.drivers.siemens.util.Sequence;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ReadRequest implements Request<byte[]> {

	private final LinkedList<ProtocolLayer> layers = new LinkedList<>();
	private final ProtocolStack stack;
	private final S7ReadRequestWriter requestWriter;
	private final S7ReadResponseReader responseReader;
	/**
	 * volatile so a key set during a send on one thread is visible to getKey on another.
	 */
	private volatile short key;
	/**
	 * Null until the first send; afterwards every later send reuses it.
	 */
	private TxPacket packet;
	private final ChannelWriter channelWriter;
	private final CommunicationCallback communicationCallback;
	private final Sequence<Short> sequence;
	private final int timeout;
	private final List<ReadAddressBlock> addressBlocks;
	private final ReadResponseHandler responseHandler;
	private final LoggerEx log;

	// Offset of the sequence number from the start of the data buffer
	private static final int sequenceOffset = 4;

	public ReadRequest(
			ChannelWriter channelWriter,
			CommunicationCallback communicationCallback,
			Sequence<Short> sequence,
			int timeout,
			List<ReadAddressBlock> addrBlocks,
			ReadResponseHandler responseHandler,
			LoggerEx log) {

		layers.add(new COTPDataLayer());
		layers.add(new TPKTLayer());

		this.stack = new ProtocolStack(layers);
		requestWriter = new S7ReadRequestWriter();
		responseReader = new S7ReadResponseReader();
		this.channelWriter = channelWriter;
		this.communicationCallback = communicationCallback;
		this.sequence = sequence;
		this.timeout = timeout;
		this.addressBlocks = addrBlocks;
		this.responseHandler = responseHandler;
		this.log = log;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public ReceiveAction receiveMessage(byte[] message, Object key) {
		log.tracex(() -> String.format("Received message: %s", ByteUtilities.toString(message)));

		// Any reply counts as communication success, even one that later fails to parse, and this
		// happens before the license check.
		communicationCallback.notifyCommunicationSuccess();

		RxPacket packet = stack.receive(message);

		// Without a valid license the reply is not parsed, and every item gets the fixed status
		// code below instead of data.
		if (!S7ModuleHook.isLicensed()) {
			log.debug("License invalid on READ");
			setItemValues(new DataValue(new StatusCode(2165178368L)));
		} else {
			try {
				S7ReadResponse response = responseReader.read(packet.dataBuffer());

				// Results go to the handler as a whole; items are written in this method only on
				// the error paths.
				responseHandler.handleResults(response.getData().getReadResults());
			} catch (ReadException e) {
				log.error("Error reading S7ReadResponse.", e);
				setItemValues(new DataValue(StatusCode.BAD));
			} catch (S7Exception e) {
				log.error(String.format("Error reading S7ReadResponse. Error code = %02X.", e.getErrorCode()));
				setItemValues(new DataValue(StatusCode.BAD));
			}
		}

		return ReceiveAction.Done;
	}

	@Override
	public boolean sendMessage() {
		preparePacket();
		return sendPacket();
	}

	private void preparePacket() {
		// The first send builds the full packet; later sends only patch a new key into the
		// existing bytes.
		if (packet == null) {
			buildPacket();
		} else {
			updateSequence();
		}
	}

	private void buildPacket() {
		key = sequence.next().shortValue();

		final S7ReadRequest request = S7ReadRequestFactory.buildRequest(key, addressBlocks);

		packet = stack.transmit(new ApplicationData() {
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

	/**
	 * Draws the next key and writes it as a short four bytes past the position dataBuffer returns.
	 * For example, if that position is 7, the key lands in bytes 11 and 12 and nothing else is
	 * rewritten.
	 */
	private void updateSequence() {
		if (packet != null) {
			key = sequence.next().shortValue();

			ByteBuffer buffer = packet.dataBuffer();

			int position = buffer.position();
			buffer.position(position + sequenceOffset);
			buffer.putShort(key);
		}
	}

	private boolean sendPacket() {
		// Same framing as the other requests: position at the packet length, then flip so the
		// limit is that length and the position 0.
		ByteBuffer packetBuffer = packet.getBuffer();
		packetBuffer.position(packet.length());
		packetBuffer.flip();

		// Given as lambdas, so the dump and the block-list text are built only if the logger
		// invokes them.
		log.tracex(() -> String.format("Sending ReadRequest: %s", ByteUtilities.toString(packetBuffer)));
		log.tracex(addressBlocks::toString);

		channelWriter.writeToChannel(packetBuffer);

		return true;
	}

	@Override
	public void fail(FailureType type, DriverState state, Exception ex) {
		log.warn("Request failed due to " + type);

		// Only timeouts are reported to the callback, but every failure type still sets the item
		// values from its own status code.
		if (type == FailureType.TIMEOUT) {
			communicationCallback.notifyCommunicationTimeout();
		}

		DataValue value = new DataValue(type.getStatusCode());

		setItemValues(value);
	}

	/**
	 * Writes the same value into every non-null item of every block; null entries in a block's
	 * item list are skipped.
	 */
	private void setItemValues(DataValue value) {
		for (ReadAddressBlock block : addressBlocks) {
			List<ReadItem> items = block.getItems();

			for (ReadItem item : items) {
				if (item != null) {
					item.setValue(value);
				}
			}
		}
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public boolean isRetryAllowed() {
		return false;
	}

	@Override
	public RequestPriority getPriority() {
		// LOW priority, below the CRITICAL connect and PDU negotiation requests.
		return RequestPriority.LOW;
	}
}
