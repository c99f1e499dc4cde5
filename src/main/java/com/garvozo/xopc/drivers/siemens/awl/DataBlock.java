/*
 * Pairs a data block's id with the Struct of its declared members; toString prints DB and the id,
 * then the struct, e.g. id 10 gives "DB10 " followed by the struct.
 */
package com.garvozo.xopc.drivers.siemens.awl;

import java.io.Serializable;

public class DataBlock implements Serializable {

    String id;
    Struct struct;

    public DataBlock(String id, Struct struct) {

        this.id = id;
        this.struct = struct;
    }

    public Struct getStruct() {
        return struct;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.format("DB%s %s", id, struct);
    }
}
