/* Stand-in for the Ignition gateway's BooleanField: only the members this project calls. */
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class BooleanField extends AbstractField<Boolean> {

    public BooleanField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    @Override
    public BooleanField setDefault(Boolean defaultValue) {
        super.setDefault(defaultValue);
        return this;
    }
}
