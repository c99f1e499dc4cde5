/* Stand-in for the Ignition gateway's ValidationErrors: only the members this project calls. */
package com.garvozo.ignition.gateway.config;

import java.util.ArrayList;
import java.util.List;

public final class ValidationErrors {

    private ValidationErrors() {
    }

    /**
     * Collects the errors found while validating a configuration, each as {@code <field>: <message>}.
     */
    public static class Builder {

        private final List<String> errors = new ArrayList<>();

        /**
         * Adds an error for {@code field} if {@code value} is null, empty or only whitespace.
         */
        public Builder requireNotBlank(String field, String value) {
            if (value == null || value.isBlank()) {
                errors.add(field + ": must not be blank");
            }
            return this;
        }
    }
}
