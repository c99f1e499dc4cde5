/*
 * Serves CompactLogix controllers with the ControlLogix driver's behavior unchanged; the
 * constructor only hands its context and Logix config to the parent.
 */
package com.garvozo.xopc.drivers.allenbradley;

import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.drivers.allenbradley.config.LogixDriverConfig;

public class CompactLogixDriver extends ControlLogixDriver {

    public CompactLogixDriver(DriverContext driverContext, LogixDriverConfig config) {
        super(driverContext, config);
    }

}
