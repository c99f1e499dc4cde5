/*
 * Serializable description of a device to create: name, group, driver class name, property values
 * by key, three timeouts and an enabled flag.
 */
package com.garvozo.xopc.driver.configuration.meta;

import java.io.Serializable;
import java.util.Map;

//Represents a device to be created.
public interface DeviceConfiguration extends Serializable {
	
	public String getDeviceName();
	public String getGroup();
	public String getDriverClassName();
	public Map<String, DriverPropertyValue> getProperties();
	public int getBrowseTimeout();
	public int getReadTimeout();
	public int getWriteTimeout();
	public boolean isEnabled();
}
