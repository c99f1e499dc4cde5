// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): template object attributes.
package com.digitalpetri.enip.logix.structs;

/**
 * Attributes 1, 2, 4 and 5 of a template (class 0x6C) instance.
 */
public final class TemplateAttributes {

    private final int handle;
    private final int memberCount;
    private final int objectDefinitionSize;
    private final int structureSize;

    /**
     * @param handle               attribute 1, the structure handle used in Read/Write Tag data.
     * @param memberCount          attribute 2, the number of members.
     * @param objectDefinitionSize attribute 4, the size of the template definition in 32-bit words.
     * @param structureSize        attribute 5, the size in bytes of one structure value.
     */
    public TemplateAttributes(int handle, int memberCount, int objectDefinitionSize, int structureSize) {
        this.handle = handle;
        this.memberCount = memberCount;
        this.objectDefinitionSize = objectDefinitionSize;
        this.structureSize = structureSize;
    }

    public int getHandle() {
        return handle;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getObjectDefinitionSize() {
        return objectDefinitionSize;
    }

    public int getStructureSize() {
        return structureSize;
    }

    @Override
    public String toString() {
        return "TemplateAttributes{handle=0x" + Integer.toHexString(handle) + ", memberCount=" + memberCount +
            ", objectDefinitionSize=" + objectDefinitionSize + ", structureSize=" + structureSize + "}";
    }

}
