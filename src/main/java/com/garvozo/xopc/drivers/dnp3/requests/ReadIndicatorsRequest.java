/*
 * Answers reads of internal indicator items from the driver's current indicator set, without
 * sending anything to the device. Each item address is cut to its IIN key. An unknown key gives a
 * BAD value; otherwise the item reads true when the driver's indicators contain that indicator and
 * false when they do not.
 */
package com.garvozo.xopc.drivers.dnp3.requests;

import com.garvozo.dnp3.InternalIndicator;
import com.garvozo.xopc.driver.api.RequestExecutor;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.drivers.dnp3.Dnp3Driver;
import com.garvozo.xopc.drivers.dnp3.Dnp3GatewayHook;
import com.garvozo.xopc.drivers.dnp3.addressing.MetaAddress;

import java.util.List;
import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class ReadIndicatorsRequest implements RequestExecutor.Request {

    private final List<ReadItem> items;
    private final Dnp3Driver driver;

    public ReadIndicatorsRequest(List<ReadItem> items, Dnp3Driver driver) {
        this.items = items;
        this.driver = driver;
    }

    @Override
    public void execute(RequestExecutor.RequestPermit permit) {
        try {
            items.forEach(item -> {
                Optional<String> addressOpt = MetaAddress.parseIndicatorAddress(item.getAddress());
                Optional<InternalIndicator> iinOpt = MetaAddress.getIndicator(addressOpt.get());
                if (!iinOpt.isPresent()) {
                    item.setValue(new DataValue(StatusCode.BAD));
                }
                else if (driver.getInternalIndicators().contains(iinOpt.get())) {
                    item.setValue(getValue(true));
                }
                else {
                    item.setValue(getValue(false));
                }
            });
        }
        finally {
            // The permit can be released here because all work happens synchronously on the
            // calling thread.
            permit.release();
        }
    }

    private static DataValue getValue(boolean value) {
        // The status code depends on whether the gateway reports a license; the boolean value is
        // set in either case.
        StatusCode code = Dnp3GatewayHook.isLicensed() ? StatusCode.GOOD : new StatusCode(2165178368L);
        return new DataValue(new Variant(value), code);
    }
}
