/*
 * Groups items by the key getKey returns: equal keys share a group, groups follow the first
 * appearance of their key, and items keep input order. Keys A, B, A on items x, y, z give [[x, z],
 * [y]]; an empty input gives an empty list.
 */
package com.garvozo.xopc.drivers.siemens.optimizer.constraints;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractKeyConstraint<T> implements Constraint<T>
{

    @Override
    public List<List<T>> constrain(List<T> toConstrain)
    {

        Map<Object, List<T>> keys = new LinkedHashMap<>();

        for (T item : toConstrain) {
            Object key = getKey(item);

            List<T> list = keys.get(key);
            if (list == null) {
                list = new ArrayList<>();
                keys.put(key, list);
            }
            list.add(item);
        }

        List<List<T>> constrained = new ArrayList<List<T>>();
        constrained.addAll(keys.values());
        return constrained;
    }


    protected abstract Object getKey(T item);

}
