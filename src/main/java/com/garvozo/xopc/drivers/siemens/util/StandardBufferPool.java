/*
 * Reuses ByteBuffers grouped by exact capacity. take pulls a buffer returned earlier with that
 * capacity, or allocates a new heap or direct one. give clears a buffer and files it under its
 * capacity. Both synchronize on the map, and buffers are never discarded, so each list grows to
 * the peak number returned at that capacity.
 */
package com.garvozo.xopc.drivers.siemens.util;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class StandardBufferPool implements ByteBufferPool {

	private final Logger log = Logger.getLogger(getClass());

	/**
	 * Lists are created only by give, so take must handle a missing key.
	 */
	private final Map<Integer, LinkedList<ByteBuffer>> buffers = new HashMap<>();
	private final boolean allocateDirect;

	public StandardBufferPool(boolean allocateDirect) {
		this.allocateDirect = allocateDirect;
	}

	@Override
	public ByteBuffer take(int capacity) {
		ByteBuffer buffer = null;

		synchronized (buffers) {
			// Lookup is exact: take(100) never reuses a 128-byte buffer.
			LinkedList<ByteBuffer> list = buffers.get(capacity);

			if (list == null) {
				buffer = buffer(capacity);
			} else {
				buffer = list.poll();

				if (buffer == null) {
					buffer = buffer(capacity);
				}
			}
		}

		if (buffer == null) {
			throw new RuntimeException(String.format("Could not create buffer with capacity=%s", capacity));
		}

		return buffer;
	}

	@Override
	public void give(ByteBuffer buffer) {
		// A null buffer is logged and ignored rather than stored.
		if (buffer == null) {
			log.warn("A null ByteBuffer was returned to the pool.");
			return;
		}

		int capacity = buffer.capacity();

		// clear resets position and limit but does not zero the contents, so the next taker may
		// see old bytes.
		buffer.clear();

		synchronized (buffers) {
			LinkedList<ByteBuffer> list = buffers.get(capacity);

			if (list == null) {
				list = new LinkedList<>();

				buffers.put(capacity, list);
			}

			list.add(buffer);
		}
	}

	/**
	 * The allocateDirect flag chooses off-heap (direct) over heap allocation for every new buffer.
	 */
	private ByteBuffer buffer(int capacity) {
		if (allocateDirect) {
			return ByteBuffer.allocateDirect(capacity);
		} else {
			return ByteBuffer.allocate(capacity);
		}
	}

}
