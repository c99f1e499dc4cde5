/*
 * Gives a driver's configuration screen a link, labelled with a localized diagnostics string, that
 * opens a diagnostics page for that driver. The page reads the driver through a read-only Wicket
 * model, and only AbstractDriver instances are accepted.
 */
package com.garvozo.xopc.driver.util.diagnostics;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.xopc.driver.api.AbstractDriver;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.configuration.links.CustomUILink;

import java.util.Locale;

import org.apache.wicket.model.AbstractReadOnlyModel;

public class DiagnosticsLink implements CustomUILink {

    @Override
    public String getLinkText(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, "words.diagnostics");
    }

    @Override
    public ConfigPanel getCustomUI(final IConfigPage configPage, final ConfigPanel returnPanel, final Driver driver) {
        // The check guards the cast inside the model below; any other Driver gets an
        // IllegalArgumentException instead of a page.
        if (driver instanceof AbstractDriver) {
            DiagnosticsPage page = new DiagnosticsPage(configPage, returnPanel, new AbstractReadOnlyModel<AbstractDriver<?>>() {
                // getObject returns the captured driver parameter on each call, cast to
                // AbstractDriver.
                @Override
                public AbstractDriver<?> getObject() {
                    return (AbstractDriver<?>) driver;
                }
            });
            return page;
        } else {
            throw new IllegalArgumentException("Driver must be an instance of AbstractDriver<?> to support diagnostics.");
        }
    }

}
