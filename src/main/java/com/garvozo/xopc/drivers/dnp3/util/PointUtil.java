/*
 * Bridges decoded DNP3 points and OPC UA values: decodePoints and decodeEvents turn object
 * containers into typed Point lists by choosing a decoder per point type or event group,
 * getDataValue wraps a point's value, status and timestamp in an OPC UA DataValue, and
 * getTimestamp extracts the raw source time. The class holds no state, and each decode call builds
 * a fresh decoder. Point quality and the gateway license together decide the status, and an
 * optional logger receives a debug line with the point's flags when the point is not good.
 */
package com.garvozo.xopc.drivers.dnp3.util;

import com.garvozo.dnp3.master.events.TimeContext;
import com.garvozo.dnp3.master.points.AnalogInputDecoder;
import com.garvozo.dnp3.master.points.AnalogInputEventDecoder;
import com.garvozo.dnp3.master.points.AnalogOutputDecoder;
import com.garvozo.dnp3.master.points.AnalogOutputEventDecoder;
import com.garvozo.dnp3.master.points.BinaryOutputDecoder;
import com.garvozo.dnp3.master.points.CounterDecoder;
import com.garvozo.dnp3.master.points.DoubleBitBinaryInputDecoder;
import com.garvozo.dnp3.master.points.DoubleBitBinaryInputEventDecoder;
import com.garvozo.dnp3.master.points.FrozenAnalogInputDecoder;
import com.garvozo.dnp3.master.points.FrozenCounterDecoder;
import com.garvozo.dnp3.master.points.OctetStringDecoder;
import com.garvozo.dnp3.master.points.SingleBitBinaryInputDecoder;
import com.garvozo.dnp3.master.points.SingleBitBinaryInputEventDecoder;
import com.garvozo.dnp3.objects.Dnp3ObjectContainer;
import com.garvozo.dnp3.points.AnalogInput;
import com.garvozo.dnp3.points.AnalogOutput;
import com.garvozo.dnp3.points.BinaryOutput;
import com.garvozo.dnp3.points.Counter;
import com.garvozo.dnp3.points.DoubleBitBinaryInput;
import com.garvozo.dnp3.points.FrozenAnalogInput;
import com.garvozo.dnp3.points.FrozenCounter;
import com.garvozo.dnp3.points.OctetString;
import com.garvozo.dnp3.points.Point;
import com.garvozo.dnp3.points.PointType;
import com.garvozo.dnp3.points.SingleBitBinaryInput;
import com.garvozo.xopc.drivers.dnp3.Dnp3GatewayHook;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.slf4j.Logger;

import static com.google.common.collect.Lists.newArrayList;
import static java.util.Collections.emptyList;

public class PointUtil {

    /**
     * Converts without any flag logging.
     */
    public static DataValue getDataValue(Point<?> point) {
        return getDataValue(point, Optional.empty());
    }

    /**
     * Same conversion, but for the types that log flags, a point that is not good has its flags
     * written to this logger at debug level.
     */
    public static DataValue getDataValue(Point<?> point, Logger logger) {
        return getDataValue(point, Optional.of(logger));
    }

