/*
 * Serializable read-only view of a designator range: designator, start and end as text, plus a
 * boolean step flag.
 */
package com.garvozo.xopc.drivers.modbus2.configuration.map;

import java.io.Serializable;

public interface DesignatorRange extends Serializable {
    public String getDesignator();

    public String getStart();

    public String getEnd();

    public boolean getStep();
}
