/*
 * Describes one declared member of a struct, UDT or data block: its name and either a plain Type
 * or a nested Struct, optionally as an array with one Dim per dimension. The UDT name or string
 * length is captured only in the constructor, so it must be set on the Type before the Assignment
 * is built. getElementCount multiplies the dimension sizes.
 */
package com.garvozo.xopc.drivers.siemens.awl;

import java.io.Serializable;

public class Assignment implements Serializable {

    private String name;
    private Type type;
    /**
     * Only the two array constructors set array and dims; other instances keep zero-length dims,
     * which gives an element count of 1.
     */
    private boolean array = false;
    private Dim[] dims = new Dim[0];
    private Struct struct;
    private String udtName;
    /**
     * Stays -1 unless the type is STRING.
     */
    private int length = -1;


    public Assignment(String name, Type type) {
        this.name = name;
        this.type = type;
        // The parser sets these on the shared constant for each declaration: keep this declaration's own.
        if (type == Type.UDT) {
            this.udtName = type.getUdtName();
        }
        if (type == Type.STRING) {
            this.length = type.getLength();
        }
    }

    public Assignment(String name, Struct struct) {
        this.name = name;
        this.struct = struct;
        // Struct members always report Type.STRUCT and carry no UDT name or length.
        this.type = Type.STRUCT;
    }


    public Assignment(String name, Type type, Dim[] dims) {
        this(name, type);
        this.dims = dims;
        this.array = true;
    }

    public Assignment(String name, Struct struct, Dim[] dims) {
        this(name, struct);
        this.dims = dims;
        this.array = true;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getUdtName() {
        return udtName;
    }

    public int getLength() {
        return length;
    }

    public Struct getStruct() {
        return struct;
    }

    public Dim[] getDims() {
        return dims;
    }

    // The number of elements: 1 unless this is an array.
    public int getElementCount() {
        int count = 1;
        for (Dim d : dims) {
            // Both bounds are inclusive, e.g. dimensions 0..9 and 1..3 give 10 * 3 = 30 elements.
            count *= d.dim2 - d.dim1 + 1;
        }
        return count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // A nested struct is printed instead of the type when one is present.
        sb.append(name).append(":").append(struct != null ? struct : type);

        if (array) {
            for (Dim d : dims) {
                sb.append("[").append(d.dim2).append("]");
            }
        }
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Lower and upper bounds of one array dimension, created through of.
     */
    public static class Dim implements Serializable {

        final int dim1;
        final int dim2;

        private Dim(int dim1, int dim2) {
            this.dim1 = dim1;
            this.dim2 = dim2;
        }

        public static Dim of(int d1, int d2) {
            return new Dim(d1, d2);
        }
    }

}
