/*
 * Lock-free cyclic counter shared between threads: next returns the current value and moves the
 * stored value on by one. Once high is reached it wraps to low, and the default range is 1 to
 * Short.MAX_VALUE.
 */
package com.garvozo.xopc.drivers.siemens.util;

import java.util.concurrent.atomic.AtomicReference;

public class ShortSequence implements Sequence<Short> {

	private final Short low;
	private final Short high;
	private final AtomicReference<Short> ref = new AtomicReference<>();

	public ShortSequence() {
		this((short) 1, Short.MAX_VALUE);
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

		/*
		 * By looping and using a CAS operation we avoid the
		 * use of locks.
		 */
		do {
			current = ref.get();
			// With low 1 and high 3 the returned values run 1, 2, 3, 1; the value before the swap
			// is the one returned.
			next = (short) ((current >= high) ? low : current + 1);
		} while (!ref.compareAndSet(current, next));

		return current;
	}
}
