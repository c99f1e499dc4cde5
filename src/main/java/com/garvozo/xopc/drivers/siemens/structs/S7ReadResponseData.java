/*
 * Data section of a read reply; its byte length is computed once in the constructor from the
 * results and their padding flags.
 */
package com.garvozo.xopc.drivers.siemens.structs;

import java.util.Iterator;
import java.util.List;

public final class S7ReadResponseData {

    private final List<ReadResult> readResults;
    private final int length;

    public S7ReadResponseData(List<ReadResult> readResults) {
        this.readResults = readResults;

        int length = 0;
        Iterator<ReadResult> iter = readResults.iterator();
        while (iter.hasNext()) {
            ReadResult result = iter.next();

            length += result.length();
            // A padding byte is counted only between results, never after the last: results of 5
            // and 6 bytes with the first padded give 5 + 1 + 6 = 12, and an empty list gives 0.
            if (result.isPaddingPresentAfter() && iter.hasNext()) length += 1;
        }

        this.length = length;
    }

    public List<ReadResult> getReadResults() {
        return readResults;
    }

    public int length() {
        return length;
    }

}
