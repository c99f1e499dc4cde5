/*
 * Holds the decoded result codes of a write reply, and its length is the number of results.
 */
package com.garvozo.xopc.drivers.siemens.structs;

import java.util.List;

public class S7WriteResponseData {

    private final List<WriteResult> writeResults;

    public S7WriteResponseData(List<WriteResult> writeResults) {
        this.writeResults = writeResults;
    }

    public List<WriteResult> getWriteResults() {
        return writeResults;
    }

    public int length() {
        return writeResults.size(); // each result is 1 byte
    }

}
