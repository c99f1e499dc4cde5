package com.garvozo.xopc.drivers.siemens.optimizer.constraints;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies constraints one after the other: each constraint splits every group the previous ones made.
 */
public class ConstraintProcessor<T>
{

    public List<List<T>> process(List<T> items, List<Constraint<T>> constraints)
    {
        List<List<T>> groups = new ArrayList<>();
        groups.add(items);

        for (Constraint<T> constraint : constraints) {
            List<List<T>> next = new ArrayList<>();
            for (List<T> group : groups) {
                next.addAll(constraint.constrain(group));
            }
            groups = next;
        }

        return groups;
    }

}
