/*
 * Base for categories whose display name comes from a resource bundle, keyed by a subclass prefix
 * and the class's simple name.
 */
package com.garvozo.xopc.driver.configuration.meta;

import com.garvozo.ignition.common.BundleUtil;

@SuppressWarnings({"serial"})
public abstract class AbstractDriverCategory implements DriverCategory {

	public String getName() {
		return BundleUtil.get().getStringLenient(getNameKey());
	}
	
	protected String getNameKey() {
		// With prefix Foo and class Bar the key is Foo.Categories.Bar.Name.
		return String.format("%s.Categories.%s.Name", getBundlePrefix(), getCategoryIdentifier());
	}
	
	public boolean isAdvanced() {
		return false;
	}

	protected String getCategoryIdentifier() {
		return getClass().getSimpleName();
	}
	
	protected abstract String getBundlePrefix();
}
