/* Stand-in for the Ignition gateway's LongField: only the members this project calls. */
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class LongField extends AbstractField<Long> {

    public LongField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    @Override
    public LongField setDefault(Long defaultValue) {
        super.setDefault(defaultValue);
        return this;
    }
}
