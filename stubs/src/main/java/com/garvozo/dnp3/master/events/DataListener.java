/* Stand-in for the DNP3 master library: what listens to the point data the master decodes. */
package com.garvozo.dnp3.master.events;

import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.points.AnalogInput;
import com.garvozo.dnp3.points.AnalogOutput;
import com.garvozo.dnp3.points.BinaryOutput;
import com.garvozo.dnp3.points.Counter;
import com.garvozo.dnp3.points.DoubleBitBinaryInput;
import com.garvozo.dnp3.points.FrozenAnalogInput;
import com.garvozo.dnp3.points.FrozenCounter;
import com.garvozo.dnp3.points.OctetString;
import com.garvozo.dnp3.points.Point;
import com.garvozo.dnp3.points.SingleBitBinaryInput;

import java.util.List;

/**
 * Receives the events (and static values) decoded by the {@link com.garvozo.dnp3.master.DataManager}.
 */
public interface DataListener {

    default void handleAnalogInputEvent(Dnp3ObjectHeader header, List<AnalogInput> analogInputs) {}

    default void handleFrozenAnalogInputEvent(Dnp3ObjectHeader header, List<FrozenAnalogInput> frozenAnalogInputs) {}

    default void handleAnalogOutputEvent(Dnp3ObjectHeader header, List<AnalogOutput> analogOutputs) {}

    default void handleBinaryOutputEvent(Dnp3ObjectHeader header, List<BinaryOutput> binaryOutputs) {}

    default void handleCounterEvent(Dnp3ObjectHeader header, List<Counter> counters) {}

    default void handleFrozenCounterEvent(Dnp3ObjectHeader header, List<FrozenCounter> frozenCounters) {}

    default void handleSingleBitBinaryInputEvent(Dnp3ObjectHeader header, List<SingleBitBinaryInput> binaryInputs) {}

    default void handleDoubleBitBinaryInputEvent(Dnp3ObjectHeader header, List<DoubleBitBinaryInput> binaryInputs) {}

    default void handleOctetStringEvent(Dnp3ObjectHeader header, List<OctetString> octetStrings) {}

    /**
     * Static (current) values, e.g. from an integrity poll or static objects in an unsolicited response.
     */
    default void handleIntegrityPollUpdate(List<? extends Point<?>> points) {}
}
