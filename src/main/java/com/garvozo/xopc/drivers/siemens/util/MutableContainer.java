/*
 * Single-value holder whose value can also be replaced.
 */
package com.garvozo.xopc.drivers.siemens.util;

public interface MutableContainer<T> extends Container<T> {

	void set(T t);
}
