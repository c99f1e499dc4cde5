/* Stand-in for the DNP3 master library: decodes response data and hands the points to the data listeners. */
package com.garvozo.dnp3.master;

import com.garvozo.dnp3.master.events.DataListener;
import com.garvozo.dnp3.master.events.TimeContext;
import com.garvozo.dnp3.master.points.AnalogInputDecoder;
import com.garvozo.dnp3.master.points.AnalogInputEventDecoder;
import com.garvozo.dnp3.master.points.AnalogOutputDecoder;
import com.garvozo.dnp3.master.points.AnalogOutputEventDecoder;
import com.garvozo.dnp3.master.points.BinaryOutputDecoder;
import com.garvozo.dnp3.master.points.BinaryOutputEventDecoder;
import com.garvozo.dnp3.master.points.CounterDecoder;
import com.garvozo.dnp3.master.points.CounterEventDecoder;
import com.garvozo.dnp3.master.points.DoubleBitBinaryInputDecoder;
import com.garvozo.dnp3.master.points.DoubleBitBinaryInputEventDecoder;
import com.garvozo.dnp3.master.points.FrozenAnalogInputDecoder;
import com.garvozo.dnp3.master.points.FrozenAnalogInputEventDecoder;
import com.garvozo.dnp3.master.points.FrozenCounterDecoder;
import com.garvozo.dnp3.master.points.FrozenCounterEventDecoder;
import com.garvozo.dnp3.master.points.OctetStringDecoder;
import com.garvozo.dnp3.master.points.OctetStringEventDecoder;
import com.garvozo.dnp3.master.points.SingleBitBinaryInputDecoder;
import com.garvozo.dnp3.master.points.SingleBitBinaryInputEventDecoder;
import com.garvozo.dnp3.objects.Dnp3ObjectContainer;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.TimeObject;
import com.garvozo.dnp3.objects.serialization.ObjectDecoder;
import com.garvozo.dnp3.objects.serialization.SerializationException;
import com.garvozo.dnp3.points.Point;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes object data (all headers to the end of the buffer) and tells the listeners: events by type, static values
 * through {@link DataListener#handleIntegrityPollUpdate}.
 */
public class DataManager {

    private final Logger logger = LoggerFactory.getLogger(DataManager.class);
    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(DataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DataListener listener) {
        listeners.remove(listener);
    }

    /**
     * Decodes every header and its objects from the buffer's reader index to its end.
     */
    public void decodeAll(ByteBuf buffer) {
        TimeContext timeContext = new TimeContext();
        try {
            while (buffer.isReadable()) {
                Dnp3ObjectHeader header = Dnp3ObjectHeader.decode(buffer);
                List<Dnp3ObjectContainer<?>> containers = ObjectDecoder.decode(header, buffer);
                dispatch(header, containers, timeContext);
            }
        } catch (SerializationException e) {
            logger.warn("Error decoding object data: {}", e.getMessage());
        }
    }

    private void dispatch(Dnp3ObjectHeader header, List<Dnp3ObjectContainer<?>> containers, TimeContext timeContext) {
        switch (header.getGroup()) {
            case 1 -> staticValues(new SingleBitBinaryInputDecoder().decode(containers));
            case 3 -> staticValues(new DoubleBitBinaryInputDecoder().decode(containers));
            case 10 -> staticValues(new BinaryOutputDecoder().decode(containers));
            case 20 -> staticValues(new CounterDecoder().decode(containers));
            case 21 -> staticValues(new FrozenCounterDecoder().decode(containers));
            case 30 -> staticValues(new AnalogInputDecoder().decode(containers));
            case 31 -> staticValues(new FrozenAnalogInputDecoder().decode(containers));
            case 40 -> staticValues(new AnalogOutputDecoder().decode(containers));
            case 110 -> staticValues(new OctetStringDecoder().decode(containers));
            case 2 -> {
                var points = new SingleBitBinaryInputEventDecoder().decode(containers, timeContext);
                listeners.forEach(l -> l.handleSingleBitBinaryInputEvent(header, points));
            }
            case 4 -> {
                var points = new DoubleBitBinaryInputEventDecoder().decode(containers, timeContext);
                listeners.forEach(l -> l.handleDoubleBitBinaryInputEvent(header, points));
            }
            case 11 -> {
                var points = new BinaryOutputEventDecoder().decode(containers, timeContext);
                listeners.forEach(l -> l.handleBinaryOutputEvent(header, points));
            }
            case 22 -> {
                var points = new CounterEventDecoder().decode(containers, timeContext);
                listeners.forEach(l -> l.handleCounterEvent(header, points));
            }
            case 23 -> {
                var points = new FrozenCounterEventDecoder().decode(containers, timeContext);
                listeners.forEach(l -> l.handleFrozenCounterEvent(header, points));
            }
            case 32 -> {
                var points = new AnalogInputEventDecoder().decode(containers, timeContext);
                listeners.forEach(l -> l.handleAnalogInputEvent(header, points));
            }
            case 33 -> {
                var points = new FrozenAnalogInputEventDecoder().decode(containers, timeContext);
                listeners.forEach(l -> l.handleFrozenAnalogInputEvent(header, points));
            }
            case 42 -> {
                var points = new AnalogOutputEventDecoder().decode(containers, timeContext);
                listeners.forEach(l -> l.handleAnalogOutputEvent(header, points));
            }
            case 111 -> {
                var points = new OctetStringEventDecoder().decode(containers, timeContext);
                listeners.forEach(l -> l.handleOctetStringEvent(header, points));
            }
            case 51 -> containers.forEach(c -> timeContext.setCommonTimeOfOccurrence(((TimeObject) c.getObject()).getTime()));
            default -> logger.debug("Ignoring objects of {}", header);
        }
    }

    private void staticValues(List<? extends Point<?>> points) {
        if (!points.isEmpty()) {
            listeners.forEach(l -> l.handleIntegrityPollUpdate(points));
        }
    }
}
