/*
 * Counting semaphore whose acquire methods return a future, completed at once if a permit is free
 * or later when a release hands a permit straight to a queued waiter. Releases favour priority
 * waiters up to priorityRatio times in a row, then serve one normal waiter.
 */
package com.garvozo.xopc.driver.util;

import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

public class PrioritizingSemaphore
{
	public interface Permit
	{
		public void release();
	}

	private final Permit permit = this::release;
	private final ArrayDeque<CompletableFuture<Permit>> waitQueue = new ArrayDeque<>();
	private final ArrayDeque<CompletableFuture<Permit>> priorityWaitQueue = new ArrayDeque<>();

	private AtomicInteger consecutivePriorityPolls = new AtomicInteger(0);
	private AtomicInteger availablePermits;
	private final int priorityRatio;

	public PrioritizingSemaphore(final int initialPermits, final int priorityRatio)
	{
		this.priorityRatio = priorityRatio;
		this.availablePermits = new AtomicInteger(initialPermits);
	}

	public CompletableFuture<Permit> acquire()
	{
		return acquire(false);
	}

	public CompletableFuture<Permit> priorityAcquire()
	{
		return acquire(true);
	}

	private CompletableFuture<Permit> acquire(final boolean highPriority)
	{
		CompletableFuture<Permit> f = new CompletableFuture<>();
		boolean permitAvailable = false;
		synchronized (this) {
			if (availablePermits.get() > 0) {
				availablePermits.decrementAndGet();
				permitAvailable = true;
			} else {
				// With priorityRatio 0 or below, priority requests join the normal queue, so
				// waiting is plain FIFO.
				if (highPriority && priorityRatio > 0) {
					priorityWaitQueue.addLast(f);
				} else {
					waitQueue.addLast(f);
				}
			}
		}
		// Completed outside the lock so dependent callbacks never run while holding the monitor.
		if (permitAvailable) {
			f.complete(permit);
		}
		return f;
	}

	private void release()
	{
		CompletableFuture<Permit> next = null;
		synchronized (this) {
			// With ratio 2 and both queues busy, releases serve priority, priority, normal, then
			// repeat.
			if (priorityRatio > 0 && priorityWaitQueue.size() > 0 && consecutivePriorityPolls.get() < priorityRatio) {
				consecutivePriorityPolls.incrementAndGet();
				next = priorityWaitQueue.poll();
			} else {
				consecutivePriorityPolls.set(0);
				if (waitQueue.size() > 0) {
					next = waitQueue.poll();
				} else if (priorityWaitQueue.size() > 0) {
					next = priorityWaitQueue.poll();
				} else {
					// The count rises only when no one waits; otherwise the permit passes directly
					// to a waiter.
					availablePermits.incrementAndGet();
				}
			}
		}

		if (next != null) {
			next.complete(permit);
		}
	}
}
