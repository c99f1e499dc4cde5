/*
 * Holds the pieces shared by every read on a connection (the channel writer, communication
 * callback, sequence and timeout) and builds a new ReadRequest for each list of address blocks.
 * Because every request shares the one Sequence, their keys all come from the same counter.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.siemens.requests.ChannelWriter;
import com.garvozo.xopc.drivers.siemens.requests.ReadRequest;
import com.garvozo.xopc.drivers.siemens.requests.ReadResponseHandler;
import com.garvozo.xopc.drivers.siemens.structs.ReadAddressBlock;
import com.garvozo.xopc.drivers.siemens.util.CommunicationCallback;
import com.garvozo.xopc.drivers.siemens.util.Sequence;

import java.util.List;

public class ReadRequestFactory {

    private final ChannelWriter channelWriter;
    private final CommunicationCallback communicationCallback;
    private final Sequence<Short> sequence;
    private final int timeout;
    private final S7LogFactory logFactory;

    public ReadRequestFactory(ChannelWriter channelWriter, CommunicationCallback communicationCallback,
                              Sequence<Short> sequence, int timeout, S7LogFactory logFactory) {
        this.channelWriter = channelWriter;
        this.communicationCallback = communicationCallback;
        this.sequence = sequence;
        this.timeout = timeout;
        this.logFactory = logFactory;
    }

    /**
     * Each request gets its own ReadResponseHandler, bound to the same list object the request
     * encodes, so results are matched to blocks in request order. It also gets a fresh logger
     * named after ReadRequest.
     */
    public ReadRequest get(List<ReadAddressBlock> addressBlocks) {
        ReadResponseHandler responseHandler = new ReadResponseHandler(addressBlocks);
        LoggerEx logger = logFactory.makeNewLoggerInstance(ReadRequest.class.getSimpleName());
        return new ReadRequest(channelWriter, communicationCallback, sequence, timeout, addressBlocks, responseHandler,
            logger);
    }
}
