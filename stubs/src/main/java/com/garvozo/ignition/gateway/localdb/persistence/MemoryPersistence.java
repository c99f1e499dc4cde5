/*
 * Stand-in for the Ignition gateway's internal database: the records live in memory for as long as the gateway runs.
 * A session's new records are stored when it commits.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import simpleorm.dataset.SDataSet;
import simpleorm.dataset.SQuery;

public class MemoryPersistence implements PersistenceInterface {

    private final List<PersistentRecord> records = new CopyOnWriteArrayList<>();

    @Override
    public PersistenceSession getSession() {
        SDataSet dataSet = new SDataSet();
        return new PersistenceSession() {
            @Override
            public <T extends PersistentRecord> List<T> query(SQuery<T> query) {
                return MemoryPersistence.this.query(query);
            }

            @Override
            public SDataSet getDataSet() {
                return dataSet;
            }

            @Override
            public void commit() {
                records.addAll(dataSet.records());
                dataSet.records().clear();
            }

            @Override
            public void rollback() {
                dataSet.records().clear();
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public <T extends PersistentRecord> T queryOne(SQuery<T> query) {
        List<T> found = query(query);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public <T extends PersistentRecord> T createNew(RecordMeta<T> meta, SDataSet dataSet) {
        try {
            T record = meta.getRecordClass().getConstructor().newInstance();
            dataSet.records().add(record);
            return record;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T extends PersistentRecord> List<T> query(SQuery<T> query) {
        List<T> found = new ArrayList<>();
        for (PersistentRecord record : records) {
            if (record.getMeta() == query.getMeta() && matches(record, query.getEqualities())) {
                found.add(query.getMeta().getRecordClass().cast(record));
            }
        }
        return found;
    }

    private static boolean matches(PersistentRecord record, Map<AbstractField<?>, Object> equalities) {
        return equalities.entrySet().stream().allMatch(e -> Objects.equals(record.get(e.getKey()), e.getValue()));
    }
}
