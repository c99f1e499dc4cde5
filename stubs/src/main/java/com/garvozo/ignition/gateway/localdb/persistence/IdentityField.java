/* Stand-in for the Ignition gateway's IdentityField: the generated "Id" primary key of a record type. */
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class IdentityField extends LongField {

    public IdentityField(RecordMeta<?> meta) {
        super(meta, "Id", SFieldFlags.SPRIMARY_KEY);
    }
}
