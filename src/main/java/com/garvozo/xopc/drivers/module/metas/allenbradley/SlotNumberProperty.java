/*
 * Describes a required Integer driver setting, id "slotNumber", whose default comes from the
 * constructor for each instance while the id, description and range stay fixed.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

public class SlotNumberProperty implements DriverProperty {

    /**
     * Kept as a String and returned unchanged by getDefaultValue, even though getType reports
     * Integer; it is null if the constructor was given null.
     */
    private String slotNumber;

    /**
     * Creates a {@link SlotNumberProperty} that has the default value of {@code slotNumber}.
     * @param slotNumber Default slot number.
     */
    public SlotNumberProperty(String slotNumber) {
        this.slotNumber = slotNumber;
    }

    public String getDescription() {
        return "The slot number of the processor (Ignored if Connection Path is used).";
    }

    public String getDisplayName() {
        return "Slot Number";
    }

    public String getId() {
        return "slotNumber";
    }

    public boolean isRequired() {
        return true;
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.Integer;
    }

    public Object getDefaultValue() {
        return slotNumber;
    }

    public List<Object> getChoices() {
        return null;
    }

    public String getValidationType() {
        // The "range" type is paired with the value "0-255" below, which gives the bounds for the
        // slot number.
        return "range";
    }

    public String getValidationValue() {
        return "0-255";
    }
}
