/* Stand-in for the Ignition gateway's ExtensionPointRecordMigrationStrategy: only the members this project calls. */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.localdb.persistence.AbstractField;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Describes how the records of one extension point type (a profile record plus a settings record joined by a foreign
 * key) become a resource of a resource type, with the settings fields renamed as given.
 */
public class ExtensionPointRecordMigrationStrategy implements IdbMigrationStrategy {

    private final String typeId;
    private final ResourceType resourceType;
    private final RecordMeta<?> profileMeta;
    private final ReferenceField<?> settingsRecordForeignKey;
    private final RecordMeta<?> settingsMeta;
    private final Map<AbstractField<?>, String> customFieldNames;

    private ExtensionPointRecordMigrationStrategy(Builder builder) {
        this.typeId = builder.typeId;
        this.resourceType = builder.resourceType;
        this.profileMeta = builder.profileMeta;
        this.settingsRecordForeignKey = builder.settingsRecordForeignKey;
        this.settingsMeta = builder.settingsMeta;
        this.customFieldNames = Map.copyOf(builder.encoder.customFieldNames);
    }

    public static Builder newBuilder(String typeId) {
        return new Builder(typeId);
    }

    public static class Builder {

        private final String typeId;
        private final SettingsEncoder encoder = new SettingsEncoder();
        private ResourceType resourceType;
        private RecordMeta<?> profileMeta;
        private ReferenceField<?> settingsRecordForeignKey;
        private RecordMeta<?> settingsMeta;

        private Builder(String typeId) {
            this.typeId = typeId;
        }

        public Builder resourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder profileMeta(RecordMeta<?> profileMeta) {
            this.profileMeta = profileMeta;
            return this;
        }

        public Builder settingsRecordForeignKey(ReferenceField<?> settingsRecordForeignKey) {
            this.settingsRecordForeignKey = settingsRecordForeignKey;
            return this;
        }

        public Builder settingsMeta(RecordMeta<?> settingsMeta) {
            this.settingsMeta = settingsMeta;
            return this;
        }

        public Builder settingsEncoder(Consumer<SettingsEncoder> customizer) {
            customizer.accept(encoder);
            return this;
        }

        public ExtensionPointRecordMigrationStrategy build() {
            return new ExtensionPointRecordMigrationStrategy(this);
        }
    }

    /**
     * How the settings record's fields are named in the resource's JSON.
     */
    public static class SettingsEncoder {

        private final Map<AbstractField<?>, String> customFieldNames = new LinkedHashMap<>();

        private SettingsEncoder() {
        }

        /**
         * Writes {@code field} under the (dotted) JSON path {@code name}.
         */
        public SettingsEncoder withCustomFieldName(AbstractField<?> field, String name) {
            customFieldNames.put(field, name);
            return this;
        }
    }
}
