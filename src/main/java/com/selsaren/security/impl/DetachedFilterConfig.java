/*
 * Keeps filter init parameters in memory so a filter can be initialised outside a servlet
 * container. setInitParameter stores string pairs in a Properties map that getInitParameter and
 * getInitParameterNames read back, while no filter name or servlet context is available.
 */
package com.selsaren.security.impl;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * Allows getting a filter config to use in custom filter init.
 */
public class DetachedFilterConfig implements FilterConfig {
	protected final Properties parameters;

	public DetachedFilterConfig() {
		this.parameters = new Properties();
	}

	@Override
	public String getFilterName() {
		return null;
	}

	@Override
	public ServletContext getServletContext() {
		// Filters that ask for the servlet context during init fail here.
		throw new UnsupportedOperationException("Not supported by this implementation");
	}

	@Override
	public String getInitParameter(String key) {
		return parameters.getProperty(key);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(parameters.stringPropertyNames());
	}

	public void setInitParameter(String key, String value) {
		parameters.setProperty(key, value);
	}
}
