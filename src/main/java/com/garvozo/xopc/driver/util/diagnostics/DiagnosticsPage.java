/*
 * Builds a gateway configuration panel that shows a driver's diagnostics. Each diagnostics
 * category is listed with its property/value pairs and its own Ajax refresh link. A form asks the
 * driver for diagnostics on a typed address and writes the result to a logger. A back link
 * restores the panel that opened this one. The category list is copied and sorted once at
 * construction, while property values and request diagnostics are read from the driver each time
 * they are rendered or requested.
 */
package com.garvozo.xopc.driver.util.diagnostics;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.xopc.driver.api.AbstractDriver;
import com.garvozo.xopc.driver.api.DiagnosticsCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class DiagnosticsPage extends ConfigPanel {

    /**
     * The request fragment's submit handler reads this to reach the driver when the button is
     * clicked.
     */
    private transient IModel<AbstractDriver<?>> model;

    /**
     * The back link restores this panel, and the menu location is taken from it.
     */
    private final ConfigPanel returnPanel;

    public DiagnosticsPage(IConfigPage configPage, final ConfigPanel returnPanel, final AbstractReadOnlyModel<AbstractDriver<?>> driverModel) {
        this.model = driverModel;
        this.returnPanel = returnPanel;

        // Copies the driver's categories so that sorting does not reorder the driver's own
        // collection. The sort uses the categories' natural ordering. Categories added to the
        // driver later do not appear until the page is built again.
        List<DiagnosticsCategory> categories = new ArrayList<>(driverModel.getObject().getDiagnostics().getCategories());
        Collections.sort(categories);

        // Create the list of all diagnostic categories.
        ListView<DiagnosticsCategory> listView = new ListView<DiagnosticsCategory>("list", categories) {
            @Override
            protected void populateItem(ListItem<DiagnosticsCategory> item) {
                // This page is the markup provider, so the fragment's markup id must exist in this
                // page's markup.
                item.add(new DiagnosticsListFragment("listItem", "diagnosticsListFragment", DiagnosticsPage.this, item.getModelObject()));
            }
        };
        add(listView);

        // Request diagnostics for an address and log them.
        add(new RequestDiagnosticsFragment("requestDiagnostics", "requestDiagnosticsFragment", this));

        // Link back.
        add(new Link<Object>("backLink") {
            @Override
            public void onClick() {
                configPage.setConfigPanel(returnPanel);
            }
        });
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Keeps the menu position of the panel that opened the diagnostics.
        return returnPanel.getMenuLocation();
    }

    public IModel<String> getTitleModel() {
        return Model.of("Diagnostics");
    }

    private class DiagnosticsListFragment extends Fragment {

        public DiagnosticsListFragment(String id, String markupId, MarkupContainer markupProvider, final DiagnosticsCategory category) {
            super(id, markupId, markupProvider);

            // Container holding the category name and its properties.
            final WebMarkupContainer container = new WebMarkupContainer("container");
            // The refresh link's target.add(container) needs the container to have a markup id in
            // the page so Ajax can replace it.
            container.setOutputMarkupId(true);
            container.add(new Label("name", category.getName()));

            // For each category, create a list of key, value pairs.
            LoadableDetachableModel<List<Map.Entry<String, String>>> model = new LoadableDetachableModel<List<Map.Entry<String, String>>>() {
                @Override
                protected List<Map.Entry<String, String>> load() {
                    return new ArrayList<Map.Entry<String, String>>(category.getProperties().entrySet());
                }
            };

            // For each entry, create two labels: one for the property and one for the value.
            ListView<Map.Entry<String, String>> diagnosticsList = new ListView<Map.Entry<String, String>>("diagnosticsList", model) {
                @Override
                protected void populateItem(ListItem<Map.Entry<String, String>> item) {
                    Map.Entry<String, String> entry = item.getModelObject();
                    // The key is looked up through BundleUtil as a resource key, while the value
                    // is displayed as given.
                    item.add(new Label("property", BundleUtil.get().getStringLenient(entry.getKey())));
                    item.add(new Label("value", entry.getValue()));
                }
            };
            container.add(diagnosticsList);
            add(container);

            // Refresh button.
            AjaxLink<Object> refreshLink = new AjaxLink<Object>("refreshLink") {
                @Override
                public void onClick(AjaxRequestTarget target) {
                    // Re-rendering the container reloads the property model, so refreshed values
                    // appear. The set of categories stays as built.
                    target.add(container);
                }
            };
            add(refreshLink);
        }

    }

    private class RequestDiagnosticsFragment extends Fragment {

        public RequestDiagnosticsFragment(String id, String markupId, MarkupContainer markupProvider) {
            super(id, markupId, markupProvider);

            Form<?> form = new Form("form");
            final TextField<String> addressField = new TextField<>("address", Model.of(""));
            form.add(addressField);

            AjaxButton button = new AjaxButton("button") {
                @Override
                protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                    String address = addressField.getModelObject();
                    // The driver is read at click time, and the address goes to it exactly as
                    // entered. Nothing is added to the Ajax target, so the results appear only in
                    // the log, not on the page.
                    Map<String, String> properties = model.getObject().getRequestDiagnostics(address).getProperties();

                    // Each address gets its own logger name; for example, address "A1" logs to
                    // "RequestDiagnostics.A1". Every property becomes one INFO line of the form
                    // "key: value".
                    Logger log = Logger.getLogger(String.format("RequestDiagnostics.%s", address));
                    for (String key : properties.keySet()) {
                        log.info(String.format("%s: %s", key, properties.get(key)));
                    }
                }
            };
            form.add(button);

            add(form);
        }

    }


}
