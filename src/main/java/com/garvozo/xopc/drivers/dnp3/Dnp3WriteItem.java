/*
 * Describes a DNP3 write target by group, variation and index, together with the value to write
 * and a way to report the write's result status.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.xopc.drivers.dnp3.addressing.GroupVariationIndex;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public interface Dnp3WriteItem extends GroupVariationIndex {

    DataValue getValue();

    void setStatus(StatusCode statusCode);

}
