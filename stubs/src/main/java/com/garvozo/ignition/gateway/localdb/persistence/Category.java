/* Stand-in for the Ignition gateway's record Category: a titled group of fields in a settings form. */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Category {

    private final String titleKey;
    private final int order;
    private final boolean advanced;
    private final List<AbstractField<?>> fields = new ArrayList<>();

    public Category(String titleKey, int order) {
        this(titleKey, order, false);
    }

    public Category(String titleKey, int order, boolean advanced) {
        this.titleKey = titleKey;
        this.order = order;
        this.advanced = advanced;
    }

    public Category include(AbstractField<?>... fields) {
        this.fields.addAll(Arrays.asList(fields));
        return this;
    }
}
