/*
 * Declares an integer PDU size property with a default of 240. Unlike the port, rack and slot
 * properties, it overrides neither validation type nor validation value.
 */
package com.garvozo.xopc.drivers.siemens.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;
import com.garvozo.xopc.drivers.siemens.S7Driver;

public class PDUSizeProperty extends AbstractDriverProperty {

    public static final String ID = "PDUSize";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public DriverPropertyType getType() {
        return DriverPropertyType.Integer;
    }

    /**
     * The PDU Size defines the maximum packet size for a Siemens Request-Response PDU package.
     */
    @Override
    public Object getDefaultValue() {
        // The int is autoboxed to an Integer, matching the Integer property type.
        return 240;
    }

    @Override
    protected String getBundlePrefix() {
        return S7Driver.class.getSimpleName();
    }
}
