/*
 * Callback with a single method, done(); ConfigurationUICallback extends it.
 */
package com.garvozo.xopc.driver.configuration.ui;

public interface CustomUICallback {
    void done();
}
