/* Stand-in for the Ignition gateway's @FormField form annotation, read by SchemaUtil. */
package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import com.garvozo.ignition.gateway.web.nav.FormFieldType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The kind of input a form field is shown as.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.RECORD_COMPONENT, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface FormField {

    FormFieldType value();
}
