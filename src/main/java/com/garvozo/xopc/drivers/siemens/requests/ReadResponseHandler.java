/*
 * Writes the results of an S7 read back into the items of each address block. handleResults pairs
 * blocks and results by position. A successful result is decoded item by item through an extractor
 * that ExtractorFactory picks from the item's S7Address; any other result gives every item of that
 * block the configuration-error value.
 */
package com.garvozo.xopc.drivers.siemens.requests;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.factories.ExtractorFactory;
import com.garvozo.xopc.drivers.siemens.structs.ReadAddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.ReadResult;

import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class ReadResponseHandler {

    // Bad_ConfigurationError status code
    private static final DataValue badConfigErrorValue = new DataValue(2156462080L);
    /**
     * Matched to results by position only, so its order must follow the order of the results in
     * the response.
     */
    private final List<ReadAddressBlock> addressBlocks;
    /**
     * Fixed to big-endian and passed to every extractor.
     */
    private final ByteOrder order = ByteOrder.BIG_ENDIAN;

    public ReadResponseHandler(List<ReadAddressBlock> addressBlocks) {
        this.addressBlocks = addressBlocks;
    }

    public void handleResults(List<ReadResult> readResults) {
        Iterator<ReadAddressBlock> abIter = addressBlocks.iterator();
        Iterator<ReadResult> rrIter = readResults.iterator();

        ReadAddressBlock block;
        ReadResult result;
        // Stops at the shorter list: with three blocks and two results, the third block's items
        // keep whatever value they already had.
        while (abIter.hasNext() && rrIter.hasNext()) {
            block = abIter.next();
            result = rrIter.next();

            processResult(block, result);
        }
    }

    private void processResult(ReadAddressBlock block, ReadResult result) {
        // an error code of -1 (0xFF) marks a successful read
        if (result.getErrorCode() == -1) {
            processGoodResult(block, result);
        } else {
            processBadResult(block, result);
        }
    }

    private void processGoodResult(ReadAddressBlock block, ReadResult result) {
        List<ReadItem> items = block.getItems();

        DataValue value;
        for (ReadItem item : items) {
            value = extractValue(block, result, item);
            item.setValue(value);
        }
    }

    private DataValue extractValue(ReadAddressBlock block, ReadResult result, ReadItem item) {
        // The cast requires every item's address object to be an S7Address; any other type throws
        // ClassCastException.
        S7Address address = (S7Address) item.getAddressObject();
        return ExtractorFactory.get(address, order).extractValue(block, result, item);
    }

    private void processBadResult(ReadAddressBlock block, ReadResult result) {
        List<ReadItem> items = block.getItems();

        for (ReadItem item : items) {
            // The one shared DataValue instance is given to every item of the failed block.
            item.setValue(badConfigErrorValue);
        }
    }


}
