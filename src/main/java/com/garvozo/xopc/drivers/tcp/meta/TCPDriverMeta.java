/*
 * Describes the TCP driver for configuration: where it appears in a driver picker and which
 * setting categories it has.
 */
package com.garvozo.xopc.drivers.tcp.meta;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverMeta;
import com.garvozo.xopc.driver.configuration.meta.DriverCategory;
import com.garvozo.xopc.drivers.common.meta.categories.MessageCategory;
import com.garvozo.xopc.drivers.tcp.TCPDriver;
import com.garvozo.xopc.drivers.tcp.meta.categories.TcpConnectivity;
import com.garvozo.xopc.drivers.tcp.meta.categories.TcpWritableCategory;

import java.util.ArrayList;
import java.util.List;

public class TCPDriverMeta extends AbstractDriverMeta {

    public TCPDriverMeta() {
        super(TCPDriver.class);
    }

    /**
     * Builds a fresh list each call, e.g. ["Other", display name], placing the driver under an
     * "Other" group.
     */
    public List<String> getDisplayPath() {
        List<String> pathList = new ArrayList<>();
        pathList.add("Other");
        pathList.add(getDisplayName());
        return pathList;
    }

    /**
     * New category objects on each call, in the order connectivity, message, then writeback.
     */
    public List<DriverCategory> getCategoryList() {
        List<DriverCategory> categories = new ArrayList<>();
        categories.add(new TcpConnectivity());
        categories.add(new MessageCategory());
        categories.add(new TcpWritableCategory());
        return categories;
    }

}
