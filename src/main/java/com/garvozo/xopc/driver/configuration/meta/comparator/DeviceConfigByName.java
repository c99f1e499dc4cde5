/*
 * Orders device configurations by device name, using String natural order.
 */
package com.garvozo.xopc.driver.configuration.meta.comparator;

import com.garvozo.xopc.driver.configuration.meta.DeviceConfiguration;

import java.util.Comparator;

public class DeviceConfigByName implements Comparator<DeviceConfiguration> {

	public int compare(DeviceConfiguration o1, DeviceConfiguration o2) {
		int compare = 0;
		
		// A null on either side counts as equal; non-null configurations must have non-null names.
		if (o1 != null && o2 != null) {
			compare = o1.getDeviceName().compareTo(o2.getDeviceName());
		}
		
		return compare;
	}
}
