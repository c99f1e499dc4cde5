/* Stand-in for the Ignition gateway's PersistentRecord: a record whose field values are kept in a map. */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.HashMap;
import java.util.Map;

public abstract class PersistentRecord {

    private final Map<AbstractField<?>, Object> values = new HashMap<>();

    public abstract RecordMeta<?> getMeta();

    public String getString(StringField field) {
        return get(field);
    }

    public void setString(StringField field, String value) {
        set(field, value);
    }

    public Integer getInt(IntField field) {
        return get(field);
    }

    public void setInt(IntField field, Integer value) {
        set(field, value);
    }

    public Long getLong(LongField field) {
        return get(field);
    }

    public Boolean getBoolean(BooleanField field) {
        return get(field);
    }

    public void setBoolean(BooleanField field, Boolean value) {
        set(field, value);
    }

    public byte[] getBytes(BlobField field) {
        return get(field);
    }

    public <E extends Enum<E>> E getEnum(EnumField<E> field) {
        return get(field);
    }

    public <E extends Enum<E>> void setEnum(EnumField<E> field, E value) {
        set(field, value);
    }

    /**
     * Links this record to {@code record}; the foreign key field takes the referenced record's identity.
     */
    public <R extends PersistentRecord> void setReference(ReferenceField<R> field, R record) {
        set(field, record);
        set(field.foreignKey(), record == null ? null : ((PersistentRecord) record).identity());
    }

    private Long identity() {
        for (AbstractField<?> field : getMeta().fields()) {
            if (field instanceof IdentityField id) {
                return getLong(id);
            }
        }
        return null;
    }

    /**
     * The value of any field of this record.
     */
    public <T> T getFieldValue(AbstractField<T> field) {
        return get(field);
    }

    /**
     * Set the value of any field of this record.
     */
    public <T> void setFieldValue(AbstractField<T> field, T value) {
        set(field, value);
    }

    @SuppressWarnings("unchecked")
    synchronized <T> T get(AbstractField<T> field) {
        return values.containsKey(field) ? (T) values.get(field) : field.getDefault();
    }

    private synchronized <T> void set(AbstractField<T> field, T value) {
        values.put(field, value);
    }
}
