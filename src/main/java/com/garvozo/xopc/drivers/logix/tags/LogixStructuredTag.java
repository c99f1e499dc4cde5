/*
 * Holds one Logix tag whose type comes from a TemplateInstance, implementing LogixTag. It keeps
 * the same stored fields as the atomic variant, except that symbol type and tag type are read from
 * the template on each call. The parent address is derived once in the constructor from the
 * address string. Equality and hashing consider only program and address, so the template plays no
 * part in set or map lookups.
 */
package com.garvozo.xopc.drivers.logix.tags;

import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.logix.structs.TemplateInstance;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class LogixStructuredTag implements LogixTag {

    private final @Nullable String parentAddress;
    private final String program;
    private final String address;
    private final EPath.PaddedEPath tagPath;
    private final int[] dimensions;
    private final List<String> children;
    private final TemplateInstance template;

    public LogixStructuredTag(
        @Nullable String program,
        String address,
        EPath.PaddedEPath tagPath,
        int[] dimensions,
        List<String> children,
        TemplateInstance template
    ) {
        this.program = program;
        this.address = address;
        this.tagPath = tagPath;
        this.dimensions = dimensions;
        this.children = children;
        this.template = template;

        // Derived from address only: "Recipe[2]" gives "Recipe" and "Tank.Level" gives "Tank".
        this.parentAddress = LogixTag.deriveParentAddress(address);
    }

    @Override
    public Optional<String> getProgram() {
        return Optional.ofNullable(program);
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public Optional<String> getParentAddress() {
        return Optional.ofNullable(parentAddress);
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        return tagPath;
    }

    @Override
    public int[] getDimensions() {
        return dimensions;
    }

    @Override
    public List<String> getChildren() {
        return children;
    }

    public TemplateInstance getTemplate() {
        return template;
    }

    @Override
    public int getSymbolType() {
        // Delegates to the template with no null check, so a null template makes this and
        // getTagType throw NullPointerException.
        return template.getSymbolType();
    }

    @Override
    public int getTagType() {
        // The tag type is the handle from the template's attributes, unlike the atomic variant,
        // which masks its symbol type.
        return (template.getAttributes().getHandle());
    }

    @Override
    public String toString() {
        return "LogixStructuredTag{" +
            "program='" + program + '\'' +
            ", address='" + address + '\'' +
            ", dimensions=" + Arrays.toString(dimensions) +
            ", children=" + children +
            ", template=" + template +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogixStructuredTag that = (LogixStructuredTag) o;
        // Because getClass is used rather than instanceof, an atomic and a structured tag with the
        // same program and address are never equal.
        return Objects.equals(program, that.program) && Objects.equals(address, that.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(program, address);
    }

}
