/* Stand-in for the Ignition platform's ResourceBuilder: collects the data files of a resource being made. */
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.ImmutableBytes;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceBuilder {

    private final Map<String, ImmutableBytes> data = new LinkedHashMap<>();

    public ResourceBuilder putData(String key, String text) {
        data.put(key, new ImmutableBytes(text.getBytes(StandardCharsets.UTF_8)));
        return this;
    }

    /**
     * @return the data files put so far, by key.
     */
    public Map<String, ImmutableBytes> getData() {
        return data;
    }
}
