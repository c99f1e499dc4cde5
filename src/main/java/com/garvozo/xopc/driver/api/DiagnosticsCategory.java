package com.garvozo.xopc.driver.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of diagnostic properties. Property keys are bundle keys; values are kept as text.
 */
public class DiagnosticsCategory implements Comparable<DiagnosticsCategory> {

    private final String name;
    private final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * @param name the name of the category.
     */
    public DiagnosticsCategory(String name) {
        this.name = name;
    }

    /**
     * @return the name of the category.
     */
    public String getName() {
        return name;
    }

    /**
     * Set a property.
     *
     * @param key   the property's key.
     * @param value the property's value; {@code null} shows as an empty value.
     */
    public synchronized void updateProperty(String key, Object value) {
        properties.put(key, value != null ? String.valueOf(value) : "");
    }

    /**
     * @return a copy of the properties, in the order they were first set.
     */
    public synchronized Map<String, String> getProperties() {
        return new LinkedHashMap<>(properties);
    }

    @Override
    public int compareTo(DiagnosticsCategory o) {
        return name.compareTo(o.name);
    }

    @Override
    public String toString() {
        return String.format("DiagnosticsCategory[%s]", name);
    }

}
