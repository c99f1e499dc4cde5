/*
 * Serializable named group of driver properties, optionally flagged as advanced.
 */
package com.garvozo.xopc.driver.configuration.meta;

import java.io.Serializable;
import java.util.List;

public interface DriverCategory extends Serializable {

	public String getName();
	
	public boolean isAdvanced();
	
	public List<DriverProperty> getProperties();
}
