/*
 * Describes a required Boolean driver setting, id "useZeroTNSConnections", that defaults to false;
 * its description limits it to devices that do not echo the request key, and every getter returns
 * a constant.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

public class UseZeroTNSConnection implements DriverProperty {

    private static final long serialVersionUID = 1L;

    public String getDescription() {
        return "If true, use a TNS (request key) of zero for connection requests. This should only be used for " +
                "devices that do not echo the TNS during connection requests.";
    }

    public String getDisplayName() {
        return "Use Zero TNS Connections";
    }

    /**
     * The id is plural while the class name is singular; this string, not the class name, is what
     * the property reports as its id.
     */
    public String getId() {
        return "useZeroTNSConnections";
    }

    public boolean isRequired() {
        return true;
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.Boolean;
    }

    public Object getDefaultValue() {
        return false;
    }

    public List<Object> getChoices() {
        return null;
    }

    /**
     * Empty strings, not null, stand for "no validation" here, whereas SampleAdvancedProperty
     * returns null for the same purpose.
     */
    public String getValidationType() {
        return "";
    }

    public String getValidationValue() {
        return "";
    }
}
