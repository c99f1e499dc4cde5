/*
 * Serializable property value paired with its declared driver property type.
 */
package com.garvozo.xopc.driver.configuration.meta;

import java.io.Serializable;

public interface DriverPropertyValue extends Serializable {

	Object getPropertyValue();
	DriverPropertyType getType();
}