    /**
     * Casts the point to its concrete class according to its PointType, so a point whose
     * getPointType disagrees with its class throws ClassCastException. In every branch that
     * carries a value, the server timestamp is the moment of the call.
     */
    private static DataValue getDataValue(Point<?> point, Optional<Logger> logger) {
        // The status is BAD whenever the gateway is unlicensed, even if the point reports good
        // quality; the value is still returned alongside it.
        StatusCode status = (point.isGood() && Dnp3GatewayHook.isLicensed()) ? StatusCode.GOOD : StatusCode.BAD;
        // Logging depends only on point quality, not on the license, so an unlicensed but good
        // point gets BAD status with no log line. Checking isDebugEnabled here avoids building the
        // flag string when it would be discarded.
        boolean logFlags = !point.isGood() && logger.isPresent() && logger.get().isDebugEnabled();

        // A point whose getPointType returns null makes this switch throw NullPointerException.
        switch (point.getPointType()) {
            case ANALOG_INPUT:
                AnalogInput input = (AnalogInput)point;
                // Optional.map turns a present Date into a DateTime; a point with no timestamp
                // gets DateTime.NULL_VALUE as its source time.
                DateTime sourceTime = input.getTimestamp().map(DateTime::new).orElse(DateTime.NULL_VALUE);
                if (logFlags)
                    logFlags(input, newArrayList(input.getFlags()), logger.get());
                return new DataValue(new Variant(input.getPointValue()),
                        status,
                        sourceTime,
                        new DateTime());
            case FROZEN_ANALOG_INPUT:
                FrozenAnalogInput frozenAnalogInput = (FrozenAnalogInput)point;
                DateTime frozenAnalogInputTime = frozenAnalogInput.getTimestamp().map(DateTime::new).orElse(DateTime.NULL_VALUE);
                if (logFlags)
                    logFlags(frozenAnalogInput, newArrayList(frozenAnalogInput.getFlags()), logger.get());
                return new DataValue(new Variant(frozenAnalogInput.getPointValue()),
                        status,
                        frozenAnalogInputTime,
                        new DateTime());

            case SINGLE_BIT_BINARY_INPUT:
                SingleBitBinaryInput singleBitBinaryInput = (SingleBitBinaryInput)point;
                DateTime singleBitBinaryInputTime = singleBitBinaryInput.getTimestamp().map(DateTime::new).orElse(DateTime.NULL_VALUE);
                if (logFlags)
                    logFlags(singleBitBinaryInput, newArrayList(singleBitBinaryInput.getFlags()), logger.get());
                return new DataValue(new Variant(singleBitBinaryInput.getPointValue()),
                        status,
                        singleBitBinaryInputTime,
                        new DateTime());
            case DOUBLE_BIT_BINARY_INPUT:
                DoubleBitBinaryInput doubleBitBinaryInput = (DoubleBitBinaryInput)point;
                DateTime doubleBitBinaryInputTime = doubleBitBinaryInput.getTimestamp().map(DateTime::new).orElse(DateTime.NULL_VALUE);
                if (logFlags)
                    logFlags(doubleBitBinaryInput, newArrayList(doubleBitBinaryInput.getFlags()), logger.get());
                return new DataValue(new Variant(doubleBitBinaryInput.getPointValue()),
                        status,
                        doubleBitBinaryInputTime,
                        new DateTime());

            case ANALOG_OUTPUT:
                AnalogOutput analogOutput = (AnalogOutput)point;
                DateTime analogOutputTime = analogOutput.getTimestamp().map(DateTime::new).orElse(DateTime.NULL_VALUE);
                if (logFlags)
                    logFlags(analogOutput, newArrayList(analogOutput.getFlags()), logger.get());
                return new DataValue(new Variant(analogOutput.getPointValue()),
                        status,
                        analogOutputTime,
                        new DateTime());
            case BINARY_OUTPUT:
                BinaryOutput binaryOutput = (BinaryOutput)point;
                DateTime binaryOutputTime = binaryOutput.getTimestamp().map(DateTime::new).orElse(DateTime.NULL_VALUE);
                if (logFlags)
                    logFlags(binaryOutput, newArrayList(binaryOutput.getFlags()), logger.get());
                return new DataValue(new Variant(binaryOutput.getPointValue()),
                        status,
                        binaryOutputTime,
                        new DateTime());

            // Counter values are passed on as a signed long.
            case COUNTER:
                Counter counter = (Counter)point;
                DateTime counterTime = counter.getTimestamp().map(DateTime::new).orElse(DateTime.NULL_VALUE);
                if (logFlags)
                    logFlags(counter, newArrayList(counter.getFlags()), logger.get());
                return new DataValue(new Variant(counter.getPointValue().longValue()),
                        status,
                        counterTime,
                        new DateTime());
            case FROZEN_COUNTER:
                FrozenCounter frozenCounter = (FrozenCounter)point;
                DateTime frozenCounterTime = frozenCounter.getTimestamp().map(DateTime::new).orElse(DateTime.NULL_VALUE);
                if (logFlags)
                    logFlags(frozenCounter, newArrayList(frozenCounter.getFlags()), logger.get());
                return new DataValue(new Variant(frozenCounter.getPointValue().longValue()),
                        status,
                        frozenCounterTime,
                        new DateTime());

            // Octet strings get no source timestamp and are never flag-logged, so only the value
            // and status reach the DataValue.
            case OCTET_STRING:
                OctetString octetString = (OctetString)point;
                return new DataValue(new Variant(octetString.getPointValue()),
                        status,
                        DateTime.NULL_VALUE,
                        new DateTime());
            // Types with no branch, such as VIRTUAL_TERMINAL and SECURITY_STATISTICS, produce a
            // DataValue built from the BAD status alone, whatever the license or point quality.
            default:
                return new DataValue(StatusCode.BAD);
        }
    }

