/*
 * Names a user-defined type and holds the Struct of its members, as kept in AWL's UDT list;
 * toString prints UDT, the name, then the struct.
 */
package com.garvozo.xopc.drivers.siemens.awl;

import java.io.Serializable;

public class UserDefinedType implements Serializable {

    private final String name;
    private final Struct struct;

    public UserDefinedType(String name, Struct struct) {
        this.name = name;
        this.struct = struct;
    }

    public String getName() {
        return name;
    }

    public Struct getStruct() {
        return struct;
    }

    @Override
    public String toString() {
        return String.format("UDT %s %s", name, struct);
    }
}
