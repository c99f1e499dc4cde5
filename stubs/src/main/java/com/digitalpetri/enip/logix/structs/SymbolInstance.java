// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): a symbol (tag) of a Logix controller.
package com.digitalpetri.enip.logix.structs;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * One entry of a Get Instance Attribute List reply on the symbol class (0x6B): attributes 1 (name), 2 (type) and
 * 8 (array dimensions) of one symbol instance.
 */
public final class SymbolInstance {

    private final @Nullable String program;
    private final String name;
    private final int instanceId;
    private final int type;
    private final int d1Size;
    private final int d2Size;
    private final int d3Size;

    public SymbolInstance(
        @Nullable String program, String name, int instanceId, int type, int d1Size, int d2Size, int d3Size) {

        this.program = program;
        this.name = name;
        this.instanceId = instanceId;
        this.type = type;
        this.d1Size = d1Size;
        this.d2Size = d2Size;
        this.d3Size = d3Size;
    }

    /**
     * @return the program ({@code "Program:Name"}) this symbol is scoped to, or empty for controller scope.
     */
    public Optional<String> getProgram() {
        return Optional.ofNullable(program);
    }

    public String getName() {
        return name;
    }

    public int getInstanceId() {
        return instanceId;
    }

    /**
     * @return the symbol type word: bit 15 structured, bits 13-14 dimension count, bit 12 reserved, bits 0-11 the
     * atomic type code or template instance id.
     */
    public int getType() {
        return type;
    }

    public int getD1Size() {
        return d1Size;
    }

    public int getD2Size() {
        return d2Size;
    }

    public int getD3Size() {
        return d3Size;
    }

    @Override
    public String toString() {
        return "SymbolInstance{program=" + program + ", name=" + name + ", instanceId=" + instanceId +
            ", type=0x" + Integer.toHexString(type) + ", dims=[" + d1Size + "," + d2Size + "," + d3Size + "]}";
    }

}
