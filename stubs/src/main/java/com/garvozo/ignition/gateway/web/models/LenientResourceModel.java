/* Stand-in for the Ignition gateway's LenientResourceModel: only the members this project calls. */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.common.BundleUtil;

import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * A model of the bundle string for a key; an unknown key gives the key itself instead of failing.
 */
public class LenientResourceModel extends AbstractReadOnlyModel<String> {

    private final String key;

    public LenientResourceModel(String key) {
        this.key = key;
    }

    @Override
    public String getObject() {
        return BundleUtil.get().getStringLenient(key);
    }
}
