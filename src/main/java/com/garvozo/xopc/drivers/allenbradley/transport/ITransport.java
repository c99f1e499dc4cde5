package com.garvozo.xopc.drivers.allenbradley.transport;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.allenbradley.address.AbstractABAddress;

import java.nio.ByteBuffer;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public interface ITransport {

    int getMaxBlockSize();

    /// Requests:

    ByteBuffer createConnectRequest();

    ByteBuffer createDisconnectRequest();

    ByteBuffer createForwardOpenRequest();

    ByteBuffer createForwardCloseRequest();


    ByteBuffer createGetProgramInstancesRequest(Short fromInstanceID);

    ByteBuffer createGetProgramInstanceAttributes(int instanceID);

    ByteBuffer createGetAddressAttributesRequest(AbstractABAddress parentAddress, AbstractABAddress processor);

    ByteBuffer createGetTemplateAttributesRequest(int templateID);

    ByteBuffer createGetTemplateRequest(int templateID, int offset, int templateSize);

    // Raw browse.
    ByteBuffer createBrowseRequest(AbstractABAddress processor, int readCount);

    // Raw read.
    ByteBuffer createReadRequest(List<? extends ReadItem> items);

    // Raw write.
    ByteBuffer createWriteRequest(List<? extends WriteItem> items);

    ByteBuffer createGetProcessorStatusRequest(int processorId);

    List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean allowSplit);


    /// Optimizers:

    List<List<? extends ReadItem>> optimizeReads(List<? extends ReadItem> items, Object data);

    List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items, Object data);


    /// Reply handling:

    /**
     * @param packet the response packet buffer.
     * @return the responses contained in the packet.
     */
    List<ABResponseData> handleReply(ByteBuffer packet);


    /// Timeouts:

    boolean checkTimeout();

    int getTimeoutCount();

    boolean notifyTimeout(int timeoutCount);

    boolean isConnected();


    /// Transactions:

    // Returns the current transaction.
    int getTransaction();

    // Extracts the transaction from the packet.
    int getTransaction(byte[] packet);

    // Extracts the transaction from the packet.
    int getTransaction(ByteBuffer packet);

    // Updates the transaction from the packet.
    boolean updateTransaction(ByteBuffer packet);

    // Updates the transaction from the packet.
    int updateTransaction(ByteBuffer packet, boolean replyUsesTns);

    void resetTransaction(int transaction);


    /// Data conversion:

    DataValue getDataValue(ByteBuffer dataBuffer, int statusCode, ReadItem item);

    byte[] getDataValue(WriteItem item) throws Exception;
}
