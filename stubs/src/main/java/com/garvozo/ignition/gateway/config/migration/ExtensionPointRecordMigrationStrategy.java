/* Stand-in for the Ignition gateway's ExtensionPointRecordMigrationStrategy: only the members this project calls. */
package com.garvozo.ignition.gateway.config.migration;

import com.google.gson.JsonObject;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.gateway.localdb.persistence.AbstractField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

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
    private final Set<AbstractField<?>> ignoredFields;
    private final RecordEncodingDelegate settingsEncoder;
    private final ResourceMigrationAugmenter augmenter;
    private final Map<String, Map<String, ImmutableBytes>> migratedData = new LinkedHashMap<>();

    private ExtensionPointRecordMigrationStrategy(Builder builder) {
        this.typeId = builder.typeId;
        this.resourceType = builder.resourceType;
        this.profileMeta = builder.profileMeta;
        this.settingsRecordForeignKey = builder.settingsRecordForeignKey;
        this.settingsMeta = builder.settingsMeta;
        this.customFieldNames = Map.copyOf(builder.encoder.customFieldNames);
        this.ignoredFields = Set.copyOf(builder.encoder.ignoredFields);
        this.settingsEncoder = builder.settingsEncoder;
        this.augmenter = builder.augmenter;
    }

    /**
     * Migrates the legacy records of this strategy's type: each profile record whose Type is this type, with the
     * settings record that references it, becomes the config of a resource named after the profile's Name:
     * {@code {"type": .., "profile": {"description": .., "enabled": ..}, "settings": {..}}}.
     *
     * @param tables the legacy records by table name, each a map of column name to value.
     * @return the resource configs by resource name.
     */
    public Map<String, JsonObject> migrate(Map<String, List<Map<String, Object>>> tables) {
        Map<String, JsonObject> resources = new LinkedHashMap<>();

        for (Map<String, Object> profile : tables.getOrDefault(profileMeta.getTableName(), List.of())) {
            if (!typeId.equals(profile.get("Type"))) {
                continue;
            }
            Object id = profile.get("Id");
            String foreignKey = settingsRecordForeignKey.foreignKey().getName();
            Map<String, Object> settings = tables.getOrDefault(settingsMeta.getTableName(), List.<Map<String, Object>>of())
                .stream()
                .filter(record -> String.valueOf(record.get(foreignKey)).equals(String.valueOf(id)))
                .findFirst()
                .orElse(Map.of());

            JsonObject settingsJson = new JsonObject();
            for (AbstractField<?> field : settingsMeta.fields()) {
                if (field instanceof ReferenceField<?> || field.getName().equals(foreignKey)
                    || ignoredFields.contains(field)) {
                    continue;
                }
                Object value = settings.containsKey(field.getName()) ? settings.get(field.getName()) : field.getDefault();
                String path = customFieldNames.getOrDefault(field, field.getName());
                put(settingsJson, path, value);
            }

            if (settingsEncoder != null || augmenter != null) {
                // the hook's own encoder and augmenter work on the records themselves
                PersistentRecord profileRecord = record(profileMeta, profile);
                PersistentRecord settingsRecord = record(settingsMeta, settings);
                if (settingsEncoder != null) {
                    settingsJson = settingsEncoder.encodeRecord(new RecordEncodingContext(settingsRecord))
                        .unwrap().getAsJsonObject();
                }
                if (augmenter != null) {
                    ResourceBuilder resourceBuilder = new ResourceBuilder();
                    augmenter.augment(new MigrationContext(), profileRecord, settingsRecord, resourceBuilder);
                    migratedData.put(String.valueOf(profile.get("Name")), Map.copyOf(resourceBuilder.getData()));
                }
            }

            JsonObject profileJson = new JsonObject();
            put(profileJson, "description", profile.getOrDefault("Description", ""));
            put(profileJson, "enabled", profile.getOrDefault("Enabled", true));

            JsonObject config = new JsonObject();
            config.addProperty("type", typeId);
            config.add("profile", profileJson);
            config.add("settings", settingsJson);
            resources.put(String.valueOf(profile.get("Name")), config);
        }

        return resources;
    }

    /**
     * The data files the resource migration augmenter made for a migrated resource (e.g. an address map file).
     *
     * @param resourceName the name of a resource {@link #migrate} returned.
     * @return the data files by key; empty if none.
     */
    public Map<String, ImmutableBytes> getMigratedData(String resourceName) {
        return migratedData.getOrDefault(resourceName, Map.of());
    }

    /**
     * A record of {@code meta}'s class holding the legacy values (enum fields take the value's name).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static PersistentRecord record(RecordMeta<?> meta, Map<String, Object> values) {
        PersistentRecord record;
        try {
            record = meta.getRecordClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make a " + meta.getRecordClass().getName(), e);
        }
        for (AbstractField<?> field : meta.fields()) {
            if (field instanceof ReferenceField<?> || !values.containsKey(field.getName())) {
                continue;
            }
            Object value = values.get(field.getName());
            if (field instanceof EnumField<?> enumField && value != null) {
                value = Enum.valueOf((Class) enumField.getEnumClass(), value.toString());
            }
            record.setFieldValue((AbstractField) field, value);
        }
        return record;
    }

    /**
     * Writes {@code value} under the (dotted) JSON path {@code path}, making the objects on the way.
     */
    static void put(JsonObject json, String path, Object value) {
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length - 1; i++) {
            if (!json.has(names[i])) {
                json.add(names[i], new JsonObject());
            }
            json = json.getAsJsonObject(names[i]);
        }
        String name = names[names.length - 1];
        if (value instanceof Number number) {
            json.addProperty(name, number);
        } else if (value instanceof Boolean bool) {
            json.addProperty(name, bool);
        } else if (value != null) {
            json.addProperty(name, value instanceof Enum<?> e ? e.name() : value.toString());
        }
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
        private RecordEncodingDelegate settingsEncoder;
        private ResourceMigrationAugmenter augmenter;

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

        public Builder withSettingsEncoder(RecordEncodingDelegate settingsEncoder) {
            this.settingsEncoder = settingsEncoder;
            return this;
        }

        public Builder resourceMigrationAugmenter(ResourceMigrationAugmenter augmenter) {
            this.augmenter = augmenter;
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
        private final Set<AbstractField<?>> ignoredFields = new HashSet<>();

        private SettingsEncoder() {
        }

        /**
         * Writes {@code field} under the (dotted) JSON path {@code name}.
         */
        public SettingsEncoder withCustomFieldName(AbstractField<?> field, String name) {
            customFieldNames.put(field, name);
            return this;
        }

        /**
         * Leaves {@code field} out of the resource's JSON (e.g. when an augmenter moves it into a data file).
         */
        public SettingsEncoder ignoreField(AbstractField<?> field) {
            ignoredFields.add(field);
            return this;
        }

        public SettingsEncoder build() {
            return this;
        }
    }

    /**
     * Adds to a migrated resource, e.g. data files taken from the legacy settings record.
     */
    public interface ResourceMigrationAugmenter {
        void augment(
            MigrationContext context,
            PersistentRecord profileRecord,
            @Nullable PersistentRecord settingsRecord,
            ResourceBuilder resourceBuilder
        );
    }
}
