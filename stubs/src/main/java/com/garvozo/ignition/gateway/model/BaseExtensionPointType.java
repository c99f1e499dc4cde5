/* Stand-in for the Ignition gateway's BaseExtensionPointType: an extension point type with a type id and bundle keys. */
package com.garvozo.ignition.gateway.model;

public abstract class BaseExtensionPointType implements ExtensionPointType {

    private final String typeId;
    private final String nameKey;
    private final String descriptionKey;

    protected BaseExtensionPointType(String typeId, String nameKey, String descriptionKey) {
        this.typeId = typeId;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
    }

    @Override
    public String getTypeId() {
        return typeId;
    }

    @Override
    public String getName() {
        return nameKey;
    }
}
