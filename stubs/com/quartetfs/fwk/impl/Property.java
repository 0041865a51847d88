/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk.impl;

import com.quartetfs.fwk.IProperty;

/** A name and a value. */
public class Property implements IProperty {

	protected final String name;
	protected final String value;

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}
}
