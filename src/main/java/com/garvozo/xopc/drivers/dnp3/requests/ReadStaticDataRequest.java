/*
 * Reads one group of DNP3 static points through the master and writes the results into the waiting
 * read items. The constructor maps the headers' shared group number to a point type. execute
 * starts the matching master read, and handleResponse matches the returned points to items by
 * point index, marks unmatched items BAD and releases the permit.
 */
package com.garvozo.xopc.drivers.dnp3.requests;

import com.google.common.base.Preconditions;
import com.garvozo.dnp3.master.Dnp3Master;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.points.Point;
import com.garvozo.dnp3.points.PointType;
import com.garvozo.xopc.driver.api.RequestExecutor;
import com.garvozo.xopc.drivers.dnp3.Dnp3ReadItem;
import com.garvozo.xopc.drivers.dnp3.addressing.GroupVariationIndex;
import com.garvozo.xopc.drivers.dnp3.util.PointUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadStaticDataRequest implements RequestExecutor.Request {

    private final Logger logger = LoggerFactory.getLogger("drivers.dnp3.Requests.Read.StaticData");
    private final PointType pointType;
    private final Dnp3Master master;
    private final Dnp3ObjectHeader[] headers;
    /**
     * Items to fill in; they are keyed by point index when the response arrives, so several items
     * may share one index.
     */
    private final List<? extends Dnp3ReadItem> items;

    public ReadStaticDataRequest(
        Dnp3Master master,
        List<Dnp3ObjectHeader> headers,
        List<? extends Dnp3ReadItem> items
    ) {
        this.master = master;
        this.headers = headers.toArray(new Dnp3ObjectHeader[headers.size()]);
        this.items = items;

        // The first header sets the group, so an empty header list fails here with an
        // IndexOutOfBoundsException before any check runs.
        int group = headers.get(0).getGroup();
        boolean sameGroup = headers.stream().allMatch(h -> h.getGroup() == group);
        // Mixed groups throw IllegalStateException, because one request maps to a single master
        // read method.
        Preconditions.checkState(sameGroup, "headers must belong to same group");

        // A group outside the mapping, for example group 2, makes getPointType return null and is
        // rejected here.
        pointType = Optional.ofNullable(getPointType(group)).orElseThrow(
            () -> new IllegalStateException("headers must be for static points")
        );
    }

    @Override
    public void execute(RequestExecutor.RequestPermit permit) {
        // Each branch only starts the read; the permit is released later in handleResponse, so
        // execute returns before the response arrives.
        switch (pointType) {
            case ANALOG_INPUT:
                master.readAnalogInputs(headers).whenComplete((ps, ex) -> handleResponse(permit, ps, ex));
                break;

            case FROZEN_ANALOG_INPUT:
                master.readFrozenAnalogInputs(headers).whenComplete((ps, ex) -> handleResponse(permit, ps, ex));
                break;

            case SINGLE_BIT_BINARY_INPUT:
                master.readSingleBitBinaryInputs(headers).whenComplete((ps, ex) -> handleResponse(permit, ps, ex));
                break;

            case DOUBLE_BIT_BINARY_INPUT:
                master.readDoubleBitBinaryInputs(headers).whenComplete((ps, ex) -> handleResponse(permit, ps, ex));
                break;

            case ANALOG_OUTPUT:
                master.readAnalogOutputs(headers).whenComplete((ps, ex) -> handleResponse(permit, ps, ex));
                break;

            case BINARY_OUTPUT:
                master.readBinaryOutputs(headers).whenComplete((ps, ex) -> handleResponse(permit, ps, ex));
                break;

            case COUNTER:
                master.readCounters(headers).whenComplete((ps, ex) -> handleResponse(permit, ps, ex));
                break;

            case FROZEN_COUNTER:
                master.readFrozenCounters(headers).whenComplete((ps, ex) -> handleResponse(permit, ps, ex));
                break;

            case OCTET_STRING:
                master.readOctetStrings(headers).whenComplete((ps, ex) -> handleResponse(permit, ps, ex));
                break;

            default:
                throw new RuntimeException(String.format("Field '%s' not found in PointType", pointType));
        }
    }

    private void handleResponse(RequestExecutor.RequestPermit permit, List<? extends Point<?>> points, Throwable ex) {
        try {
            if (points != null) {
                // Items are grouped by point index so each returned point reaches every item
                // waiting on it; for example, two items for index 5 both receive point 5's value.
                Map<Integer, ? extends List<? extends Dnp3ReadItem>> unfinishedItems = items.stream()
                    .collect(Collectors.groupingBy(GroupVariationIndex::getIndex));

                points.forEach(p -> {
                    // Removing instead of getting serves each index only once; a later point with
                    // the same index finds nothing and is ignored.
                    List<? extends Dnp3ReadItem> is = unfinishedItems.remove(p.getPointIndex());

                    if (is != null) {
                        DataValue value = PointUtil.getDataValue(p, logger);
                        is.forEach(i -> i.setValue(value));
                    }
                });

                // Whatever remains had no point in the response, such as index 7 when only 5 and 6
                // came back, so those items get BAD.
                unfinishedItems.values().forEach(is -> is.forEach(i -> i.setValue(new DataValue(StatusCode.BAD))));
            }
            else {
                // A null point list means the read failed, so every item is marked BAD.
                items.forEach(item -> item.setValue(new DataValue(StatusCode.BAD)));

                logger.debug("Error reading {} points: {}", pointType, ex.getMessage(), ex);
            }
        }
        finally {
            // The permit is released in finally, so it is returned even if setting a value or
            // logging throws.
            permit.release();
        }
    }

    /**
     * Maps a DNP3 object group to its static point type, for example 30 to ANALOG_INPUT and 110 to
     * OCTET_STRING; any other group gives null.
     */
    private static PointType getPointType(int group) {
        switch (group) {
            case 1:
                return PointType.SINGLE_BIT_BINARY_INPUT;
            case 3:
                return PointType.DOUBLE_BIT_BINARY_INPUT;
            case 10:
                return PointType.BINARY_OUTPUT;
            case 20:
                return PointType.COUNTER;
            case 21:
                return PointType.FROZEN_COUNTER;
            case 30:
                return PointType.ANALOG_INPUT;
            case 31:
                return PointType.FROZEN_ANALOG_INPUT;
            case 40:
                return PointType.ANALOG_OUTPUT;
            case 110:
                return PointType.OCTET_STRING;
            default:
                return null;
        }
    }
}
