/*
 * Extends the done() callback with the current driver property values, the device configuration, a
 * save call that takes a map of updates, and the feedback panel.
 */
package com.garvozo.xopc.driver.configuration.ui;

import com.garvozo.xopc.driver.configuration.meta.DeviceConfiguration;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyValue;

import java.util.Map;

import org.apache.wicket.markup.html.panel.FeedbackPanel;

public interface ConfigurationUICallback extends CustomUICallback {

    Map<String,DriverPropertyValue> getProperties();

    DeviceConfiguration getDeviceConfiguration();

    void saveProperties(Map<String, DriverPropertyValue> updates);

    FeedbackPanel getFeedbackPanel();

}
