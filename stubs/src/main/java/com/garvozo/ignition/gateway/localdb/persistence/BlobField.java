/* Stand-in for the Ignition gateway's BlobField: only the members this project calls. */
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class BlobField extends AbstractField<byte[]> {

    public BlobField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }
}
