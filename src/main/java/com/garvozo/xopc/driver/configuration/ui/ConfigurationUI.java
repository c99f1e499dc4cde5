package com.garvozo.xopc.driver.configuration.ui;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * Wicket panel for one configuration page. The callback is kept exactly as given, with no null
 * check.
 */
public abstract class ConfigurationUI extends Panel {

    protected final ConfigurationUICallback callback;

    public ConfigurationUI(String id, ConfigurationUICallback callback) {
        super(id);
        this.callback = callback;
    }

    /**
     * Returns the title for this configuration panel as an {@link IModel}.
     *
     * @return the title for this configuration panel.
     */
    public abstract IModel<String> getTitleModel();

    protected ConfigurationUICallback getCallback() {
        return callback;
    }

}
