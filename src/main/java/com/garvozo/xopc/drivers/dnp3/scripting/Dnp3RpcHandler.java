/*
 * Exposes DNP3 master commands to scripting clients: it freezes counter and analog points, either
 * immediately or at a given time, and operates binary and analog outputs by select-before-operate
 * or direct operate. Each public method looks up the named driver through the gateway hook, builds
 * object headers and object lists, and submits the request through the driver's
 * executeProxyRequest. It then blocks on the result with get(). Operate calls decode the first
 * object of the response into a status code, which is -1 when the driver is missing, no data
 * arrived or decoding failed. Failures while waiting are rethrown to the script as Python errors
 * through Py.JavaError.
 */
package com.garvozo.xopc.drivers.dnp3.scripting;

import com.google.common.collect.Lists;
import com.garvozo.dnp3.PrefixType;
import com.garvozo.dnp3.application.Dnp3Response;
import com.garvozo.dnp3.objects.Dnp3Object;
import com.garvozo.dnp3.objects.Dnp3ObjectContainer;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.Indexed;
import com.garvozo.dnp3.objects.Packed;
import com.garvozo.dnp3.objects.Singular;
import com.garvozo.dnp3.objects.g12.Group12Variation1;
import com.garvozo.dnp3.objects.g12.Group12Variation2;
import com.garvozo.dnp3.objects.g12.Group12Variation3;
import com.garvozo.dnp3.objects.g41.Group41Variation1;
import com.garvozo.dnp3.objects.g41.Group41Variation2;
import com.garvozo.dnp3.objects.g41.Group41Variation3;
import com.garvozo.dnp3.objects.g41.Group41Variation4;
import com.garvozo.dnp3.objects.header.Count1;
import com.garvozo.dnp3.objects.header.Count2;
import com.garvozo.dnp3.objects.header.NoRange;
import com.garvozo.dnp3.objects.header.StartStopIndex2;
import com.garvozo.dnp3.objects.serialization.ObjectDecoder;
import com.garvozo.dnp3.objects.serialization.SerializationException;
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.xopc.drivers.dnp3.Dnp3Driver;
import com.garvozo.xopc.drivers.dnp3.Dnp3GatewayHook;
import com.garvozo.xopc.drivers.dnp3.common.scripting.Dnp3MasterOperator;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.python.core.Py;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RpcDelegate.RunsOnClient(clientPermissionId = "dnp3")
public class Dnp3RpcHandler implements Dnp3MasterOperator {

    /**
     * Object groups for freeze requests; every freeze header built from them uses variation 0.
     */
    private static final int COUNTER_GROUP = 20;
    private static final int ANALOG_GROUP = 30;

    /**
     * The binary output group carries variations 1 to 3 in processPcbPcm, while the analog output
     * group takes variations 1 to 4 chosen by the caller.
     */
    private static final int BINARY_GROUP = 12;
    private static final int AOB_GROUP = 41;

    private final Logger logger = LoggerFactory.getLogger("drivers.dnp3.RpcHandler");

    /**
     * The context is not kept, because every call finds its driver through Dnp3GatewayHook.get()
     * at call time.
     */
    public Dnp3RpcHandler(GatewayContext ignored) {
    }

    @Override
    @RpcDelegate.RequiredMutabilityMode(value = MutabilityMode.READ_WRITE)
    public void freezeCounters(String deviceName, List<Integer> indexes) throws Exception {
        // An empty index list freezes every point of the group rather than none.
        freezeImmediate(deviceName, COUNTER_GROUP, indexes);
    }

    @Override
    @RpcDelegate.RequiredMutabilityMode(value = MutabilityMode.READ_WRITE)
    public void freezeAnalogs(String deviceName, List<Integer> indexes) throws Exception {
        freezeImmediate(deviceName, ANALOG_GROUP, indexes);
    }

    @Override
    @RpcDelegate.RequiredMutabilityMode(value = MutabilityMode.READ_WRITE)
    public void freezeCountersAtTime(String deviceName,
                                     long absoluteTime,
                                     long intervalTime,
                                     List<Integer> indexes) throws Exception {

        freezeAtTime(deviceName, COUNTER_GROUP, absoluteTime, intervalTime, indexes);
    }

