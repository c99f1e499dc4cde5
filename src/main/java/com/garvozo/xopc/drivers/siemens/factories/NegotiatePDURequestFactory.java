/*
 * Creates NegotiatePDURequest objects that share the channel writer, done-notifier, sequence and
 * timeout set at construction. Each call to get creates a new sub-logger named after
 * NegotiatePDURequest.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.siemens.requests.ChannelWriter;
import com.garvozo.xopc.drivers.siemens.requests.ConnectDoneNotifier;
import com.garvozo.xopc.drivers.siemens.requests.NegotiatePDURequest;
import com.garvozo.xopc.drivers.siemens.util.MutableContainer;
import com.garvozo.xopc.drivers.siemens.util.Sequence;

public class NegotiatePDURequestFactory {

    private final ChannelWriter channelWriter;
    private final ConnectDoneNotifier connectDoneNotifier;
    private final Sequence<Short> sequence;
    private final int timeout;
    /**
     * The container itself is handed to each request rather than the short it holds, so every
     * request and the factory's creator refer to the same holder for the PDU size.
     */
    private final MutableContainer<Short> pduSize;
    private final S7LogFactory logFactory;

    public NegotiatePDURequestFactory(ChannelWriter channelWriter, ConnectDoneNotifier connectDoneNotifier, MutableContainer<Short> pduSize, Sequence<Short> sequence, int timeout, S7LogFactory logFactory) {
        this.channelWriter = channelWriter;
        this.connectDoneNotifier = connectDoneNotifier;
        this.pduSize = pduSize;
        this.sequence = sequence;
        this.timeout = timeout;
        this.logFactory = logFactory;
    }

    public NegotiatePDURequest get() {
        LoggerEx logger = logFactory.makeNewLoggerInstance(NegotiatePDURequest.class.getSimpleName());
        return new NegotiatePDURequest(channelWriter, connectDoneNotifier, pduSize, sequence, timeout, logger);
    }

}
