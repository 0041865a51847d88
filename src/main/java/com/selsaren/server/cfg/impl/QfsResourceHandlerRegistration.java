/*
 * Turns each registered path pattern into an initialised resource request handler bound to the
 * given servlet and application contexts, and returns them keyed by pattern so a URL mapping can
 * add them.
 */
package com.selsaren.server.cfg.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ResourceLoader;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistration;

public class QfsResourceHandlerRegistration extends ResourceHandlerRegistration {
	/**
	 * The locations are resolved by each handler from the application context that createHandlers gives it.
	 * @see ResourceHandlerRegistration#ResourceHandlerRegistration(String...)
	 */
	public QfsResourceHandlerRegistration(ResourceLoader resourceLoader, String... pathPatterns) {
		super(pathPatterns);
	}

	public Map<String, HttpRequestHandler> createHandlers(ApplicationContext appContext, ServletContext servletContext) {
		// A LinkedHashMap keeps the patterns in declaration order when the caller adds them to its
		// mapping.
		var urlMap = new LinkedHashMap<String, HttpRequestHandler>();
		for (String pathPattern : this.getPathPatterns()) {
			var h = this.getRequestHandler();
			h.setServletContext(servletContext);
			// Both contexts must be set before afterPropertiesSet, which resolves the resource
			// locations through them.
			h.setApplicationContext(appContext);

			try {
				h.afterPropertiesSet();
			} catch (Exception ex) {
				// Any init failure stops startup, and the message names the failing pattern.
				throw new BeanInitializationException("Failed to init ResourceHttpRequestHandler for pattern " + pathPattern, ex);
			}

			urlMap.put(pathPattern, h);
		}

		return urlMap;
	}

}
