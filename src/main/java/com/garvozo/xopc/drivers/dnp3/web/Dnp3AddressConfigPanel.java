package com.garvozo.xopc.drivers.dnp3.web;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.xopc.drivers.dnp3.Dnp3DriverSettings;
import com.garvozo.xopc.drivers.dnp3.util.AliasedPoint;
import com.garvozo.xopc.drivers.dnp3.util.CsvUtil;

import java.io.StringReader;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;

/**
 * The "aliased points" page of a DNP3 device in the old configuration UI: lists the aliased points of the device's
 * {@link Dnp3DriverSettings} (address, path, description) with a link back to the page it came from.
 */
public class Dnp3AddressConfigPanel extends ConfigPanel {

    private final ConfigPanel returnPanel;

    public Dnp3AddressConfigPanel(String id, IConfigPage configPage, ConfigPanel returnPanel, PersistentRecord record) {
        this.returnPanel = returnPanel;

        String addressMap = ((Dnp3DriverSettings) record).getAddressMap();
        List<AliasedPoint> points = CsvUtil.importFrom(new StringReader(addressMap == null ? "" : addressMap));

        add(new ListView<AliasedPoint>("points", points) {
            @Override
            protected void populateItem(ListItem<AliasedPoint> item) {
                AliasedPoint point = item.getModelObject();
                item.add(new Label("address", point.getAddress()));
                item.add(new Label("path", point.getFullPath()));
                item.add(new Label("description", point.getDesc().orElse("")));
            }
        });

        add(new Link<Object>("backLink") {
            @Override
            public void onClick() {
                configPage.setConfigPanel(returnPanel);
            }
        });
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return returnPanel.getMenuLocation();
    }
}
