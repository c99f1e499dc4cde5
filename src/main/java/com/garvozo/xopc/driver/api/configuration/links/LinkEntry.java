package com.garvozo.xopc.driver.api.configuration.links;

import java.util.Locale;

/**
 * A link shown beside a driver's device in the configuration UI.
 */
public interface LinkEntry {

    /**
     * @param locale the locale of the UI.
     * @return the text of the link.
     */
    String getLinkText(Locale locale);

}
