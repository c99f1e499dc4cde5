package com.garvozo.xopc.driver.api.tags;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * A {@link DriverTag} that accepts writes.
 */
public interface WritableDriverTag extends DriverTag {

    /**
     * Write a value to the tag.
     *
     * @param value the value to write.
     * @return the status of the write.
     */
    StatusCode setValue(DataValue value);

}
