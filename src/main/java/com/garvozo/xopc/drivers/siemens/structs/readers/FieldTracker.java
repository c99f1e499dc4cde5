package com.garvozo.xopc.drivers.siemens.structs.readers;

/**
 * Remembers the field a reader is at, so a failed read can say which field it failed on.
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
