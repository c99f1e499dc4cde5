/*
 * Holds one Logix tag whose type is known only through a symbol-type integer, implementing
 * LogixTag. The constructor stores the given values and computes the parent address once, so the
 * getters are plain reads. Equality and hashing use only program and address, so two instances
 * with different paths, dimensions or symbol types but the same scoped name compare equal.
 */
package com.garvozo.xopc.drivers.logix.tags;

import com.digitalpetri.enip.cip.epath.EPath;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class LogixAtomicTag implements LogixTag {

    private final @Nullable String parentAddress;
    private final String program;
    private final String address;
    private final EPath.PaddedEPath tagPath;
    private final int[] dimensions;
    private final List<String> children;

    private final int symbolType;

    public LogixAtomicTag(
        @Nullable String program,
        String address,
        EPath.PaddedEPath tagPath,
        int[] dimensions,
        List<String> children,
        int symbolType
    ) {
        this.program = program;
        this.address = address;
        this.tagPath = tagPath;
        this.dimensions = dimensions;
        this.children = children;
        this.symbolType = symbolType;

        // Derived from address alone after the other fields are set; a top-level name such as
        // "Motor" yields null, so getParentAddress then returns an empty Optional.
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

    @Override
    public int getSymbolType() {
        return symbolType;
    }

    @Override
    public int getTagType() {
        // Keeps the low 12 bits of the symbol type and drops the top four, e.g. 0x80C4 becomes
        // 0x0C4.
        return symbolType & 0x0FFF;
    }

    @Override
    public String toString() {
        return "LogixAtomicTag{" +
            "program='" + program + '\'' +
            ", address='" + address + '\'' +
            ", dimensions=" + Arrays.toString(dimensions) +
            ", children=" + children +
            ", symbolType=" + symbolType +
            ", tagType=" + getTagType() +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogixAtomicTag that = (LogixAtomicTag) o;
        // A null program matches only another null program; tag path, dimensions, children and
        // symbol type are ignored here.
        return Objects.equals(program, that.program) && Objects.equals(address, that.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(program, address);
    }

}
