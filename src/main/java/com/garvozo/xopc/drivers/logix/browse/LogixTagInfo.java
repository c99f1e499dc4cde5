/*
 * Holds an address, a type code, array dimensions and an optional template, and derives the tag's
 * shape from the template and dimensions alone.
 */
package com.garvozo.xopc.drivers.logix.browse;

import com.digitalpetri.enip.logix.structs.TemplateInstance;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class LogixTagInfo {

    private final String address;
    private final int tagType;
    private final int[] dimensions;
    private final TemplateInstance template;

    public LogixTagInfo(String address, int tagType, int[] dimensions, @Nullable TemplateInstance template) {
        this.address = address;
        this.tagType = tagType;
        this.dimensions = dimensions;
        this.template = template;
    }

    public String getAddress() {
        return address;
    }

    public int getTagType() {
        return tagType;
    }

    public Optional<TemplateInstance> getTemplate() {
        return Optional.ofNullable(template);
    }

    /**
     * Atomic means no template was given; the type code is not consulted.
     */
    public boolean isAtomic() {
        return template == null;
    }

    public boolean isStructured() {
        return !isAtomic();
    }

    /**
     * An empty dimensions array means scalar; a length of one or more means array.
     */
    public boolean isScalar() {
        return dimensions.length == 0;
    }

    public boolean isArray() {
        return !isScalar();
    }

}
