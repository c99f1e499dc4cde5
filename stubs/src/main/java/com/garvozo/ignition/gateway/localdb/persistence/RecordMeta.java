/* Stand-in for the Ignition gateway's RecordMeta: a record type, with its class, table name and fields. */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordMeta<T extends PersistentRecord> {

    private final Class<T> recordClass;
    private final String tableName;
    private final List<AbstractField<?>> fields = new CopyOnWriteArrayList<>();

    public RecordMeta(Class<T> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
    }

    void addField(AbstractField<?> field) {
        fields.add(field);
    }

    public Class<T> getRecordClass() {
        return recordClass;
    }

    public String getTableName() {
        return tableName;
    }

    public List<AbstractField<?>> fields() {
        return fields;
    }

    @Override
    public String toString() {
        return "RecordMeta[" + tableName + ", " + recordClass.getName() + "]";
    }
}
