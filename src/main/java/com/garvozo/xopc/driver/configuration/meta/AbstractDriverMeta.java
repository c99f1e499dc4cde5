/*
 * Supplies driver metadata from a resource bundle, building every key from a prefix that defaults
 * to the driver class's simple name. Display name, release date, version and author details are
 * looked up again on each call. Date and version are parsed, and a failed parse is logged and
 * gives null. Subclasses change the prefix, or any one key, by overriding its protected method,
 * and links default to an empty list.
 */
package com.garvozo.xopc.driver.configuration.meta;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.xopc.driver.api.configuration.links.LinkEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractDriverMeta implements DriverMeta {

	/**
	 * Named after the runtime subclass rather than the driver class, and transient so it is left
	 * out of the serialized form.
	 */
	protected final transient Logger log;
	
	private final Class<?> driverClass;
	
	public AbstractDriverMeta(Class<?> driverClass) {
		this.driverClass = driverClass;
		log = Logger.getLogger("drivers." + getClass().getSimpleName());
	}
	
	public String getClassName() {
		return driverClass.getName();
	}
	
	public ClassLoader getClassLoader() {
		return driverClass.getClassLoader();
	}
	
	public String getDisplayName() {
		return BundleUtil.get().getStringLenient(getDisplayNameKey());
	}
	
	protected String getDisplayNameKey() {
		return String.format("%s.Meta.DisplayName", getBundlePrefix());
	}

	/**
	 * Both the date text and its pattern come from the bundle; any exception, whether from an
	 * invalid pattern or unparseable text, is caught and logged and leaves null as the result.
	 */
	public Date getReleaseDate() {
		String dateString = BundleUtil.get().getStringLenient(getReleaseDateKey());
		String dateFormat = BundleUtil.get().getStringLenient(getDateFormatKey());
		
		Date date = null;
		
		try {
			DateFormat format = new SimpleDateFormat(dateFormat);
			date = format.parse(dateString);
		}
		catch (Exception e) {
			log.error(String.format("%s failed to parse date string \"%s\" using format \"%s\".", 
					getClassName(), dateString, dateFormat));
		}
		
		return date;
	}
	
	protected String getReleaseDateKey() {
		return String.format("%s.Meta.ReleaseDate", getBundlePrefix());
	}
	
	protected String getDateFormatKey() {
		return String.format("%s.Meta.DateFormat", getBundlePrefix());
	}
	

	public Version getVersion() {
		String versionString = BundleUtil.get().getStringLenient(getVersionKey());
		Version version = null;
		
		try {
			// Only IllegalArgumentException is caught here; any other exception from parsing
			// reaches the caller.
			version = Version.parse(versionString);
		}
		catch (IllegalArgumentException e) {
			log.error(String.format("%s failed to parse version string \"%s\"", getClassName(), versionString));
		}
		
		return version;
	}
	
	protected String getVersionKey() {
		return String.format("%s.Meta.Version", getBundlePrefix());
	}
	

	public DriverAuthorInfo getAuthorInfo() {
		// Read once into finals, so the returned object keeps these values without further bundle
		// lookups.
		final String company = BundleUtil.get().getStringLenient(getCompanyNameKey());
		final String url = BundleUtil.get().getStringLenient(getWebsiteUrlKey());
		final String phone = BundleUtil.get().getStringLenient(getPhoneNumberKey());
		
		return new DriverAuthorInfo() {
			
			public String getWebsiteUrl() {
				return url;
			}
			
			public String getPhoneNumber() {
				return phone;
			}
			
			public String getCompanyName() {
				return company;
			}
		};
	}
	
	protected String getCompanyNameKey() {
		return String.format("%s.Meta.CompanyName", getBundlePrefix());
		
	}
	
	protected String getWebsiteUrlKey() {
		return String.format("%s.Meta.WebsiteUrl", getBundlePrefix());
	}
	

	protected String getPhoneNumberKey() {
		return String.format("%s.Meta.PhoneNumber", getBundlePrefix());
	}
	
	/**
	 * Default prefix for every key above; with driver class FooDriver the version key is
	 * FooDriver.Meta.Version.
	 */
	protected String getBundlePrefix() {
		return driverClass.getSimpleName();
	}

	public List<LinkEntry> getLinks() {
		return Collections.emptyList();
	}
}
