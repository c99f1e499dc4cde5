/* Stand-in for the DNP3 master library: the object prefix code of an object header's qualifier. */
package com.garvozo.dnp3;

/**
 * The object prefix of a DNP3 object header: the upper nibble of the qualifier byte.
 */
public enum PrefixType {

    PACKED_NO_INDEX(0),
    INDEX_1(1),
    INDEX_2(2);

    private final int code;

    PrefixType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static PrefixType fromCode(int code) {
        for (PrefixType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unsupported prefix code: " + code);
    }
}
