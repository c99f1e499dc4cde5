package com.garvozo.xopc.drivers.modbus2.structs.readers;

/**
 * The field a reader is reading, for its error messages.
 */
public class FieldTracker {

    private String fieldName = "";

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
