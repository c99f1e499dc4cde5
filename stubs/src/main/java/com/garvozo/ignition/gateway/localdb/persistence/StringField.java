/* Stand-in for the Ignition gateway's StringField: only the members this project calls. */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.wicket.validation.IValidator;

import simpleorm.dataset.SFieldFlags;

public class StringField extends AbstractField<String> {

    private final int maxLength;
    private final List<IValidator<String>> validators = new CopyOnWriteArrayList<>();
    private volatile boolean unique;

    public StringField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        this(meta, name, Integer.MAX_VALUE, flags);
    }

    public StringField(RecordMeta<?> meta, String name, int maxLength, SFieldFlags... flags) {
        super(meta, name, flags);
        this.maxLength = maxLength;
    }

    @Override
    public StringField setDefault(String defaultValue) {
        super.setDefault(defaultValue);
        return this;
    }

    /**
     * Whether no two records may have the same value.
     */
    public StringField setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    public void addValidator(IValidator<String> validator) {
        validators.add(validator);
    }
}
