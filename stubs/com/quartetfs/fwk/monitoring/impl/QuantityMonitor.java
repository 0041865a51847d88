/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.monitoring.impl;

import java.util.concurrent.atomic.AtomicLong;

/** Records quantities: keeps their total and the latest one. */
public class QuantityMonitor {

	protected final String name;
	protected final AtomicLong total = new AtomicLong();
	protected final AtomicLong latest = new AtomicLong();

	public QuantityMonitor(String name) {
		this.name = name;
	}

	public void record(long quantity) {
		total.addAndGet(quantity);
		latest.set(quantity);
	}

	public void reset() {
		total.set(0L);
		latest.set(0L);
	}

	public long getTotal() {
		return total.get();
	}

	public long getLatest() {
		return latest.get();
	}
}
