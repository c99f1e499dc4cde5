package com.garvozo.xopc.driver.common.nodemap.requests;

import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.AbstractWriteRequest;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.common.nodemap.NodeMapDriver;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Write request against a node map that accepts no writes: every item is answered Bad_NotWritable
 * and the map is never touched.
 */
public class WriteRequest extends AbstractWriteRequest<Integer>
{
    private static final int TIMEOUT = 1000;
    private NodeMapDriver driver;
    /**
     * Volatile because the executor thread reads the value that sendMessage set on the caller's
     * thread.
     */
    protected volatile int sequenceNumber;

    public WriteRequest(NodeMapDriver driver, List<? extends WriteItem> items)
    {
        super(items, TIMEOUT);

        this.driver = driver;
    }

    /**
     * Returns something that can be used to correlate messages sent by the driver with messages received, which is to
     * say the PLC request with the PLC response.
     *
     * This must return something that properly implements equals and hashCode.
     *
     * @return something that can uniquely identify this Request.
     */
    @Override
    public Object getKey()
    {
        return sequenceNumber;
    }

    @Override
    public ReceiveAction receiveMessage(Integer postedMessage, Object key)
    {
        // Each item gets its own status; an empty item list completes with nothing set.
        for (WriteItem item : items) {
            //If this were a real driver, a call to the PLC would have been made and the results gleaned.
            item.setWriteStatus(new StatusCode(StatusCodes.Bad_NotWritable));
        }

        return ReceiveAction.Done;
    }

    //Simulate sending a message to a PLC and waiting for a response. Generate a sequence number to keep track of
    //the transaction. When receiveMessage is called, you get the same sequence number back, and you can call
    //item.setWriteStatus to set the value.

    @Override
    public boolean sendMessage()
    {
        // Set before queuing, so messageDone receives the key this request reports.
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
