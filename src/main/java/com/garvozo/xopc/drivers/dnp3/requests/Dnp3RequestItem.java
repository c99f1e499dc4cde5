/*
 * Holds one driver item together with the DNP3 index, group and variation that address it. All
 * fields are fixed at construction and read through getters, with var exposed as getVariation.
 */
package com.garvozo.xopc.drivers.dnp3.requests;

import com.garvozo.xopc.driver.api.items.DriverItem;

public class Dnp3RequestItem {
    protected final int index;
    protected final DriverItem item;
    protected final int group;
    protected final int var;

    public Dnp3RequestItem(int index, DriverItem item, int group, int var) {
        this.index = index;
        this.item = item;
        this.group = group;
        this.var = var;
    }

    public int getGroup() {
        return group;
    }

    public int getIndex() {
        return index;
    }

    public DriverItem getItem() {
        return item;
    }

    public int getVariation() {
        return var;
    }
}
