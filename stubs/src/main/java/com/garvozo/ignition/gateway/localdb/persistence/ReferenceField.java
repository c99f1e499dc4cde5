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

    /**
     * A reference keyed by the given fields; the first is the foreign key column.
     */
    public ReferenceField(RecordMeta<?> meta, RecordMeta<R> referencedMeta, String name, simpleorm.dataset.SFieldScalar[] keys) {
        this(meta, referencedMeta, name, (LongField) keys[0]);
    }

    public LongField foreignKey() {
        return foreignKey;
    }
}
