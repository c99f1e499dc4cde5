/*
 * Adds nothing to S7Driver; the constructor just passes the driver context and settings to the
 * parent class.
 */
package com.garvozo.xopc.drivers.siemens;

import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.drivers.siemens.configuration.settings.S7DriverSettings;

public class S71500Driver extends S7Driver {


    public S71500Driver(DriverContext driverContext, S7DriverSettings settings) {
        super(driverContext, settings);
    }

}
