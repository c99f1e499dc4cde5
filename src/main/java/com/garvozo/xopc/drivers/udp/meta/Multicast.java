/*
 * Describes one optional Boolean driver setting, keyed "multicast" and defaulting to true, that
 * chooses between joining a multicast group at the configured address and binding to that address
 * as a plain local listener.
 */
package com.garvozo.xopc.drivers.udp.meta;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

public class Multicast implements DriverProperty {

    /**
     * getId returns this constant, so the property's id and its key are always the same string.
     */
    public static final String KEY = "multicast";

    public String getId() {
        return KEY;
    }

    public String getDisplayName() {
        return "Multicast";
    }

    public String getDescription() {
        return "If true the driver will join the multicast group at the given address.  Otherwise" +
               " it will use that address as the local address to bind to and simply listen for" +
               " Datagram packets.";
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.Boolean;
    }

    public boolean isRequired() {
        return false;
    }

    /**
     * The primitive true is autoboxed to Boolean.TRUE, which matches the Boolean type that getType
     * reports.
     */
    public Object getDefaultValue() {
        return true;
    }

    /**
     * No validation type, validation value or choice list is supplied, and each of these three
     * methods returns null.
     */
    public String getValidationType() {
        return null;
    }

    public String getValidationValue() {
        return null;
    }

    public List<Object> getChoices() {
        return null;
    }
}
