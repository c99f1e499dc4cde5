/*
 * Hands out ints cyclically from low up to high inclusive, then wraps to low; the default range
 * starts at 1, and next() and value() lock the instance so concurrent callers see consistent
 * counts.
 */
package com.garvozo.xopc.driver.util;

import java.io.Serializable;

public class Sequence implements Serializable
{
	protected int low;
	protected int high;
	protected int value;

	public Sequence()
	{
		this(1,Integer.MAX_VALUE);
	}

	public Sequence(int low, int high)
	{
		super();
		this.low = low;
		this.high = high;
		assert(low < high);
		value = low;
	}

	public synchronized int next()
	{
		int next = value;
		if(value >= high) {
			value = low;
		} else {
			value++;
		}
		return next;
	}

	public synchronized int value()
	{
		return value;
	}
}
