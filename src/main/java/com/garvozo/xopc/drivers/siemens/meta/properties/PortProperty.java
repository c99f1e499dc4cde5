/*
 * Declares an integer port property that defaults to 102 and is validated as a range from 1 to
 * 65535.
 */
package com.garvozo.xopc.drivers.siemens.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;
import com.garvozo.xopc.drivers.siemens.S7Driver;

public class PortProperty extends AbstractDriverProperty {

    public static final String ID = "Port";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public DriverPropertyType getType() {
        return DriverPropertyType.Integer;
    }

    @Override
    public Object getDefaultValue() {
        return 102;
    }

    @Override
    public String getValidationType() {
        // Paired with getValidationValue, whose low-high string 1-65535 gives the bounds for this
        // range check.
        return "range";
    }

    @Override
    public String getValidationValue() {
        return "1-65535";
    }

    @Override
    protected String getBundlePrefix() {
        return S7Driver.class.getSimpleName();
    }
}
