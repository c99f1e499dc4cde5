/* Stand-in for the Ignition gateway's PersistenceInterface: access to the internal database's records. */
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SDataSet;
import simpleorm.dataset.SQuery;

public interface PersistenceInterface {

    PersistenceSession getSession();

    /**
     * The first record the query finds, or null.
     */
    <T extends PersistentRecord> T queryOne(SQuery<T> query);

    /**
     * A new record of the given type, added to {@code dataSet}; stored when the session that owns the data set commits.
     */
    <T extends PersistentRecord> T createNew(RecordMeta<T> meta, SDataSet dataSet);
}
