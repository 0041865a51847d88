/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.monitoring;

import com.quartetfs.fwk.IProperty;

import java.util.List;
import java.util.Map;

/** A component that exposes attributes, operations and statistics to monitoring. */
public interface IMonitoredComponent {

	List<IProperty> getAvailableAttributes();

	List<IOperationInfo> getAvailableOperations();

	IStatistics getStatistics();

	Map<String, ? extends IMonitoredComponent> getMonitoredChildren();
}
