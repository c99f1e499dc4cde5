/*
 * Abstract ConfigPanel for a custom UI: subclasses supply a title model, and the callback passed
 * to the constructor is kept for them through getCallback.
 */
package com.garvozo.xopc.driver.configuration.ui;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;

import org.apache.wicket.model.IModel;

public abstract class CustomUI extends ConfigPanel {
    
    protected final CustomUICallback callback;
    
    public CustomUI(CustomUICallback callback) {
        this.callback = callback;
    }
    
    public abstract IModel<String> getTitleModel();
    
    protected CustomUICallback getCallback() {
        return callback;
    }
    
}
