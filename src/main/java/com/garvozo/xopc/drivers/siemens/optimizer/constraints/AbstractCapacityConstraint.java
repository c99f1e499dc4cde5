package com.garvozo.xopc.drivers.siemens.optimizer.constraints;

import java.util.ArrayList;
import java.util.List;

/**
 * A Constraint that fills groups in order until the next item would no longer fit the capacity. An item bigger than
 * the capacity gets a group of its own.
 */
public abstract class AbstractCapacityConstraint<T> implements Constraint<T>
{

    @Override
    public List<List<T>> constrain(List<T> toConstrain)
    {
        List<List<T>> constrained = new ArrayList<>();

        List<T> current = new ArrayList<>();
        int used = 0;
        int capacity = getCapacity();

        for (T item : toConstrain) {
            int size = getSize(item);

            if (!current.isEmpty() && used + size > capacity) {
                constrained.add(current);
                current = new ArrayList<>();
                used = 0;
            }

            current.add(item);
            used += size;
        }

        if (!current.isEmpty()) {
            constrained.add(current);
        }

        return constrained;
    }


    protected abstract int getSize(T item);


    protected abstract int getCapacity();

}
