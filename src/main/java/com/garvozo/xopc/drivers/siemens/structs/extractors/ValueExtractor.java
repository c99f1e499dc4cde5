/*
 * Decodes the value of one read item from the raw data of a block read, returning it as a
 * DataValue.
 */
package com.garvozo.xopc.drivers.siemens.structs.extractors;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.drivers.siemens.structs.AddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.ReadResult;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public interface ValueExtractor {

    DataValue extractValue(AddressBlock<?> block, ReadResult result, ReadItem item);

}
