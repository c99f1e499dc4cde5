/*
 * Defines shared value encodings plus three category enums, Binary, Counter and Analog, that each
 * list the encodings allowed in that category and map back to the shared constant through getType.
 */
package com.garvozo.xopc.drivers.dnp3.util;

public enum Dnp3ValueType {
    INTEGER, SHORT, FLOAT, DOUBLE, PACKED, WITH_FLAGS, VARIATION_0;

    /**
     * Lets callers handle a constant from any category enum by its shared encoding.
     */
    public interface Dnp3ScalarValueType {
        Dnp3ValueType getType();
    }

    public enum Binary implements Dnp3ScalarValueType {
        PACKED(Dnp3ValueType.PACKED),
        WITH_FLAGS(Dnp3ValueType.WITH_FLAGS),
        VARIATION_0(Dnp3ValueType.VARIATION_0);

        Dnp3ValueType type;
        Binary(Dnp3ValueType type) {
            this.type = type;
        }
        public Dnp3ValueType getType() { return type; }
    }

    public enum Counter implements Dnp3ScalarValueType {
        INTEGER(Dnp3ValueType.INTEGER),
        SHORT(Dnp3ValueType.SHORT),
        VARIATION_0(Dnp3ValueType.VARIATION_0);

        Dnp3ValueType type;
        Counter(Dnp3ValueType type) {
            this.type = type;
        }
        public Dnp3ValueType getType() { return type; }
    }

    /**
     * Only the analog category offers FLOAT and DOUBLE; all three categories offer VARIATION_0.
     */
    public enum Analog implements Dnp3ScalarValueType {
        INTEGER(Dnp3ValueType.INTEGER),
        SHORT(Dnp3ValueType.SHORT),
        FLOAT(Dnp3ValueType.FLOAT),
        DOUBLE(Dnp3ValueType.DOUBLE),
        VARIATION_0(Dnp3ValueType.VARIATION_0);

        Dnp3ValueType type;
        Analog(Dnp3ValueType type) {
            this.type = type;
        }
        public Dnp3ValueType getType() { return type; }
    }
}
