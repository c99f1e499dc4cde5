/* Stand-in for the Ignition gateway's IConfigPage: the config page that shows one ConfigPanel at a time. */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;

public interface IConfigPage {

    void setConfigPanel(ConfigPanel panel);
}
