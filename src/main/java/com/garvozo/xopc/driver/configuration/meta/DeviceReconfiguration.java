package com.garvozo.xopc.driver.configuration.meta;

//Represents a device to be modified.
public interface DeviceReconfiguration extends DeviceConfiguration  {

	/**
	 * Name the device had before this change. It may differ from getDeviceName().
	 */
	public String getPreviousDeviceName();
}