    /**
     * Formats each flag as its enum name in brackets, joined by commas: flags A and B give
     * "[A],[B]", and an empty list gives "" because reduce returns an empty Optional. Callers pass
     * a new list built from the point's flags.
     */
    private static void logFlags(Point p, List<Enum> flags, Logger logger) {
        String combined = flags.stream().map(f -> "[" + f.name() + "]").reduce((s1, s2) -> s1 + "," + s2).orElse("");
        logger.debug("Type:{} Index:{} Value:{} Flags:{}", p.getPointType().name(), p.getPointIndex(), p.getPointValue(), combined);
    }

    /**
     * Picks one decoder per static point type and decodes the whole container list with it. Types
     * without a case, such as VIRTUAL_TERMINAL, leave the switch and get an empty list, and a null
     * type throws NullPointerException.
     */
    public static List<? extends Point<?>> decodePoints(List<Dnp3ObjectContainer<?>> containers, PointType type) {
        switch (type) {
            case ANALOG_INPUT:
                return new AnalogInputDecoder().decode(containers);
            case FROZEN_ANALOG_INPUT:
                return new FrozenAnalogInputDecoder().decode(containers);
            case SINGLE_BIT_BINARY_INPUT:
                return new SingleBitBinaryInputDecoder().decode(containers);
            case DOUBLE_BIT_BINARY_INPUT:
                return new DoubleBitBinaryInputDecoder().decode(containers);
            case ANALOG_OUTPUT:
                return new AnalogOutputDecoder().decode(containers);
            case BINARY_OUTPUT:
                return new BinaryOutputDecoder().decode(containers);
            case COUNTER:
                return new CounterDecoder().decode(containers);
            case FROZEN_COUNTER:
                return new FrozenCounterDecoder().decode(containers);
            case OCTET_STRING:
                return new OctetStringDecoder().decode(containers);
        }

        return Collections.emptyList();
    }

    /**
     * Keyed on group number rather than PointType: groups 2, 4, 32 and 42 go to event decoders
     * that also receive the TimeContext. Any other group, such as 1 or 30, returns an empty list.
     */
    public static List<? extends Point<?>> decodeEvents(List<Dnp3ObjectContainer<?>> containers, int group, TimeContext timeContext) {
        switch (group) {
            case 2:
                return new SingleBitBinaryInputEventDecoder().decode(containers, timeContext);
            case 4:
                return new DoubleBitBinaryInputEventDecoder().decode(containers, timeContext);
            case 32:
                return new AnalogInputEventDecoder().decode(containers, timeContext);
            case 42:
                return new AnalogOutputEventDecoder().decode(containers, timeContext);
        }

        return emptyList();
    }

    /**
     * Returns the point's own timestamp as a Date, or null when it has none. OCTET_STRING and any
     * other type without a case also give null, just as octet strings get DateTime.NULL_VALUE in
     * getDataValue.
     */
    public static Date getTimestamp(Point p) {
        switch (p.getPointType()) {
            case ANALOG_INPUT:
                return ((AnalogInput)p).getTimestamp().orElse(null);
            case FROZEN_ANALOG_INPUT:
                return ((FrozenAnalogInput)p).getTimestamp().orElse(null);
            case SINGLE_BIT_BINARY_INPUT:
                return ((SingleBitBinaryInput)p).getTimestamp().orElse(null);
            case DOUBLE_BIT_BINARY_INPUT:
                return ((DoubleBitBinaryInput)p).getTimestamp().orElse(null);
            case ANALOG_OUTPUT:
                return ((AnalogOutput)p).getTimestamp().orElse(null);
            case BINARY_OUTPUT:
                return ((BinaryOutput)p).getTimestamp().orElse(null);
            case COUNTER:
                return ((Counter)p).getTimestamp().orElse(null);
            case FROZEN_COUNTER:
                return ((FrozenCounter)p).getTimestamp().orElse(null);
        }
        return null;
    }


}
