package com.selsaren.util.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Array helpers.
 */
public class QfsArrays {

	/**
	 * @return a new mutable set holding the given values
	 */
	@SafeVarargs
	public static <T> Set<T> mutableSet(T... values) {
		return new HashSet<>(Arrays.asList(values));
	}
}
