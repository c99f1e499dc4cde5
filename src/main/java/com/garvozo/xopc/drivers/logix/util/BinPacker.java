/*
 * Groups items into batches so that each batch's summed request and response weights stay within
 * fixed limits. It uses first-fit: the current bin, then the first bin with room, then a new bin.
 * An item too heavy for an empty bin is forced into a bin of its own. Empty bins are dropped, and
 * items keep their input order within each batch.
 */
package com.garvozo.xopc.drivers.logix.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinPacker<T> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final int reqLimit;
    private final int rspLimit;
    private final Function<T, Integer> reqWeigher;
    private final Function<T, Integer> rspWeigher;

    public BinPacker(int reqLimit, int rspLimit, Function<T, Integer> reqWeigher, Function<T, Integer> rspWeigher) {
        this.reqLimit = reqLimit;
        this.rspLimit = rspLimit;
        this.reqWeigher = reqWeigher;
        this.rspWeigher = rspWeigher;
    }

    public List<List<T>> pack(List<T> items) {
        if (items.isEmpty()) return Lists.newArrayList();

        var bins = Lists.<Bin<T>>newArrayList();
        var bin = new Bin<T>(reqLimit, rspLimit);

        bins.add(bin);

        for (T item : items) {
            int reqWeight = reqWeigher.apply(item);
            int rspWeight = rspWeigher.apply(item);

            // Example with both limits 10, request weights 6, 5, 3 and response weights 1: the
            // first item fills bin A, the second fails A and opens B, and the third joins B,
            // giving [[1],[2,3]].
            boolean add = bin.addItem(item, reqWeight, rspWeight);

            if (!add) {
                boolean foundBin = false;
                // This scan also retries the current bin, which fails again, so earlier bins can
                // still take smaller items later.
                for (Bin<T> b : bins) {
                    if (b.addItem(item, reqWeight, rspWeight)) {
                        foundBin = true;
                        break;
                    }
                }
                if (!foundBin) {
                    bin = new Bin<>(reqLimit, rspLimit);
                    bins.add(bin);

                    boolean added = bin.addItem(item, reqWeight, rspWeight);
                    if (!added) {
                        logger.debug("Item too big for bin: {}", item);
                        // The forced bin's totals now exceed a limit, so it rejects any later item
                        // with non-negative weights. The fresh bin opened next is dropped at the
                        // end if nothing lands in it.
                        bin.forceAddItem(item, reqWeight, rspWeight);
                        bin = new Bin<>(reqLimit, rspLimit);
                        bins.add(bin);
                    }
                }
            }
        }
        return bins.stream()
            .filter(b -> !b.items.isEmpty())
            .map(b -> b.items)
            .collect(Collectors.toList());
    }

    private static class Bin<T> {

        private final List<T> items = Lists.newArrayList();

        private int reqTotal = 0;
        private int rspTotal = 0;

        private final int reqLimit;
        private final int rspLimit;


        Bin(int reqLimit, int rspLimit) {
            this.reqLimit = reqLimit;
            this.rspLimit = rspLimit;
        }

        boolean addItem(T item, int reqWeight, int rspWeight) {
            // Both limits are inclusive, so an item that brings a total exactly to its limit still
            // fits.
            if (reqTotal + reqWeight <= reqLimit && rspTotal + rspWeight <= rspLimit) {
                items.add(item);

                reqTotal += reqWeight;
                rspTotal += rspWeight;

                return true;
            } else {
                return false;
            }
        }

        void forceAddItem(T item, int reqWeight, int rspWeight) {
            items.add(item);
            reqTotal += reqWeight;
            rspTotal += rspWeight;
        }
    }

}
