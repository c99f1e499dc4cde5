/*
 * Serializable holder of a driver author's company name, website and phone.
 */
package com.garvozo.xopc.driver.configuration.meta;

import java.io.Serializable;

public interface DriverAuthorInfo extends Serializable {

    public String getCompanyName();

    public String getWebsiteUrl();

    public String getPhoneNumber();
}
