// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): a structure template.
package com.digitalpetri.enip.logix.structs;

import java.util.List;

/**
 * A structure template (class 0x6C instance) read with the Read Template service.
 */
public final class TemplateInstance {

    private final String name;
    private final int symbolType;
    private final TemplateAttributes attributes;
    private final List<TemplateMember> members;

    public TemplateInstance(String name, int symbolType, TemplateAttributes attributes, List<TemplateMember> members) {
        this.name = name;
        this.symbolType = symbolType;
        this.attributes = attributes;
        this.members = members;
    }

    public String getName() {
        return name;
    }

    public int getSymbolType() {
        return symbolType;
    }

    /**
     * @return the template's instance id: the low 12 bits of the symbol type.
     */
    public int getInstanceId() {
        return symbolType & 0xFFF;
    }

    public TemplateAttributes getAttributes() {
        return attributes;
    }

    public List<TemplateMember> getMembers() {
        return members;
    }

    @Override
    public String toString() {
        return "TemplateInstance{name=" + name + ", instanceId=" + getInstanceId() + ", attributes=" + attributes +
            ", members=" + members + "}";
    }

}
