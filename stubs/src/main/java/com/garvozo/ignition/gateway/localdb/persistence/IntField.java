/* Stand-in for the Ignition gateway's IntField: only the members this project calls. */
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class IntField extends AbstractField<Integer> {

    public IntField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    @Override
    public IntField setDefault(Integer defaultValue) {
        super.setDefault(defaultValue);
        return this;
    }
}