    @Override
    @RpcDelegate.RequiredMutabilityMode(value = MutabilityMode.READ_WRITE)
    public void freezeAnalogsAtTime(String deviceName,
                                    long absoluteTime,
                                    long intervalTime,
                                    List<Integer> indexes) throws Exception {

        freezeAtTime(deviceName, ANALOG_GROUP, absoluteTime, intervalTime, indexes);
    }

    @Override
    @RpcDelegate.RequiredMutabilityMode(value = MutabilityMode.READ_WRITE)
    public int selectOperateAnalog(String deviceName, int index, Number value, int variation) throws Exception {
        // Reorders the arguments into processAnalog's order, with variation before value and index
        // last; true makes it use selectAndOperate.
        return processAnalog(deviceName, variation, value, index, true);
    }

    @Override
    @RpcDelegate.RequiredMutabilityMode(value = MutabilityMode.READ_WRITE)
    public int directOperateAnalog(String deviceName, int index, Number value, int variation) throws Exception {
        return processAnalog(deviceName, variation, value, index, false);
    }

    @Override
    @RpcDelegate.RequiredMutabilityMode(value = MutabilityMode.READ_WRITE)
    public int directOperateBinary(String deviceName, List<Integer> indexes, int opType, int tcCode, int count, long onTime, long offTime) {
        // tcCode moves ahead of opType to match processPcbPcm's parameter order; the function name
        // string alone decides between direct operate and select-and-operate.
        return processPcbPcm("directOperateBinary", deviceName, indexes, tcCode, opType, count, onTime, offTime);
    }

    @Override
    @RpcDelegate.RequiredMutabilityMode(value = MutabilityMode.READ_WRITE)
    public int selectOperateBinary(String deviceName, List<Integer> indexes, int opType, int tcCode, int count, long onTime, long offTime) {
        return processPcbPcm("selectOperateBinary", deviceName, indexes, tcCode, opType, count, onTime, offTime);
    }

    /**
     * On a miss it logs and returns empty; operate callers then return -1 and freeze callers send
     * nothing.
     */
    private Optional<Dnp3Driver> getDriver(String deviceName) {
        Dnp3Driver driver = Dnp3GatewayHook.get().getDriverInstance(deviceName);
        if (driver != null) {
            return Optional.of(driver);
        }

        logger.error("Driver '{}' of type Dnp3 not found.", deviceName);
        return Optional.empty();
    }

