/*
 * Creates WriteRequest objects that share the channel writer, sequence and timeout set at
 * construction. Unlike the read and connect factories, it takes no callback or done-notifier. Each
 * call creates a new sub-logger named after WriteRequest.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.siemens.requests.ChannelWriter;
import com.garvozo.xopc.drivers.siemens.requests.WriteRequest;
import com.garvozo.xopc.drivers.siemens.structs.ValueBlock;
import com.garvozo.xopc.drivers.siemens.structs.WriteAddressBlock;
import com.garvozo.xopc.drivers.siemens.util.Sequence;

import java.util.List;

public class WriteRequestFactory {

    private final ChannelWriter channelWriter;
    private final Sequence<Short> sequence;
    private final int timeout;
    private final S7LogFactory logFactory;

    public WriteRequestFactory(ChannelWriter channelWriter, Sequence<Short> sequence, int timeout, S7LogFactory logFactory) {
        this.channelWriter = channelWriter;
        this.sequence = sequence;
        this.timeout = timeout;
        this.logFactory = logFactory;
    }

    /**
     * Both lists are passed to the request unchanged, and the factory does not check that their
     * sizes match.
     */
    public WriteRequest get(List<WriteAddressBlock> addressBlocks, List<ValueBlock> valueBlocks) {
        LoggerEx logger = logFactory.makeNewLoggerInstance(WriteRequest.class.getSimpleName());
        return new WriteRequest(channelWriter, sequence, timeout, addressBlocks, valueBlocks, logger);
    }

}
