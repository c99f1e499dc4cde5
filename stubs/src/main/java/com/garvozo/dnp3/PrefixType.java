/* Stand-in for the DNP3 master library: the object prefix code of an object header's qualifier. */
package com.garvozo.dnp3;

/**
 * The object prefix of a DNP3 object header: the upper nibble of the qualifier byte.
 */
public enum PrefixType {

    PACKED_NO_INDEX(0, 0),
    INDEX_1(1, 1),
    INDEX_2(2, 2);

    private final int code;
    private final int indexSize;

    PrefixType(int code, int indexSize) {
        this.code = code;
        this.indexSize = indexSize;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the number of bytes of the index in front of each object, 0 when objects are not indexed.
     */
    public int getIndexSize() {
        return indexSize;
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
