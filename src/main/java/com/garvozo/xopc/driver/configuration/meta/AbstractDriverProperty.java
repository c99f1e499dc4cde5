/*
 * Base for driver properties whose display name and description come from a resource bundle, keyed
 * by a subclass prefix and, by default, the class's simple name. Properties are required and have
 * no validation or choices unless a subclass overrides those methods.
 */
package com.garvozo.xopc.driver.configuration.meta;

import com.garvozo.ignition.common.BundleUtil;

import java.util.List;

@SuppressWarnings({"serial"})
public abstract class AbstractDriverProperty implements DriverProperty {

	public String getDisplayName() {
		return BundleUtil.get().getStringLenient(getDisplayNameKey());
	}
	
	protected String getDisplayNameKey() {
		// Prefix P and class Q give the key P.Properties.Q.DisplayName.
		return String.format("%s.Properties.%s.DisplayName", getBundlePrefix(), getPropertyIdentifier());
	}
	
	public String getDescription() {
		return BundleUtil.get().getStringLenient(getDescriptionKey());
	}
	
	protected String getDescriptionKey() {
		return String.format("%s.Properties.%s.Description", getBundlePrefix(), getPropertyIdentifier());
	}
	
	public boolean isRequired() {
		return true;
	}
	
	//by default no validation
	public String getValidationType() {
		return null;
	}
	
	public String getValidationValue() {
		return null;
	}
	
	public List<Object> getChoices() {
		return null;
	}
	
	protected String getPropertyIdentifier() {
		return getClass().getSimpleName();
	}
	
	protected abstract String getBundlePrefix();
}
