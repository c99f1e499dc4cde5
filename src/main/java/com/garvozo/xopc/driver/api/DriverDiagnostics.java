package com.garvozo.xopc.driver.api;

import java.util.Collection;

/**
 * Diagnostic figures of a driver, grouped in categories.
 */
public interface DriverDiagnostics {

    /**
     * @return the categories there are now.
     */
    Collection<DiagnosticsCategory> getCategories();

}
