/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.monitoring;

/** Statistics whose current values are read by the name they were registered under. */
public interface IStatistics {

	/**
	 * @param name the name of a registered statistic
	 * @return its current value
	 */
	Object getValue(String name);

	/**
	 * @param name the name of a registered statistic
	 * @return the type of its values
	 */
	Class<?> getType(String name);
}
