/* Stand-in for the Ignition gateway's EnumField: only the members this project calls. */
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class EnumField<E extends Enum<E>> extends AbstractField<E> {

    private final Class<E> enumClass;

    public EnumField(RecordMeta<?> meta, String name, Class<E> enumClass, SFieldFlags... flags) {
        super(meta, name, flags);
        this.enumClass = enumClass;
    }

    public Class<E> getEnumClass() {
        return enumClass;
    }

    @Override
    public EnumField<E> setDefault(E defaultValue) {
        super.setDefault(defaultValue);
        return this;
    }
}
