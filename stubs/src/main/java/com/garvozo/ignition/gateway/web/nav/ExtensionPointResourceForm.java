/* Stand-in for the Ignition gateway's ExtensionPointResourceForm: the web form for a resource of an extension point type. */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.Set;

/**
 * A form made of the profile schema (settings common to all types) and the type's settings schema; categories
 * named in {@code advancedCategories} are shown collapsed.
 */
public class ExtensionPointResourceForm implements WebUiComponent {

    private final ResourceType resourceType;
    private final String resourceNoun;
    private final String typeId;
    private final JsonObject profileSchema;
    private final JsonObject settingsSchema;
    private final Set<String> advancedCategories;

    public ExtensionPointResourceForm(ResourceType resourceType,
                                      String resourceNoun,
                                      String typeId,
                                      JsonObject profileSchema,
                                      JsonObject settingsSchema,
                                      Set<String> advancedCategories) {
        this.resourceType = resourceType;
        this.resourceNoun = resourceNoun;
        this.typeId = typeId;
        this.profileSchema = profileSchema;
        this.settingsSchema = settingsSchema;
        this.advancedCategories = Set.copyOf(advancedCategories);
    }
}
