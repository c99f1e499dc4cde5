package com.garvozo.xopc.drivers.siemens.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.driver.util.ByteUtilities;
import com.garvozo.xopc.drivers.siemens.S7ModuleHook;
import com.garvozo.xopc.drivers.siemens.factories.S7WriteRequestFactory;
import com.garvozo.xopc.drivers.siemens.protocols.ApplicationData;
import com.garvozo.xopc.drivers.siemens.protocols.COTPDataLayer;
import com.garvozo.xopc.drivers.siemens.protocols.ProtocolLayer;
import com.garvozo.xopc.drivers.siemens.protocols.ProtocolStack;
import com.garvozo.xopc.drivers.siemens.protocols.RxPacket;
import com.garvozo.xopc.drivers.siemens.protocols.TPKTLayer;
import com.garvozo.xopc.drivers.siemens.protocols.TxPacket;
import com.garvozo.xopc.drivers.siemens.structs.S7WriteRequest;
import com.garvozo.xopc.drivers.siemens.structs.S7WriteResponse;
import com.garvozo.xopc.drivers.siemens.structs.ValueBlock;
import com.garvozo.xopc.drivers.siemens.structs.WriteAddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.WriteResult;
import com.garvozo.xopc.drivers.siemens.structs.readers.S7WriteResponseReader;
import com.garvozo.xopc.drivers.siemens.structs.writers.S7WriteRequestWriter;
import com.garvozo.xopc.drivers.siemens.util.ReadException;
import com.garvozo.xopc.drivers.siemens.util.S7Exception;
import com.garvozo.xopc.drivers.siemens.util.Sequence;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Writes the values of a group of write items in one S7 write job and sets each item's write status from the
 * return code of its address block.
 */
public class WriteRequest implements Request<byte[]> {

	private static final StatusCode LICENSE_EXPIRED = new StatusCode(StatusCodes.Bad_LicenseExpired);
	// as for items a read answers with an error
	private static final StatusCode ITEM_ERROR = new StatusCode(StatusCodes.Bad_ConfigurationError);

	private final LinkedList<ProtocolLayer> layers = new LinkedList<>();
	private final ProtocolStack stack;
	private final S7WriteRequestWriter requestWriter;
	private final S7WriteResponseReader responseReader;
	private volatile short key;
	private final ChannelWriter channelWriter;
	private final Sequence<Short> sequence;
	private final int timeout;
	private final List<WriteAddressBlock> addressBlocks;
	private final List<ValueBlock> valueBlocks;
	private final LoggerEx log;

	public WriteRequest(
			ChannelWriter channelWriter,
			Sequence<Short> sequence,
			int timeout,
			List<WriteAddressBlock> addressBlocks,
			List<ValueBlock> valueBlocks,
			LoggerEx log) {

		layers.add(new COTPDataLayer());
		layers.add(new TPKTLayer());

		this.stack = new ProtocolStack(layers);
		this.requestWriter = new S7WriteRequestWriter();
		this.responseReader = new S7WriteResponseReader();
		this.channelWriter = channelWriter;
		this.sequence = sequence;
		this.timeout = timeout;
		this.addressBlocks = addressBlocks;
		this.valueBlocks = valueBlocks;
		this.log = log;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public boolean sendMessage() {
		TxPacket packet;
		try {
			packet = buildPacket();
		} catch (RuntimeException e) {
			log.error("Error converting values to write.", e);
			setWriteStatus(new StatusCode(StatusCodes.Bad_TypeMismatch));
			return false;
		}

		ByteBuffer packetBuffer = packet.getBuffer();
		packetBuffer.position(packet.length());
		packetBuffer.flip();

		log.tracex(() -> String.format("Sending WriteRequest: %s", ByteUtilities.toString(packetBuffer)));
		log.tracex(addressBlocks::toString);

		channelWriter.writeToChannel(packetBuffer);

		return true;
	}

	private TxPacket buildPacket() {
		key = sequence.next().shortValue();

		final S7WriteRequest request = S7WriteRequestFactory.buildRequest(key, addressBlocks, valueBlocks);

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

	@Override
	public ReceiveAction receiveMessage(byte[] message, Object key) {
		RxPacket packet = stack.receive(message);

		if (!S7ModuleHook.isLicensed()) {
			log.debug("License invalid on WRITE");
			setWriteStatus(LICENSE_EXPIRED);
			return ReceiveAction.Done;
		}

		try {
			S7WriteResponse response = responseReader.read(packet.dataBuffer());

			Iterator<WriteResult> results = response.getData().getWriteResults().iterator();
			for (WriteAddressBlock block : addressBlocks) {
				StatusCode status = ITEM_ERROR;
				if (results.hasNext() && results.next().getErrorCode() == (byte) 0xFF) {
					status = StatusCode.GOOD;
				}
				for (WriteItem item : block.getItems()) {
					item.setWriteStatus(status);
				}
			}
		} catch (ReadException e) {
			log.error("Error reading S7WriteResponse.", e);
			setWriteStatus(StatusCode.BAD);
		} catch (S7Exception e) {
			log.error(String.format("Error reading S7WriteResponse. Error code = %02X.", e.getErrorCode()));
			setWriteStatus(StatusCode.BAD);
		}

		return ReceiveAction.Done;
	}

	@Override
	public void fail(FailureType type, DriverState state, Exception ex) {
		log.warn("Request failed due to " + type);

		setWriteStatus(type.getStatusCode());
	}

	private void setWriteStatus(StatusCode status) {
		for (WriteAddressBlock block : addressBlocks) {
			for (WriteItem item : block.getItems()) {
				item.setWriteStatus(status);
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
		return RequestPriority.HIGH;
	}

	@Override
	public String toString() {
		return String.format("[WriteRequest key=%s timeout=%s]", key, timeout);
	}
}
