/*
 * Declares a boolean property with id ReconnectAfterConsecutiveTimeouts that is off by default and
 * shares the S7Driver bundle prefix; every S7 variant's advanced category lists it last.
 */
package com.garvozo.xopc.drivers.siemens.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;
import com.garvozo.xopc.drivers.siemens.S7Driver;

public class ReconnectAfterConsecutiveTimeouts extends AbstractDriverProperty {

    public static final String ID = "ReconnectAfterConsecutiveTimeouts";

    @Override
    public Object getDefaultValue() {
        // Autoboxed to Boolean.FALSE, matching the Boolean property type.
        return false;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public DriverPropertyType getType() {
        return DriverPropertyType.Boolean;
    }

    @Override
    protected String getBundlePrefix() {
        return S7Driver.class.getSimpleName();
    }
}
