/*
 * Describes the S7-400 driver variant by tying S7400Driver to the shared S7 metadata and supplying
 * its advanced settings. These match the S7-300 metadata property for property, including a CPU
 * slot default of 2.
 */
package com.garvozo.xopc.drivers.siemens.meta;

import com.garvozo.xopc.driver.configuration.meta.DriverCategory;
import com.garvozo.xopc.drivers.siemens.S7400Driver;
import com.garvozo.xopc.drivers.siemens.meta.categories.AdvancedCategory;
import com.garvozo.xopc.drivers.siemens.meta.properties.CPUSlotNumberProperty;
import com.garvozo.xopc.drivers.siemens.meta.properties.PDUSizeProperty;
import com.garvozo.xopc.drivers.siemens.meta.properties.PortProperty;
import com.garvozo.xopc.drivers.siemens.meta.properties.RackNumberProperty;
import com.garvozo.xopc.drivers.siemens.meta.properties.ReconnectAfterConsecutiveTimeouts;

public class S7400DriverMeta extends AbstractS7DriverMeta {

    public S7400DriverMeta() {
        super(S7400Driver.class);
    }

    /**
     * getCategoryList calls this each time it builds the category list, so every call yields a new
     * AdvancedCategory.
     */
    @Override
    protected DriverCategory getAdvancedCategory() {
        return new AdvancedCategory(
            new PortProperty(),
            new PDUSizeProperty(),
            new RackNumberProperty(),
            new CPUSlotNumberProperty(2),
            new ReconnectAfterConsecutiveTimeouts()
        );
    }
}
