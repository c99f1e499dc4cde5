package com.garvozo.xopc.drivers.siemens.optimizer.constraints;

import java.util.List;

/**
 *
 *         Interface for a Constraint, which in the case of
 *         {@link com.garvozo.xopc.drivers.siemens.optimizer.S7ReadOptimizer S7ReadOptimizer},
 *         essentially creates discrete partitions with items sharing a constraint criteria.
 *
 */
public interface Constraint<T>
{

    /**
     *
     * Breaks the list of items into non-overlapping blocks.
     *
     */
    List<List<T>> constrain(List<T> toConstrain);
}
