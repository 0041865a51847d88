/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.monitoring.impl;

import com.quartetfs.fwk.monitoring.IStatistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Base of named statistics, made of monitors registered under a name with a kind: "COUNT" exposes the total of the
 * recorded quantities, "LATEST" the latest one.
 */
public abstract class AbstractStatistics implements IStatistics {

	protected final String name;
	protected final Map<String, LongSupplier> statistics = new ConcurrentHashMap<>();

	public AbstractStatistics(String name) {
		this.name = name;
	}

	protected void registerMonitoredStatistic(QuantityMonitor monitor, String kind, String statisticName) {
		switch (kind) {
		case "COUNT":
			statistics.put(statisticName, monitor::getTotal);
			break;
		case "LATEST":
			statistics.put(statisticName, monitor::getLatest);
			break;
		default:
			throw new IllegalArgumentException("Unknown kind of statistic: " + kind);
		}
	}

	@Override
	public Object getValue(String statisticName) {
		LongSupplier statistic = statistics.get(statisticName);
		if (statistic == null) {
			throw new IllegalArgumentException("No statistic " + statisticName + " in " + name);
		}
		return statistic.getAsLong();
	}

	/**
	 * @param componentName the name of a monitored component
	 * @return true when these are the statistics of that component
	 */
	public boolean isEnabled(String componentName) {
		return name.equals(componentName);
	}

	protected abstract void enableStandaloneStatistics();

	protected abstract void disableStandaloneStatistics();

	protected abstract void reset();
}
