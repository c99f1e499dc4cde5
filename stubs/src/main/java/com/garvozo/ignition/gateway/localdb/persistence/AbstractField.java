/* Stand-in for the Ignition gateway's persistent record field: the column of a record type, with its flags, default and form settings. */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public abstract class AbstractField<T> implements SFieldScalar {

    private final String name;
    private final Set<SFieldFlags> flags = EnumSet.noneOf(SFieldFlags.class);
    private final FormMeta formMeta = new FormMeta();
    private volatile T defaultValue;

    protected AbstractField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        this.name = name;
        if (flags != null) {
            this.flags.addAll(Arrays.asList(flags));
        }
        meta.addField(this);
    }

    public String getName() {
        return name;
    }

    /**
     * The value a record has for this field until one is set.
     */
    public T getDefault() {
        return defaultValue;
    }

    public AbstractField<T> setDefault(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public FormMeta getFormMeta() {
        return formMeta;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + (flags.isEmpty() ? "" : " " + flags) + "]";
    }
}
