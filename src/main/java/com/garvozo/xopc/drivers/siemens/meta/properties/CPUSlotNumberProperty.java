/*
 * Declares an integer CPU slot property whose default is fixed per instance by the constructor and
 * whose value is checked against the range 1 to 31.
 */
package com.garvozo.xopc.drivers.siemens.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;
import com.garvozo.xopc.drivers.siemens.S7Driver;

public class CPUSlotNumberProperty extends AbstractDriverProperty {

    public static String ID = "CPUSlotNumber";
    /**
     * Set once by the constructor; the S7-1200 metadata passes 1 and the S7-300 and S7-400
     * metadata pass 2, all inside the checked range.
     */
    private final int defaultValue;

    public CPUSlotNumberProperty(int defaultValue) {
        this.defaultValue = defaultValue;
    }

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
        return defaultValue;
    }

    @Override
    public String getValidationType() {
        return "range";
    }

    @Override
    public String getValidationValue() {
        return "1-31";
    }

    @Override
    protected String getBundlePrefix() {
        return S7Driver.class.getSimpleName();
    }
}