    private int processPcbPcm(
        String functionName,
        String deviceName,
        List<Integer> indexes,
        Integer tcCode,
        Integer opType,
        Integer count,
        long onTime,
        long offTime
    ) {
        Optional<Dnp3Driver> driverOpt = getDriver(deviceName);
        if (driverOpt.isPresent()) {
            List<Dnp3ObjectHeader> headers = Lists.newArrayList();
            List<List<?>> objects = Lists.newArrayList();

            // tcCode fills the top two bits and opType the low bits, so tcCode 1 and opType 3 give
            // 0x40 | 0x03 = 0x43; tcCode 2 gives 0x80, which is negative as a byte but keeps the
            // same bit pattern.
            byte controlCode = (byte) (tcCode << 6 | (opType.byteValue() & 0xFF));

            // With one index the request is a single variation 1 object behind a two-byte index
            // prefix and a count of 1; the else branch needs at least one index.
            if (indexes.size() == 1) {
                headers.add(new Dnp3ObjectHeader(BINARY_GROUP, 1, PrefixType.INDEX_2, new Count2(1)));
                Indexed<Dnp3Object> obj = new Indexed<>(
                    new Group12Variation1(controlCode, count.byteValue(), onTime, offTime, (byte) 0),
                    indexes.get(0)
                );
                objects.add(Lists.newArrayList(obj));
            } else {
                // PCB
                final Dnp3ObjectHeader pcbHeader = new Dnp3ObjectHeader(BINARY_GROUP, 2, PrefixType.PACKED_NO_INDEX, new Count1(1));
                // With several indexes the request holds one shared variation 2 control block,
                // sent packed with a count of 1, followed by a variation 3 mask saying which
                // points it applies to.
                final Packed<Dnp3Object> pcbObject = new Packed<>(new Group12Variation2(controlCode, count.byteValue(), onTime, offTime, (byte) 0), 0, 0);

                headers.add(pcbHeader);
                objects.add(Lists.newArrayList(pcbObject));

                // This sorts the caller's list in place so that its first and last entries are the
                // minimum and maximum of the mask range; for example [7, 3, 5] becomes [3, 5, 7],
                // giving the range 3 to 7.
                indexes.sort(Comparator.naturalOrder());
                int startIndex = indexes.get(0);
                int stopIndex = indexes.get(indexes.size() - 1);
                // PCM
                final Dnp3ObjectHeader pcmHeader = new Dnp3ObjectHeader(BINARY_GROUP, 3, PrefixType.PACKED_NO_INDEX, new StartStopIndex2(startIndex, stopIndex));
                // For range 3 to 7 with indexes 3, 5 and 7 the mask is [true, false, true, false,
                // true], one slot for each index in the range.
                final Packed<Dnp3Object> pcmObject = new Packed<>(new Group12Variation3(mapPresentIndexes(indexes)), startIndex, stopIndex);

                headers.add(pcmHeader);
                objects.add(Lists.newArrayList(pcmObject));
            }

            try {
                Dnp3Driver driver = driverOpt.get();
                Dnp3Response response;
                // Any name other than "selectOperateBinary" falls through to direct operate.
                if ("selectOperateBinary".equals(functionName)) {
                    // The headers are copied into a fresh list for the master call, and get()
                    // blocks this thread until the proxied request completes or fails.
                    response = driver.executeProxyRequest(() ->
                        driver.getMaster().selectAndOperate(Lists.newArrayList(headers), objects)).get();

                } else {
                    response = driver.executeProxyRequest(() ->
                        driver.getMaster().directOperate(Lists.newArrayList(headers), objects)).get();
                }
                return getPcbStatusCode(response);
            } catch (InterruptedException | ExecutionException e) {
                // Only interruption and execution failures propagate to the script here; a missing
                // or unreadable response still returns -1 through getPcbStatusCode.
                throw Py.JavaError(e);
            }
        }

        return -1;
    }


    /**
     * Expects an ascending list, so the first entry is the smallest offset; a duplicate index just
     * sets the same slot again.
     */
    private static boolean[] mapPresentIndexes(final List<Integer> indexes) {
        int firstIndex = indexes.get(0);
        int lastIndex = indexes.get(indexes.size() - 1);
        boolean[] presentIndexes = new boolean[lastIndex - firstIndex + 1];
        indexes.forEach(i -> presentIndexes[i - firstIndex] = true);
        return presentIndexes;
    }

    /**
     * Only the first header and its first container are read, and objects other than variations 1
     * and 2 yield -1. Any decoding exception is logged rather than thrown, so the caller always
     * gets an int.
     */
    private int getPcbStatusCode(Dnp3Response response) {
        try {
            if (!hasResponse(response)) {
                logger.debug("No response data received for PCB status code");
                return -1;
            }

            // Resetting the reader index makes decoding start at the first header even if the
            // buffer was read before; this changes the response buffer's position.
            final ByteBuf buffer = response.getResponseData().readerIndex(0);
            final Dnp3ObjectHeader header = Dnp3ObjectHeader.decode(buffer);
            final List<Dnp3ObjectContainer<?>> containers = ObjectDecoder.decode(header, buffer);

            if (containers.isEmpty()) {
                return -1;
            }


            final Dnp3ObjectContainer<?> container = containers.get(0);
            Object fromResponse = getObject(container);

            if (fromResponse instanceof Group12Variation1 variation1) {
                return variation1.getStatusCode();
            } else if (fromResponse instanceof Group12Variation2 variation2) {
                return variation2.getStatusCode();
            }
        } catch (Exception e) {
            logger.error("Error de-serializing response PCB status code: ", e);
        }
        return -1;
    }

    /**
     * A null response, null data or a buffer with no readable bytes all count as no response.
     */
    private boolean hasResponse(Dnp3Response response) {
        return response != null
            && response.getResponseData() != null
            && response.getResponseData().isReadable();
    }

