/*
 * Serves the first takeThreshold takes from the wrapped pool, then hands out one reused direct
 * buffer that is cleared on each take and reallocated only when it is smaller than the requested
 * capacity.
 */
package com.garvozo.xopc.drivers.siemens.util;

import java.nio.ByteBuffer;

public class SmartBufferPool implements ByteBufferPool {

	private final static int defaultTakeThreshold = 5;

	private final ByteBufferPool bufferPool;
	private final int takeThreshold;

	// Not synchronized; all access to this pool is assumed to happen on a single thread.
	private int takeCount = 0;
	private ByteBuffer buffer = null;

	public SmartBufferPool(ByteBufferPool bufferPool) {
		this(bufferPool, defaultTakeThreshold);
	}

	public SmartBufferPool(ByteBufferPool bufferPool, int takeThreshold) {
		this.bufferPool = bufferPool;
		this.takeThreshold = takeThreshold;
	}

	@Override
	public ByteBuffer take(int capacity) {
		ByteBuffer toReturn = null;

		if (takeCount < takeThreshold) {
			toReturn = bufferPool.take(capacity);
		} else {
			if (buffer == null || buffer.capacity() < capacity) {
				buffer = ByteBuffer.allocateDirect(capacity);
			}
			buffer.clear();

			toReturn = buffer;
		}

		takeCount++;
		return toReturn;
	}

	@Override
	public void give(ByteBuffer buffer) {
		// With a threshold of 5, takes one to five come from the wrapped pool and leave takeCount
		// at 5, so gives still reach it; after the sixth take, gives are dropped.
		if (takeCount <= takeThreshold) {
			bufferPool.give(buffer);
		}
	}
}
