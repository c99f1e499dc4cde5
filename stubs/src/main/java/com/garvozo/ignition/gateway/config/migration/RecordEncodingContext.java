/* Stand-in for the Ignition gateway's RecordEncodingContext: the legacy settings record being encoded to JSON. */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

public class RecordEncodingContext {

    private final PersistentRecord record;

    public RecordEncodingContext(PersistentRecord record) {
        this.record = record;
    }

    public PersistentRecord getRecord() {
        return record;
    }
}