    /**
     * Any container type other than PACKED or INDEXED is cast to Singular; a failed cast surfaces
     * as an exception that the status-code methods catch and turn into -1.
     */
    private static Dnp3Object getObject(Dnp3ObjectContainer<?> container) {
        Dnp3Object object;
        switch (container.getContainerType()) {
            case PACKED:
                object = ((Packed<?>) container).getObject();
                break;
            case INDEXED:
                object = ((Indexed<?>) container).getObject();
                break;
            default:
                object = ((Singular<?>) container).getObject();
                break;
        }
        return object;
    }

    /**
     * The variation check sits inside the try, so an out-of-range variation reaches the script as
     * a Py.JavaError. Unlike the binary path, this method converts every exception, not only
     * interruption and execution failures.
     */
    private int processAnalog(String deviceName, Integer variation, Number value, Integer pointIndex, boolean selectFirst) {
        Optional<Dnp3Driver> driverOpt = getDriver(deviceName);
        if (driverOpt.isPresent()) {
            try {
                if (variation < 1 || variation > 4) {
                    throw new IllegalArgumentException(String.format("Variation '%s' outside of acceptable range.", variation));
                }

                final Dnp3ObjectHeader header = new Dnp3ObjectHeader(AOB_GROUP, variation, PrefixType.INDEX_2, new Count2(1));
                // The value is narrowed to the variation's type, for example 70000 with variation
                // 2 becomes shortValue 4464 (70000 - 65536), and floats lose precision with
                // variation 3.
                Indexed<Dnp3Object> object = switch (variation) {
                    case 1 -> new Indexed<>(new Group41Variation1(value.intValue(), (short) 0), pointIndex);
                    case 2 -> new Indexed<>(new Group41Variation2(value.shortValue(), (short) 0), pointIndex);
                    case 3 -> new Indexed<>(new Group41Variation3(value.floatValue(), (short) 0), pointIndex);
                    // The earlier range check means default only handles variation 4.
                    default -> new Indexed<>(new Group41Variation4(value.doubleValue(), (short) 0), pointIndex);
                };
                List<List<?>> objects = Lists.newArrayList();

                objects.add(Lists.newArrayList(object));

                Dnp3Driver driver = driverOpt.get();
                Dnp3Response response;
                if (selectFirst) {
                    response = driver.executeProxyRequest(() ->
                        driver.getMaster().selectAndOperate(Lists.newArrayList(header), objects)).get();
                } else {
                    response = driver.executeProxyRequest(() ->
                        driver.getMaster().directOperate(Lists.newArrayList(header), objects)).get();
                }
                return getAnalogStatusCode(response);

            } catch (Exception e) {
                throw Py.JavaError(e);
            }
        }
        return -1;
    }

    /**
     * The object is cast according to the decoded header's variation, so a mismatched object class
     * throws ClassCastException. That exception is caught, logged and returned as -1, the same as
     * the unknown-variation case.
     */
    private int getAnalogStatusCode(Dnp3Response response) {
        try {
            if (!hasResponse(response)) {
                logger.debug("No response data received for AOB status code");
                return -1;
            }

            final ByteBuf buffer = response.getResponseData().readerIndex(0);
            final Dnp3ObjectHeader header = Dnp3ObjectHeader.decode(buffer);
            final Optional<Dnp3ObjectContainer<?>> container = ObjectDecoder.decode(header, buffer).stream()
                .findFirst();

            if (container.isEmpty()) {
                return -1;
            }


            Dnp3Object dnp3Object = getObject(container.get());
            return switch (header.getVariation()) {
                case 1 -> ((Group41Variation1) dnp3Object).getControlStatus();
                case 2 -> ((Group41Variation2) dnp3Object).getControlStatus();
                case 3 -> ((Group41Variation3) dnp3Object).getControlStatus();
                case 4 -> ((Group41Variation4) dnp3Object).getControlStatus();
                default -> throw new SerializationException("Unknown object variation: " + header.getVariation());
            };
        } catch (Exception e) {
            logger.error("Error de-serializing response AOB status code: ", e);
        }
        return -1;
    }

