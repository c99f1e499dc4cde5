// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): one member of a template.
package com.digitalpetri.enip.logix.structs;

/**
 * A member of a structure template.
 */
public final class TemplateMember {

    private final String name;
    private final int infoWord;
    private final int symbolType;
    private final int offset;

    /**
     * @param name       the member name.
     * @param infoWord   the array size for array members, the bit number for BOOL members, else 0.
     * @param symbolType the member's symbol type word.
     * @param offset     the byte offset of the member in the structure.
     */
    public TemplateMember(String name, int infoWord, int symbolType, int offset) {
        this.name = name;
        this.infoWord = infoWord;
        this.symbolType = symbolType;
        this.offset = offset;
    }

    public String getName() {
        return name;
    }

    public int getInfoWord() {
        return infoWord;
    }

    public int getSymbolType() {
        return symbolType;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "TemplateMember{name=" + name + ", infoWord=" + infoWord +
            ", symbolType=0x" + Integer.toHexString(symbolType) + ", offset=" + offset + "}";
    }

}
