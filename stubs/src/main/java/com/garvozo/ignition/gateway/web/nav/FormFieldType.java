/* Stand-in for the Ignition gateway's FormFieldType: the input kinds this project's forms use. */
package com.garvozo.ignition.gateway.web.nav;

public enum FormFieldType {
    TEXT,
    NUMBER,
    SELECT,
    CHECKBOX
}
