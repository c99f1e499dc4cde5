/* Stand-in for the Ignition gateway's ValidationErrors: only the members this project calls. */
package com.garvozo.ignition.gateway.config;

import java.util.ArrayList;
import java.util.List;

public final class ValidationErrors {

    private final List<String> errors;

    private ValidationErrors(List<String> errors) {
        this.errors = List.copyOf(errors);
    }

    /**
     * The errors found, one "field: message" each; empty when the settings are valid.
     */
    public List<String> getErrors() {
        return errors;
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

        /**
         * Adds {@code message} as an error for {@code field} unless {@code valid}.
         */
        public Builder checkField(boolean valid, String field, String message) {
            if (!valid) {
                errors.add(field + ": " + message);
            }
            return this;
        }

        public ValidationErrors build() {
            return new ValidationErrors(errors);
        }
    }
}
