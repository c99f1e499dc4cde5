/*
 * Contract for splitting one list of items into groups.
 */
package com.garvozo.xopc.drivers.modbus2.requests.optimizer.constraints;

import java.util.List;

public interface Constraint<T> {

    public List<List<T>> constrain(List<T> toConstrain);

}
