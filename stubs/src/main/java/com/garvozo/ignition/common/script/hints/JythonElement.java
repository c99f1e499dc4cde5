/* Stand-in for the Ignition platform's JythonElement annotation: marks a member a script module shows to scripts. */
package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface JythonElement {

    /**
     * The prefix of the member's documentation keys in the module's resource bundle.
     */
    String docBundlePrefix() default "";
}
