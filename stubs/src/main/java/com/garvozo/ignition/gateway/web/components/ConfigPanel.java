/* Stand-in for the Ignition gateway's ConfigPanel: a Wicket panel shown in the body of a config page. */
package com.garvozo.ignition.gateway.web.components;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;

public abstract class ConfigPanel extends Panel {

    /**
     * The Wicket id of the panel in its config page.
     */
    private static final String CONTENTS_ID = "config-contents";

    protected ConfigPanel() {
        super(CONTENTS_ID);
    }

    /**
     * The section and entry of the config menu that this panel belongs to.
     */
    public abstract Pair<String, String> getMenuLocation();
}
