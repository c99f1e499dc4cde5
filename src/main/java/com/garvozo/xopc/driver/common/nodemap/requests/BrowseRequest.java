package com.garvozo.xopc.driver.common.nodemap.requests;

import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.browsing.BrowseNode;
import com.garvozo.xopc.driver.api.requests.AbstractBrowseRequest;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.common.nodemap.NodeMapDriver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Browse request answered from the driver's node map instead of a device; the request key is the
 * transaction sequence number.
 */
public class BrowseRequest extends AbstractBrowseRequest<Integer>
{
    //request timeout in milliseconds
    private static final int TIMEOUT = 1000;
    private final NodeMapDriver driver;
    //Sequence number of the outstanding transaction, used as the request key.
    private volatile int sequenceNumber;

    public BrowseRequest(NodeMapDriver driver, BrowseOperation browseOperation)
    {
        super(browseOperation, TIMEOUT);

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
        //lock the node map for reading
        ReadWriteLock lock = driver.getNodeMapLock();
        String startingAddress = browseOperation.getStartingAddress();

        Iterator<BrowseNode> childrenIter = null;

        lock.readLock().lock();
        try {
            // A null or empty starting address browses from the root node.
            if (startingAddress == null || startingAddress.isEmpty()) {
                //start at the top
                childrenIter = driver.getRootNode().getChildren();
            }
            else {
                BrowseNode node = driver.getNodeMap().get(startingAddress);
                // An address not in the map leaves the iterator null, so the browse still reports
                // GOOD, with an empty list.
                if (node != null) {
                    childrenIter = node.getChildren();
                }
            }
        }
        finally {
            lock.readLock().unlock();
        }

        List<String> nodes = new ArrayList<>();

        if (childrenIter != null) {
            while (childrenIter.hasNext()) {
                nodes.add(childrenIter.next().getAddress());

            }
        }

        browseOperation.browseDone(StatusCode.GOOD, nodes, driver.nextGuid());

        //We are done with this request. Return Done so we don't get called again
        return ReceiveAction.Done;
    }

    //Simulate sending a message to a PLC and waiting for a response. Generate a sequence number to keep track of
    //the transaction. When receiveMessage is called, you get the same sequence number back.

    @Override
    public boolean sendMessage()
    {
        // The number is stored before the task is queued, so getKey returns the same value the
        // task passes to messageDone; volatile makes this write visible to the executor thread.
        sequenceNumber = driver.getTransactionSequence().next();
        driver.getScheduledExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                driver.messageDone(sequenceNumber);
            }
        });

        //Request was successfully sent
        return true;
    }
}
