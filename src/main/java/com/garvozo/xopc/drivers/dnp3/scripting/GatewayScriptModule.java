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
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.xopc.drivers.dnp3.Dnp3Driver;
import com.garvozo.xopc.drivers.dnp3.Dnp3GatewayHook;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.python.core.Py;
import org.python.core.PyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayScriptModule {
    private static final int COUNTER_GROUP = 20;
    private static final int ANALOG_GROUP = 30;
    private static final int BINARY_GROUP = 12;
    private static final int AOB_GROUP = 41;

    private final GatewayContext context;
    private final Logger logger = LoggerFactory.getLogger("drivers.dnp3.ScriptModule");

    static {
        BundleUtil bu = BundleUtil.get();
        bu.addBundle(
            GatewayScriptModule.class.getSimpleName(),
            GatewayScriptModule.class.getClassLoader(),
            GatewayScriptModule.class.getName().replace('.', '/')
        );
    }

    public GatewayScriptModule(GatewayContext context) {
        this.context = context;
    }

    protected void freezeImmediate(String deviceName, int group, List<Integer> indexes) {
        getDriver(deviceName).ifPresent(d -> {
            boolean freezeAll = indexes.isEmpty();

            if (freezeAll) {
                Dnp3ObjectHeader header =
                    new Dnp3ObjectHeader(group, 0, PrefixType.PACKED_NO_INDEX, NoRange.INSTANCE);

                try {
                    d.executeProxyRequest(() -> d.getMaster()
                        .freezeImmediate(header, new ArrayList<>())).get();
                } catch (InterruptedException | ExecutionException e) {
                    throw Py.JavaError(e);
                }
            } else {
                convertContiguousToRanges(indexes).forEach(r -> {
                    int start = r[0];
                    int stop = r[1];

                    Dnp3ObjectHeader header = new Dnp3ObjectHeader(group, 0,
                        PrefixType.PACKED_NO_INDEX, new StartStopIndex2(start, stop));

                    try {
                        d.executeProxyRequest(() -> d.getMaster()
                            .freezeImmediate(header, new ArrayList<>())).get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw Py.JavaError(e);
                    }
                });
            }
        });
    }

    protected void freezeAtTime(String deviceName,
                                int group,
                                long absoluteTime,
                                long intervalTime,
                                List<Integer> indexes) {
        getDriver(deviceName).ifPresent(d -> {
            boolean freezeAll = indexes.isEmpty();

            if (freezeAll) {
                Dnp3ObjectHeader header =
                    new Dnp3ObjectHeader(group, 0, PrefixType.PACKED_NO_INDEX, NoRange.INSTANCE);

                try {
                    d.executeProxyRequest(() -> d.getMaster()
                        .freezeAtTime(absoluteTime, intervalTime, header, new ArrayList<>())).get();
                } catch (InterruptedException | ExecutionException e) {
                    throw Py.JavaError(e);
                }
            } else {
                convertContiguousToRanges(indexes).forEach(r -> {
                    int start = r[0];
                    int stop = r[1];

                    Dnp3ObjectHeader header = new Dnp3ObjectHeader(group, 0,
                        PrefixType.PACKED_NO_INDEX, new StartStopIndex2(start, stop));

                    try {
                        d.executeProxyRequest(() -> d.getMaster()
                            .freezeAtTime(absoluteTime, intervalTime, header, new ArrayList<>())).get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw Py.JavaError(e);
                    }
                });
            }
        });
    }

    // Converts a list of integers into a list of two-element int[]{ min, max } start-stop range
    private static List<int[]> convertContiguousToRanges(List<Integer> indexes) {
        List<int[]> contiguous = Lists.newArrayList();

        if (indexes.isEmpty()) {
            return contiguous;
        }

        List<Integer> sorted = indexes.stream().sorted().distinct().collect(Collectors.toList());
        int last = Integer.MIN_VALUE;
        int startIndex = Integer.MIN_VALUE;

        for (int i : sorted) {
            if (last != (i - 1)) {
                if (startIndex == Integer.MIN_VALUE) {
                    startIndex = i;
                } else {
                    int[] range = {startIndex, last};
                    contiguous.add(range);
                    startIndex = i;
                }
            }
            last = i;
        }

        int[] range = {startIndex, last};
        contiguous.add(range);

        return contiguous;
    }

    protected int processAnalog(PyObject[] pyArgs, String[] keywords, boolean selectFirst) {
        PyArgumentMap args =
            PyArgumentMap.interpretPyArgs(pyArgs, keywords, GatewayScriptModule.class, selectFirst
                ? "selectOperateAnalog" : "directOperateAnalog");

        String deviceName = args.getStringArg("deviceName");
        Integer pointIndex = args.getIntArg("index");

        if (deviceName == null || pointIndex == null) {
            throw Py.JavaError(new IllegalArgumentException(
                String.format("%s - Parameters - Device: [%s] Index: [%s] not valid",
                    "processAnalog", deviceName, pointIndex)));
        }

        Number value = (Number) args.getArg("value", 0);
        // Default to Group 41 Variation 1 for integer values, otherwise Variation 4.
        Integer variation = args.getIntArg("variation", value instanceof Integer ? 1 : 4);
        Optional<Dnp3Driver> driverOpt = getDriver(deviceName);

        if (driverOpt.isPresent()) {
            try {
                if (variation < 1 || variation > 4) {
                    throw new IllegalArgumentException(
                        String.format("Variation '%s' outside of acceptable range.", variation));
                }

                Dnp3ObjectHeader header = new Dnp3ObjectHeader(AOB_GROUP,
                    variation, PrefixType.INDEX_2, new Count2(1));

                @SuppressWarnings({"unchecked", "rawtypes"})
                Indexed<Dnp3Object> object = variation == 1
                    ? new Indexed(new Group41Variation1(value.intValue(), (short) 0), pointIndex)
                    : variation == 2
                        ? new Indexed(new Group41Variation2(value.shortValue(), (short) 0), pointIndex)
                        : variation == 3
                            ? new Indexed(new Group41Variation3(value.floatValue(), (short) 0), pointIndex)
                            : new Indexed(new Group41Variation4(value.doubleValue(), (short) 0), pointIndex);

                List<List<?>> objects = Lists.newArrayList();
                objects.add(Lists.newArrayList(object));

                Dnp3Response response;
                Dnp3Driver driver = driverOpt.get();

                if (selectFirst) {
                    response = driver.executeProxyRequest(() -> driver.getMaster()
                        .selectAndOperate(Lists.newArrayList(header), objects)).get();
                } else {
                    response = driver.executeProxyRequest(() -> driver.getMaster()
                        .directOperate(Lists.newArrayList(header), objects)).get();
                }
                return getAnalogStatusCode(response);
            } catch (Exception e) {
                throw Py.JavaError(e);
            }
        } else {
            return -1;
        }
    }

    protected int processPcbPcm(PyObject[] pyArgs, String[] keywords, String functionName) {
        PyArgumentMap args =
            PyArgumentMap.interpretPyArgs(pyArgs, keywords, GatewayScriptModule.class, functionName);

        String deviceName = args.getStringArg("deviceName");
        @SuppressWarnings("unchecked")
        List<Integer> indexes = (List<Integer>) args.getArg("indexes", Lists.newArrayList());

        if (deviceName == null || indexes == null || indexes.isEmpty()) {
            throw Py.JavaError(new IllegalArgumentException(
                String.format("%s - Parameters - Device: [%s] Index: [%s] not valid",
                    functionName, deviceName, indexes)));
        }

        Integer opType = args.getIntArg("opType", 3);
        Integer tcCode = args.getIntArg("tcCode", 0);
        Integer count = args.getIntArg("count", 1);
        Long onTime = args.getLongArg("onTime", 0L);
        Long offTime = args.getLongArg("offTime", 0L);

        Optional<Dnp3Driver> driverOpt = getDriver(deviceName);

        if (driverOpt.isPresent()) {
            List<Dnp3ObjectHeader> headers = Lists.newArrayList();
            List<List<?>> objects = Lists.newArrayList();
            // Trip-close code goes in the top two bits, the operation type in the low bits.
            byte controlCode =
                (byte) ((tcCode << 6) | (opType.byteValue() & 0xFF));

            if (indexes.size() == 1) {
                headers.add(
                    new Dnp3ObjectHeader(BINARY_GROUP, 1, PrefixType.INDEX_2, new Count2(1))
                );
                @SuppressWarnings("unchecked") Indexed<Dnp3Object> obj =
                    new Indexed(
                        new Group12Variation1(
                            controlCode,
                            count.byteValue(),
                            onTime,
                            offTime,
                            (byte) 0),
                        (int) indexes.get(0)
                    );
                objects.add(Lists.newArrayList(obj));
            } else {
                Dnp3ObjectHeader pcbHeader =
                    new Dnp3ObjectHeader(BINARY_GROUP, 2, PrefixType.PACKED_NO_INDEX, new Count1(1));
                @SuppressWarnings("unchecked") Packed<Dnp3Object> pcbObject =
                    new Packed(new Group12Variation2(controlCode, count.byteValue(), onTime, offTime,
                        (byte) 0), 0, 0);

                headers.add(pcbHeader);
                objects.add(Lists.newArrayList(pcbObject));

                indexes.sort(Comparator.naturalOrder());

                int startIndex = indexes.get(0);
                int stopIndex = indexes.get(indexes.size() - 1);

                Dnp3ObjectHeader pcmHeader = new Dnp3ObjectHeader(BINARY_GROUP, 3,
                    PrefixType.PACKED_NO_INDEX, new StartStopIndex2(startIndex, stopIndex));
                @SuppressWarnings("unchecked") Packed<Dnp3Object> pcmObject =
                    new Packed(
                        new Group12Variation3(mapPresentIndexes(indexes)),
                        startIndex,
                        stopIndex
                    );

                headers.add(pcmHeader);
                objects.add(Lists.newArrayList(pcmObject));
            }

            try {
                Dnp3Response response;
                Dnp3Driver driver = driverOpt.get();

                if ("selectOperateBinary".equals(functionName)) {
                    response = driver.executeProxyRequest(() -> driver.getMaster()
                        .selectAndOperate(Lists.newArrayList(headers), objects)).get();
                } else {
                    response = driver.executeProxyRequest(() -> driver.getMaster()
                        .directOperate(Lists.newArrayList(headers), objects)).get();
                }

                return getPcbStatusCode(response);
            } catch (InterruptedException | ExecutionException e) {
                throw Py.JavaError(e);
            }
        } else {
            return -1;
        }
    }

    private int getPcbStatusCode(Dnp3Response response) {
        try {
            if (!hasResponse(response)) {
                logger.debug("No response data received for PCB status code");
                return -1;
            }

            ByteBuf buffer = response.getResponseData().readerIndex(0);
            Dnp3ObjectHeader header = Dnp3ObjectHeader.decode(buffer);

            List<Dnp3ObjectContainer<?>> containers = ObjectDecoder.decode(header, buffer);

            if (containers.isEmpty()) {
                return -1;
            }

            Object fromResponse = getObject(containers.get(0));

            if (fromResponse instanceof Group12Variation1) {
                return ((Group12Variation1) fromResponse).getStatusCode();
            } else if (fromResponse instanceof Group12Variation2) {
                return ((Group12Variation2) fromResponse).getStatusCode();
            } else {
                // Unexpected object type -- return unknown code:
                return -1;
            }
        } catch (Exception e) {
            logger.error("Error de-serializing response PCB status code: ", e);
        }
        return -1;
    }

    private boolean hasResponse(Dnp3Response response) {
        return response != null
            && response.getResponseData() != null
            && response.getResponseData().isReadable();
    }

    private int getAnalogStatusCode(Dnp3Response response) {
        try {
            if (!hasResponse(response)) {
                logger.debug("No response data received for AOB status code");
                return -1;
            }

            ByteBuf buffer = response.getResponseData().readerIndex(0);
            Dnp3ObjectHeader header = Dnp3ObjectHeader.decode(buffer);

            List<Dnp3ObjectContainer<?>> containers = ObjectDecoder.decode(header, buffer);

            for (Dnp3ObjectContainer container : containers) {
                switch (header.getVariation()) {
                    case 1:
                        return ((Group41Variation1) getObject(container)).getControlStatus();
                    case 2:
                        return ((Group41Variation2) getObject(container)).getControlStatus();
                    case 3:
                        return ((Group41Variation3) getObject(container)).getControlStatus();
                    case 4:
                        return ((Group41Variation4) getObject(container)).getControlStatus();
                    default:
                        throw new SerializationException("Unknown object variation: " + header.getVariation());
                }
            }

        } catch (Exception e) {
            logger.error("Error de-serializing response AOB status code: ", e);
        }

        return -1;
    }

    private static Dnp3Object getObject(Dnp3ObjectContainer container) {
        switch (container.getContainerType()) {
            case PACKED:
                return ((Packed) container).getObject();
            case INDEXED:
                return ((Indexed) container).getObject();
            default:
                return ((Singular) container).getObject();
        }
    }

    private static boolean[] mapPresentIndexes(List<Integer> indexes) {
        int firstIndex = indexes.get(0);
        int lastIndex = indexes.get(indexes.size() - 1);

        boolean[] presentIndexes = new boolean[lastIndex - firstIndex + 1];
        indexes.forEach(i -> presentIndexes[i - firstIndex] = true);
        return presentIndexes;
    }

    private Optional<Dnp3Driver> getDriver(String deviceName) {
        Dnp3Driver driver = Dnp3GatewayHook.get()
            .getDriverInstance(deviceName);

        if (driver != null) {
            return Optional.of(driver);
        } else {
            logger.error("Driver '{}' of type Dnp3 not found.", deviceName);
            return Optional.empty();
        }
    }

    @ScriptFunction(docBundlePrefix = "GatewayScriptModule")
    @KeywordArgs(names = { "deviceName", "index", "value", "variation" },
        types = { String.class, Integer.class, Number.class, Integer.class })
    public int directOperateAnalog(PyObject[] pyArgs, String[] keywords)
        throws Exception {
        return processAnalog(pyArgs, keywords, false);
    }

    @ScriptFunction(docBundlePrefix = "GatewayScriptModule")
    @KeywordArgs(names = { "deviceName", "index", "value", "variation" },
        types = { String.class, Integer.class, Number.class, Integer.class })
    public int selectOperateAnalog(PyObject[] pyArgs, String[] keywords)
        throws Exception {
        return processAnalog(pyArgs, keywords, true);
    }

    @ScriptFunction(docBundlePrefix = "GatewayScriptModule")
    @KeywordArgs(names = { "deviceName", "indexes", "opType",
        "tcCode", "count", "onTime", "offTime" },
        types = { String.class, List.class, Integer.class, Integer.class,
            Integer.class, Long.class, Long.class })
    public int directOperateBinary(PyObject[] pyArgs, String[] keywords)
        throws Exception {
        return processPcbPcm(pyArgs, keywords, "directOperateBinary");
    }

    @ScriptFunction(docBundlePrefix = "GatewayScriptModule")
    @KeywordArgs(names = { "deviceName", "indexes", "opType",
        "tcCode", "count", "onTime", "offTime" },
        types = { String.class, List.class, Integer.class, Integer.class,
            Integer.class, Long.class, Long.class })
    public int selectOperateBinary(PyObject[] pyArgs, String[] keywords)
        throws Exception {
        return processPcbPcm(pyArgs, keywords, "selectOperateBinary");
    }

    @ScriptFunction(docBundlePrefix = "GatewayScriptModule")
    public void freezeCounters(@ScriptArg("deviceName") String deviceName,
                               @ScriptArg("indexes") List<Integer> indexes)
        throws Exception {
        freezeImmediate(deviceName, COUNTER_GROUP, indexes);
    }

    @ScriptFunction(docBundlePrefix = "GatewayScriptModule")
    public void freezeAnalogs(@ScriptArg("deviceName") String deviceName,
                              @ScriptArg("indexes") List<Integer> indexes)
        throws Exception {
        freezeImmediate(deviceName, ANALOG_GROUP, indexes);
    }

    @ScriptFunction(docBundlePrefix = "GatewayScriptModule")
    public void freezeCountersAtTime(@ScriptArg("deviceName") String deviceName,
                                     @ScriptArg("absoluteTime") long absoluteTime,
                                     @ScriptArg("intervalTime") long intervalTime,
                                     @ScriptArg("indexes") List<Integer> indexes)
        throws Exception {
        freezeAtTime(deviceName, COUNTER_GROUP, absoluteTime, intervalTime, indexes);
    }

    @ScriptFunction(docBundlePrefix = "GatewayScriptModule")
    public void freezeAnalogsAtTime(@ScriptArg("deviceName") String deviceName,
                                    @ScriptArg("absoluteTime") long absoluteTime,
                                    @ScriptArg("intervalTime") long intervalTime,
                                    @ScriptArg("indexes") List<Integer> indexes)
        throws Exception {
        freezeAtTime(deviceName, ANALOG_GROUP, absoluteTime, intervalTime, indexes);
    }
}
