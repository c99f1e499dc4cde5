/*
 * Pairs a resolved Logix tag with the write item it was created for. The value and address object
 * are read from that write item, and the outcome is reported back to it through `setWriteStatus`.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class LogixWriteItem {

    protected final LogixTag tag;
    /**
     * Protected, so subclasses can reach the underlying write item directly.
     */
    protected final WriteItem item;

    public LogixWriteItem(LogixTag tag, WriteItem item) {
        this.tag = tag;
        this.item = item;
    }

    public LogixTag getTag() {
        return tag;
    }

    public String getAddress() {
        return tag.getAddress();
    }

    public Variant getWriteValue() {
        return item.getWriteValue();
    }

    public Object getAddressObject() {
        return item.getAddressObject();
    }

    public void setWriteStatus(StatusCode writeStatus) {
        item.setWriteStatus(writeStatus);
    }

}
