/* Stand-in for the Ignition gateway's SchemaUpdater: creates and updates the tables of record types. */
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.sql.SQLException;

public interface SchemaUpdater {

    void updatePersistentRecords(RecordMeta<?>... metas) throws SQLException;
}
