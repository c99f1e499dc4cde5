/* Stand-in for the Ignition platform's ByteArrayPool: a pool of byte arrays kept by length. */
package com.garvozo.ignition.common.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class ByteArrayPool {

    private static final int MAX_PER_LENGTH = 32;

    private final ConcurrentMap<Integer, Queue<byte[]>> pool = new ConcurrentHashMap<>();

    /**
     * An array of exactly {@code length} bytes, reused from the pool when one is free.
     */
    public byte[] takeArray(int length) {
        Queue<byte[]> queue = pool.get(length);
        byte[] array = queue == null ? null : queue.poll();
        return array != null ? array : new byte[length];
    }

    /**
     * Gives an array back to the pool for reuse.
     */
    public void returnArray(byte[] array) {
        if (array == null) {
            return;
        }
        Queue<byte[]> queue = pool.computeIfAbsent(array.length, l -> new ConcurrentLinkedQueue<>());
        if (queue.size() < MAX_PER_LENGTH) {
            queue.offer(array);
        }
    }
}
