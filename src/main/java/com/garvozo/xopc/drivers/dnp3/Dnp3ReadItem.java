/*
 * A DNP3 group, variation and index point that can receive a value.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.xopc.drivers.dnp3.addressing.GroupVariationIndex;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public interface Dnp3ReadItem extends GroupVariationIndex {
    void setValue(DataValue value);
}
