/*
 * Lock-free counter over the range low to high that hands out values in order and wraps from high
 * back to low, using compare-and-set so concurrent callers get distinct values within one cycle.
 */
package com.garvozo.xopc.drivers.modbus2.util;

import java.util.concurrent.atomic.AtomicReference;

public class ShortSequence implements Sequence<Short> {

    private final Short low;
    private final Short high;
    private final AtomicReference<Short> ref = new AtomicReference<>();

    public ShortSequence() {
        // The default range is 1 to 32767, and the sequence starts at 1.
        this((short) 0x0001, Short.MAX_VALUE);
    }

    public ShortSequence(Short low, Short high) {
        this.low = low;
        this.high = high;
        ref.set(low);
    }

    @Override
    public Short next() {
        Short current;
        Short next;

        do {
            current = ref.get();
            // At or above high the sequence wraps to low, so with a range of 1 to 3, next returns
            // 1, 2, 3, 1.
            next = (current >= high) ? low : (short) (current + 1);
        }
        while (!ref.compareAndSet(current, next));

        // Returns the value held before the advance, so after a call current already shows the
        // following value.
        return current;
    }

    @Override
    public Short current() {
        return ref.get();
    }

}
