/*
 * Creates ConnectRequest objects that all share the channel writer, done-notifier, sequence,
 * rack/slot byte and timeout given at construction. Each call to get creates a new sub-logger
 * named after ConnectRequest.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.siemens.requests.ChannelWriter;
import com.garvozo.xopc.drivers.siemens.requests.ConnectDoneNotifier;
import com.garvozo.xopc.drivers.siemens.requests.ConnectRequest;
import com.garvozo.xopc.drivers.siemens.util.Sequence;

public class ConnectRequestFactory {

    private final ChannelWriter channelWriter;
    private final ConnectDoneNotifier connectDoneNotifier;
    private final Sequence<Short> sequence;
    /**
     * Rack and slot arrive already packed into one byte and are passed through unchanged, so any
     * packing is done by the caller.
     */
    private final byte rackAndSlot;
    private final int timeout;
    private final S7LogFactory logFactory;

    public ConnectRequestFactory(ChannelWriter channelWriter, ConnectDoneNotifier connectDoneNotifier, byte rackAndSlot, Sequence<Short> sequence, int timeout, S7LogFactory logFactory) {
        this.channelWriter = channelWriter;
        this.connectDoneNotifier = connectDoneNotifier;
        this.rackAndSlot = rackAndSlot;
        this.sequence = sequence;
        this.timeout = timeout;
        this.logFactory = logFactory;
    }

    public ConnectRequest get() {
        LoggerEx logger = logFactory.makeNewLoggerInstance(ConnectRequest.class.getSimpleName());
        return new ConnectRequest(channelWriter, connectDoneNotifier, rackAndSlot, sequence, timeout, logger);
    }

}
