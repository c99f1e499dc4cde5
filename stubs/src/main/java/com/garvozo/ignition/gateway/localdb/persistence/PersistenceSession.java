/* Stand-in for the Ignition gateway's PersistenceSession: a transaction on the internal database. */
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;

import simpleorm.dataset.SDataSet;
import simpleorm.dataset.SQuery;

public interface PersistenceSession extends AutoCloseable {

    <T extends PersistentRecord> List<T> query(SQuery<T> query);

    /**
     * The records created and changed in this session.
     */
    SDataSet getDataSet();

    void commit();

    void rollback();

    @Override
    void close();
}
