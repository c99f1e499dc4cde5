/*
 * Declares a binary configuration property with id AWLBLOB that has no default value and uses the
 * same S7Driver bundle prefix as the other S7 properties.
 */
package com.garvozo.xopc.drivers.siemens.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;
import com.garvozo.xopc.drivers.siemens.S7Driver;

public class AWLBlobProperty extends AbstractDriverProperty {

    public static String ID = "AWLBLOB";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public DriverPropertyType getType() {
        return DriverPropertyType.Blob;
    }

    @Override
    public Object getDefaultValue() {
        // Null means no default blob is supplied.
        return null;
    }

    @Override
    protected String getBundlePrefix() {
        return S7Driver.class.getSimpleName();
    }
}
