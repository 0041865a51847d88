/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.monitoring;

/** An operation that a monitored component offers. */
public interface IOperationInfo {
}
