/*
 * Describes a required integer driver setting for the number of reads per write, giving its id,
 * label, description and a "1-10" range rule. The value passed to the constructor is reported as
 * the default.
 */
package com.garvozo.xopc.driver.configuration.properties;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

public class ReadWriteRatioProperty implements DriverProperty {

    private int readWriteRatio;

    public ReadWriteRatioProperty(int readWriteRatio) {
        this.readWriteRatio = readWriteRatio;
    }

    public List<Object> getChoices() {
        return null;
    }

    /**
     * The int field is autoboxed to an Integer here, matching the Integer type reported by
     * getType.
     */
    public Object getDefaultValue() {
        return readWriteRatio;
    }

    public String getDescription() {
        return "The number reads for every write. (1-10)";
    }

    public String getDisplayName() {
        return "Read/Write Ratio";
    }

    public String getId() {
        return "readWriteRatio";
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.Integer;
    }

    /**
     * This pairs with getValidationValue: the kind "range" goes with the bounds string "1-10".
     */
    public String getValidationType() {
        return "range";
    }

    public String getValidationValue() {
        return "1-10";
    }

    public boolean isRequired() {
        return true;
    }

}
