/*
 * Supplies fixed vendor contact details (name, phone and website) through the DriverAuthorInfo
 * getters and holds no state.
 */
package com.garvozo.xopc.drivers.module.metas.common;

import com.garvozo.xopc.driver.configuration.meta.DriverAuthorInfo;

public class DefaultAuthorInfo implements DriverAuthorInfo {

    public String getCompanyName() {
        return "Sample Driver Vendor";
    }

    public String getPhoneNumber() {
        return "1-800-555-0100";
    }

    /**
     * The website is returned without a scheme prefix.
     */
    public String getWebsiteUrl() {
        return "www.driver-vendor.example";
    }

}
