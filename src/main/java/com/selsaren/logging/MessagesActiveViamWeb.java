package com.selsaren.logging;

import java.util.logging.Logger;

/**
 * Gives the loggers of the web classes.
 */
public class MessagesActiveViamWeb {

	/**
	 * @return the logger named after the given class
	 */
	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz.getName());
	}
}
