package com.selsaren.util.impl;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * String helpers.
 */
public class QfsStrings {

	/**
	 * @return the string values of the items, separated by the separator
	 */
	public static String join(Collection<?> items, String separator) {
		return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}
}
