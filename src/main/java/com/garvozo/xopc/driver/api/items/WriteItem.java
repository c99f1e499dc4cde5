package com.garvozo.xopc.driver.api.items;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * An item whose value is written to the device.
 */
public interface WriteItem extends DriverItem {

    /**
     * @return the value to write.
     */
    Variant getWriteValue();

    /**
     * Report the outcome of the write.
     *
     * @param status the status of the write.
     */
    void setWriteStatus(StatusCode status);

}
