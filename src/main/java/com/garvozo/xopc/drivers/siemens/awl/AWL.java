/*
 * Holds what was read from an AWL source, namely its user-defined types and its data blocks, plus
 * a filename and upload date set afterwards through setters. The constructor that takes only data
 * blocks keeps the initial empty UDT list. toString prints the UDTs, then a newline, then the data
 * blocks.
 */
package com.garvozo.xopc.drivers.siemens.awl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AWL implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filename;
    private Date uploadDate;
    private List<UserDefinedType> udts = new ArrayList<>();
    private List<DataBlock> dataBlocks = new ArrayList<>();

    public AWL(List<DataBlock> dataBlocks) {
        // Stores the caller's list object itself, so later changes to that list show through
        // getDataBlocks.
        this.dataBlocks = dataBlocks;
    }

    public AWL(List<UserDefinedType> udts, List<DataBlock> dataBlocks) {
        this.udts = udts;
        this.dataBlocks = dataBlocks;
    }

    public List<UserDefinedType> getUdts() {
        return udts;
    }

    public List<DataBlock> getDataBlocks() {
        return dataBlocks;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }

    @Override
    public String toString() {
        return udts + "\n" + dataBlocks;
    }
}
