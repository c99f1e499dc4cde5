/* Stand-in for the Ignition gateway's ReferenceField: a link to a record of another type through a foreign key field. */
package com.garvozo.ignition.gateway.localdb.persistence;

public class ReferenceField<R extends PersistentRecord> extends AbstractField<R> {

    private final RecordMeta<R> referencedMeta;
    private final LongField foreignKey;

    public ReferenceField(RecordMeta<?> meta, RecordMeta<R> referencedMeta, String name, LongField foreignKey) {
        super(meta, name);
        this.referencedMeta = referencedMeta;
        this.foreignKey = foreignKey;
    }

    LongField foreignKey() {
        return foreignKey;
    }
}
