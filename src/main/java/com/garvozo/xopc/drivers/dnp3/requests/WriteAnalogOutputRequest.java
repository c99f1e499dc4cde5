/*
 * Writes values to analog output points as group 41 objects, using either direct operate or
 * select-before-operate on the master. Each inner list of write items becomes a list of indexed
 * objects that pairs with the header at the same position in headers, so the two lists must line
 * up. When the operation completes, every item in every list gets the same status, GOOD or BAD,
 * and the permit is released.
 */
package com.garvozo.xopc.drivers.dnp3.requests;

import com.garvozo.dnp3.application.Dnp3Response;
import com.garvozo.dnp3.master.Dnp3Master;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.Indexed;
import com.garvozo.dnp3.objects.g41.Group41Variation1;
import com.garvozo.dnp3.objects.g41.Group41Variation2;
import com.garvozo.dnp3.objects.g41.Group41Variation3;
import com.garvozo.dnp3.objects.g41.Group41Variation4;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.api.RequestExecutor;
import com.garvozo.xopc.drivers.dnp3.Dnp3WriteItem;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteAnalogOutputRequest implements RequestExecutor.Request {

    private final Logger logger = LoggerFactory.getLogger("drivers.dnp3.Requests.Write.AnalogOutput");
    private final Dnp3Master master;
    private final List<Dnp3ObjectHeader> headers;
    /**
     * One inner list per header, in the same order as headers.
     */
    private final List<List<? extends Dnp3WriteItem>> items;
    private final boolean directOperate;

    public WriteAnalogOutputRequest(
        Dnp3Master master,
        List<Dnp3ObjectHeader> headers,
        List<List<? extends Dnp3WriteItem>> items,
        boolean directOperate
    ) {
        this.master = master;
        this.headers = headers;
        this.items = items;
        this.directOperate = directOperate;
    }

    @Override
    public void execute(RequestExecutor.RequestPermit permit) {
        List<List<?>> objects = items.stream()
            .map(this::itemsToIndexedObjects)
            .collect(Collectors.toList());

        if (directOperate) {
            master.directOperate(headers, objects).whenComplete((r, ex) -> handleResponse(permit, r, ex));
        }
        else {
            master.selectAndOperate(headers, objects).whenComplete((r, ex) -> handleResponse(permit, r, ex));
        }
    }

    /**
     * The item's variation picks both the object class and the Java type the value is coerced to:
     * 1 gives Integer, 2 gives Short, 3 gives Float, and 4 or any other number gives Double. For
     * example, a variation 7 item is sent as a group 41 variation 4 object. The second constructor
     * argument is always (short) 0, and the item's index becomes the object index.
     */
    private List<Indexed> itemsToIndexedObjects(List<? extends Dnp3WriteItem> items) {
        return items.stream()
            .map(item -> {
                // Unwraps the item's value holders down to the raw Java value that is then
                // coerced.
                Object value = item.getValue().getValue().getValue();

                switch (item.getVariation()) {
                    case 1:
                        Integer intVal = (Integer) TypeUtilities.coerceGeneric(value, Integer.class);
                        return new Indexed(new Group41Variation1(intVal, (short) 0), item.getIndex());
                    case 2:
                        Short shortVal = (Short) TypeUtilities.coerceGeneric(value, Short.class);
                        return new Indexed(new Group41Variation2(shortVal, (short) 0), item.getIndex());
                    case 3:
                        Float floatVal = (Float) TypeUtilities.coerceGeneric(value, Float.class);
                        return new Indexed(new Group41Variation3(floatVal, (short) 0), item.getIndex());
                    case 4:
                    default:
                        Double dVal = (Double) TypeUtilities.coerceGeneric(value, Double.class);
                        return new Indexed(new Group41Variation4(dVal, (short) 0), item.getIndex());
                }
            })
            .collect(Collectors.toList());
    }

    /**
     * The response body is not inspected, so the completion alone decides a single outcome shared
     * by all items.
     */
    private void handleResponse(RequestExecutor.RequestPermit permit, Dnp3Response response, Throwable ex) {
        try {
            if (ex != null) {
                items.forEach(items -> items.forEach(i -> i.setStatus(StatusCode.BAD)));

                // Logged at debug level only; the BAD status set above is what reaches the items.
                logger.debug("Error writing to analog output points: {}", ex.getMessage(), ex);
            }
            else {
                items.forEach(items -> items.forEach(i -> i.setStatus(StatusCode.GOOD)));
            }
        }
        finally {
            permit.release();
        }
    }
}
