/*
 * Read-only holder that hands out a single value of type T.
 */
package com.garvozo.xopc.drivers.siemens.util;

public interface Container<T> {

	T get();
}
