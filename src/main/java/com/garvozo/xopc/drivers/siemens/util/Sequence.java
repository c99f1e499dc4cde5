/*
 * Source of successive values, returning the next one on each call.
 */
package com.garvozo.xopc.drivers.siemens.util;

public interface Sequence<T> {

	T next();
}
