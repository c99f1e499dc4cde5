/*
 * Wraps a numeric response status in which the sign of the stored code decides isError: a positive
 * code means an error, and zero or a negative code does not.
 */
package com.garvozo.xopc.drivers.allenbradley.transport;

public class ABResponseStatus {
    public static final ABResponseStatus GENERAL_ERROR = new ABResponseStatus(32767, true);
    public static final ABResponseStatus GENERAL_SUCCESS = new ABResponseStatus(0, false);
    public static final ABResponseStatus COMM_INACTIVE = new ABResponseStatus(5, true);

    private int ordinal;

    /**
     * Keeps the code unchanged, so new ABResponseStatus(5) gives code 5 and isError true, while 0
     * gives a non-error just like GENERAL_SUCCESS.
     */
    public ABResponseStatus(int ordinal) {
        this(ordinal, true);
    }

    private ABResponseStatus(int ordinal, boolean error) {
        if (error)
            this.ordinal = ordinal;
        else
            this.ordinal = -1 * ordinal;
    }

    public int getCode() {
        return ordinal;
    }

    public boolean isError() {
        return ordinal > 0;
    }

    @Override
    public String toString() {
        return "ABResponseStatus{" +
                "code=" + ordinal +
                '}';
    }

}
