/* Stand-in for the Ignition platform's Resource: a named configuration resource and its data files, by key. */
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.ImmutableBytes;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class Resource {

    private final String name;
    private final Map<String, ImmutableBytes> data;

    public Resource(String name, Map<String, ImmutableBytes> data) {
        this.name = name;
        this.data = Map.copyOf(data);
    }

    public String getName() {
        return name;
    }

    public Optional<ImmutableBytes> getData(String key) {
        return Optional.ofNullable(data.get(key));
    }

    public Map<String, ImmutableBytes> getData() {
        return data;
    }

    /**
     * A builder holding this resource's data, to change some of it.
     */
    public Builder toBuilder() {
        return new Builder(name, data);
    }

    public static final class Builder {

        private final String name;
        private final Map<String, ImmutableBytes> data;

        private Builder(String name, Map<String, ImmutableBytes> data) {
            this.name = name;
            this.data = new LinkedHashMap<>(data);
        }

        public Builder putData(String key, String text) {
            data.put(key, new ImmutableBytes(text.getBytes(StandardCharsets.UTF_8)));
            return this;
        }

        public Resource build() {
            return new Resource(name, data);
        }
    }
}