    /**
     * An empty list sends one request with a NoRange header covering the whole group. Otherwise it
     * sends one request per contiguous run of indexes, one after another, each waited on before
     * the next. For [1, 2, 3, 7] that is two requests, covering 1 to 3 and 7 to 7. An error thrown
     * inside the loop stops any remaining ranges from being sent.
     */
    protected void freezeAtTime(String deviceName,
                                int group,
                                long absoluteTime,
                                long intervalTime,
                                List<Integer> indexes) {
        getDriver(deviceName).ifPresent(d -> {
            final boolean freezeAll = indexes.isEmpty();
            if (freezeAll) {
                Dnp3ObjectHeader header = new Dnp3ObjectHeader(group,
                    0,
                    PrefixType.PACKED_NO_INDEX,
                    NoRange.INSTANCE);
                try {
                    d.executeProxyRequest(() ->
                        d.getMaster().freezeAtTime(absoluteTime, intervalTime, header, new ArrayList<>())).get();
                } catch (InterruptedException | ExecutionException e) {
                    throw Py.JavaError(e);
                }
            } else {
                convertContiguousToRanges(indexes).forEach(r -> {
                    final int start = r[0];
                    final int stop = r[1];
                    Dnp3ObjectHeader header = new Dnp3ObjectHeader(group,
                        0,
                        PrefixType.PACKED_NO_INDEX,
                        new StartStopIndex2(start, stop));

                    try {
                        d.executeProxyRequest(() ->
                            d.getMaster().freezeAtTime(absoluteTime, intervalTime, header, new ArrayList<>())).get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw Py.JavaError(e);
                    }
                });
            }
        });
    }

    /**
     * Mirrors freezeAtTime, with the same all-points and per-range behaviour, but calls the
     * master's freezeImmediate, which takes no time arguments.
     */
    protected void freezeImmediate(String deviceName, int group, List<Integer> indexes) {
        getDriver(deviceName).ifPresent(d -> {
            final boolean freezeAll = indexes.isEmpty();
            if (freezeAll) {
                Dnp3ObjectHeader header = new Dnp3ObjectHeader(group,
                    0,
                    PrefixType.PACKED_NO_INDEX,
                    NoRange.INSTANCE);
                try {
                    d.executeProxyRequest(() ->
                        d.getMaster().freezeImmediate(header, new ArrayList<>())).get();
                } catch (InterruptedException | ExecutionException e) {
                    throw Py.JavaError(e);
                }
            } else {
                convertContiguousToRanges(indexes).forEach(r -> {
                    final int start = r[0];
                    final int stop = r[1];
                    Dnp3ObjectHeader header = new Dnp3ObjectHeader(group,
                        0,
                        PrefixType.PACKED_NO_INDEX,
                        new StartStopIndex2(start, stop));
                    try {
                        d.executeProxyRequest(() ->
                            d.getMaster().freezeImmediate(header, new ArrayList<>())).get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw Py.JavaError(e);
                    }
                });
            }
        });
    }

    /**
     * Indexes are sorted and de-duplicated, then split into inclusive [start, stop] pairs, with
     * Integer.MIN_VALUE marking that no run has started yet. Tracing [5, 3, 4, 9, 9] gives sorted
     * [3, 4, 5, 9]. At 3 it opens a run; 4 and 5 extend it. At 9 the gap closes the run and adds
     * [3, 5], then the final add appends [9, 9].
     */
    private static List<int[]> convertContiguousToRanges(List<Integer> indexes) {
        List<int[]> contiguous = Lists.newArrayList();
        if (indexes.isEmpty()) {
            return contiguous;
        }

        final List<Integer> sorted = indexes.stream().sorted().distinct().toList();
        int last = Integer.MIN_VALUE;
        int startIndex = Integer.MIN_VALUE;

        for (int i : sorted) {
            // A value that does not follow the previous one by exactly 1 ends the current run; on
            // the first pass nothing is added because no run is open yet.
            if (last != i - 1) {
                if (startIndex != Integer.MIN_VALUE) {
                    contiguous.add(new int[]{startIndex, last});
                }
                // Set starting index to the current
                startIndex = i;
            }
            last = i;
        }
        // The loop only closes a run when the next one begins, so the last open run has to be
        // added after the loop.
        contiguous.add(new int[]{startIndex, last});
        return contiguous;
    }

}
