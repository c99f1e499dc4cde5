/*
 * Defines a required integer setting with id concurrentRequests. It offers no choice list and is
 * bounded by a range validation of 1 to 50.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

public class ConcurrentRequestsProperty implements DriverProperty {
    private int concurrentRequests;
    /**
     * Returned by getDefaultValue. It matches the 2 that CompactLogixMeta and ControlLogix5500Meta
     * pass to their connectivity categories.
     */
    private static final int DEFAULT_CONCURRENT_REQUESTS = 2;


    public ConcurrentRequestsProperty(int concurrentRequests) {
        this.concurrentRequests = concurrentRequests;
    }

    /**
     * No fixed choices are offered; the accepted values are bounded by the range validation
     * instead.
     */
    public List<Object> getChoices() {
        return null;
    }

    public Object getDefaultValue() {
        return DEFAULT_CONCURRENT_REQUESTS;
    }

    public String getDescription() {
        return "The maximum number of simultaneous requests sent to the ControlLogix at any given time.";
    }

    public String getDisplayName() {
        return "Concurrent Requests";
    }

    public String getId() {
        return "concurrentRequests";
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.Integer;
    }

    /**
     * The type "range" pairs with the "low-high" text from getValidationValue. Here 1 is the lower
     * bound and 50 the upper.
     */
    public String getValidationType() {
        return "range";

    }

    public String getValidationValue() {
        return "1-50";
    }

    public boolean isRequired() {
        return true;
    }
}
