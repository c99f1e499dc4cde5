/* Stand-in for the Ignition gateway's DefaultRecordEncodingDelegate: writes each field of a record under its JSON name. */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.localdb.persistence.AbstractField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Each field of the record goes under its custom (dotted) name, or its own name; ignored fields, references and
 * their foreign keys are left out.
 */
public class DefaultRecordEncodingDelegate implements RecordEncodingDelegate {

    private final Map<AbstractField<?>, String> customFieldNames;
    private final Set<AbstractField<?>> ignored;

    private DefaultRecordEncodingDelegate(Builder builder) {
        this.customFieldNames = Map.copyOf(builder.customFieldNames);
        this.ignored = Set.copyOf(builder.ignored);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public JsonElement encodeRecord(RecordEncodingContext context) {
        PersistentRecord record = context.getRecord();
        Set<AbstractField<?>> foreignKeys = new HashSet<>();
        for (AbstractField<?> field : record.getMeta().fields()) {
            if (field instanceof ReferenceField<?> reference) {
                foreignKeys.add(reference.foreignKey());
            }
        }

        JsonObject json = new JsonObject();
        for (AbstractField<?> field : record.getMeta().fields()) {
            if (ignored.contains(field) || field instanceof ReferenceField<?> || foreignKeys.contains(field)) {
                continue;
            }
            ExtensionPointRecordMigrationStrategy.put(json.unwrap().getAsJsonObject(),
                customFieldNames.getOrDefault(field, field.getName()), record.getFieldValue(field));
        }
        return json;
    }

    public static class Builder {

        private final Map<AbstractField<?>, String> customFieldNames = new LinkedHashMap<>();
        private final Set<AbstractField<?>> ignored = new HashSet<>();

        private Builder() {
        }

        public Builder withCustomFieldName(AbstractField<?> field, String name) {
            customFieldNames.put(field, name);
            return this;
        }

        public Builder ignoreField(AbstractField<?> field) {
            ignored.add(field);
            return this;
        }

        public DefaultRecordEncodingDelegate build() {
            return new DefaultRecordEncodingDelegate(this);
        }
    }
}
