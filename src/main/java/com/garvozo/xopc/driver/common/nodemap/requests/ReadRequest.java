package com.garvozo.xopc.driver.common.nodemap.requests;

import com.garvozo.xopc.driver.api.browsing.BrowseNode;
import com.garvozo.xopc.driver.api.browsing.DataVariableNode;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.requests.AbstractReadRequest;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.common.nodemap.NodeMapDriver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Read request served from the node map; each item gets the node's current value or a
 * configuration error.
 */
public class ReadRequest extends AbstractReadRequest<Integer>
{
    /**
     * One shared value for every item whose address is null, unknown or not a data variable.
     */
    private static final DataValue CONFIG_ERROR_VALUE =
        new DataValue(new StatusCode(StatusCodes.Bad_ConfigurationError));
    //request timeout in milliseconds
    private static final int TIMEOUT = 1000;
    private NodeMapDriver driver;
    //Sequence number of the outstanding transaction, used as the request key.
    private volatile int sequenceNumber;

    public ReadRequest(NodeMapDriver driver, List<? extends ReadItem> readItems)
    {
        super(readItems, TIMEOUT);

        this.driver = driver;
    }

    @Override
    public Object getKey()
    {
        return sequenceNumber;
    }

    @Override
    public ReceiveAction receiveMessage(Integer postedMessage, Object key)
    {
        ReadWriteLock lock = driver.getNodeMapLock();
        // One read-lock hold covers the whole batch, so all items see the same node map state.
        lock.readLock().lock();

        try {
            Map<String, BrowseNode> nodes = driver.getNodeMap();

            for (ReadItem item : items) {
                String address = item.getAddress();

                if (address != null) {

                    BrowseNode node = nodes.get(address);

                    // instanceof is false for null, so an address missing from the map also gets
                    // the configuration error.
                    if (node instanceof DataVariableNode) {
                        DataVariableNode vNode = (DataVariableNode) node;

                        DataValue value = vNode.getValue();
                        item.setValue(value);
                    }
                    else {
                        item.setValue(CONFIG_ERROR_VALUE);
                    }
                }
                else {
                    item.setValue(CONFIG_ERROR_VALUE);
                }
            }
        }
        finally {
            lock.readLock().unlock();
        }

        //We are done with this request. Return Done so we don't get called again
        return ReceiveAction.Done;
    }

    //Simulate sending a message to a PLC and waiting for a response. Generate a sequence number to keep track of
    //the transaction. When receiveMessage is called, you get the same sequence number back, and you can call
    //item.setXXX to set the value.

    @Override
    public boolean sendMessage()
    {
        // Assigned before the task is queued, so the completion carries the same number getKey
        // returns.
        sequenceNumber = driver.getTransactionSequence().next();
        driver.getScheduledExecutor().execute(() -> driver.messageDone(sequenceNumber));

        //Request was successfully sent
        return true;
    }
}
