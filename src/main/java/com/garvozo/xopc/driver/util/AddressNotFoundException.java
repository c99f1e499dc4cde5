package com.garvozo.xopc.driver.util;

/**
 * Checked exception, so callers must catch or declare it. Only a message constructor is provided.
 */
public class AddressNotFoundException extends Exception {
    
    private static final long serialVersionUID = -6097478701487078796L;

    /**
     * Constructs a new exception with the specified detail message. The
     * cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public AddressNotFoundException(String message) {
        super(message);
    }
    
}
