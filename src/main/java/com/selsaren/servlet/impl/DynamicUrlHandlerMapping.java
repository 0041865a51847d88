package com.selsaren.servlet.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.handler.AbstractUrlHandlerMapping;

/**
 * @see org.springframework.web.servlet.handler.SimpleUrlHandlerMapping
 */
public class DynamicUrlHandlerMapping extends AbstractUrlHandlerMapping {

	/**
	 * LinkedHashMap keeps insertion order, so handlers are registered in the order they were set.
	 * Setting the same path again replaces its earlier value.
	 */
	protected final Map<String, Object> urlMap = new LinkedHashMap<String, Object>();


	/**
	 * Set a Properties object to define handler mappings.
	 * Keys are URL paths; values are handlers.
	 * Convention is to use lower case for paths and hence handlers, to avoid case mismatches.
	 */
	public void setMappings(Properties mappings) {
		// Merges into the existing map rather than replacing it, so setMappings and setUrlMap can
		// both be used, and the later call wins on a shared path.
		CollectionUtils.mergePropertiesIntoMap(mappings, this.urlMap);
	}

	/**
	 * Set a Map with URL paths as keys and handler beans as values.
	 * A major use of this method is to populate a HandlerMapping
	 * with references to handler beans in a bean factory.
	 * <p>Convention is to use lower case for paths and hence handlers,
	 * to avoid case mismatches.
	 */
	public void setUrlMap(Map<String, ?> urlMap) {
		this.urlMap.putAll(urlMap);
	}

	/**
	 * Allows to return a URL path to its handler statically registered.
	 */
	public Map<String, ?> getUrlMap() {
		// Returns the live map. Entries added after initApplicationContext are never registered.
		return this.urlMap;
	}


	/**
	 * Calls the {@link #registerHandlers} method in order to register
	 * all configured handlers.
	 */
	@Override
	public void initApplicationContext() throws BeansException {
		super.initApplicationContext();
		// Runs after the superclass init because registering a handler given as a bean name
		// resolves it through the application context.
		registerHandlers(this.urlMap);
	}

	/**
	 * Register all handlers specified in the URL map for the corresponding paths.
	 */
	protected void registerHandlers(Map<String, Object> urlMap) throws BeansException, IllegalStateException {
		for (Map.Entry<String, Object> entry : urlMap.entrySet()) {
			String url = entry.getKey();
			Object handler = entry.getValue();
			addHandler(url, handler);
		}
	}

	/**
	 * Normalizes the path, so "api/x" is registered as "/api/x". registerHandler throws
	 * IllegalStateException if another handler already holds that path.
	 */
	public void addHandler(String urlPath, Object handler) throws IllegalStateException {
		// Prepend with slash if not already present.
		if (!urlPath.startsWith("/")) {
			urlPath = "/" + urlPath;
		}
		// Remove whitespace from handler bean name.
		if(handler instanceof String) {
			handler = ((String) handler).trim();
		}
		registerHandler(urlPath, handler);
	}
}
