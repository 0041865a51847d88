package com.selsaren.security.cfg.impl;

import com.selsaren.security.cfg.ICorsFilterConfig;
import com.selsaren.security.impl.DetachedFilterConfig;
import com.selsaren.security.impl.SpringCorsFilter;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.QfsStrings;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.springframework.context.annotation.Bean;

/**
 * Configuration for the cross origin filter.
 */
public abstract class ACorsFilterConfig implements ICorsFilterConfig {
	
	@Override
	@Bean
	public SpringCorsFilter corsFilter () throws ServletException  {
		SpringCorsFilter corsFilter = new SpringCorsFilter();
		// The filter is initialised from the detached config before Spring registers it as a bean.
		corsFilter.init(getCorsFilterConfig());
		return corsFilter;
	}
	
	/*--------------------------
	 * 
	 * Overriding Methods
	 * 
	+-------------------------*/

	protected boolean getAllowCredentials() {
		// Defaults to true. Returning false here also removes Authorization from the allowed
		// headers.
		return true;
	}

	
	/**
	 * Which headers are exposed to the client. This can be empty.
	 * @return the header names
	 */
	protected Set<String> getExposedHeaders() {
		// Mutable, so overriding methods can add to the result of super.
		return QfsArrays.mutableSet("Location");
	}

	
	/**
	 * Which headers will CORS allow. This can be empty.
	 * @return the header names
	 */
	protected Set<String> getAllowedHeaders(){
		// The split yields six header names. The set drops duplicates if a subclass adds one
		// again.
		Set<String> headers = new HashSet<>();
		headers.addAll(
				Arrays.asList(
						"Origin,Accept,X-Requested-With,Content-Type,Access-Control-Request-Method,Access-Control-Request-Headers".split(",")
				)
		);
		headers.add("X-ActiveUI-Version");
		
		// Adds the authorization header if and only if credentials are allowed
		if(getAllowCredentials()) {
			headers.add("Authorization");
		}
		
		return headers;
	}

	
	/**
	 * Which methods will be allowed. This can be empty.
	 * @return the methods
	 */
	protected Set<String> getAllowedMethods(){
		return QfsArrays.mutableSet("GET","POST","PUT","DELETE", "OPTIONS", "HEAD");
	}

	
	
	/*--------------------------
	 * 
	 * code used to bootstrap the corsFilter
	 * 
	+-------------------------*/
	
	/**
	 * @return the init configuration of the cors filter
	 */
	protected FilterConfig getCorsFilterConfig() {
		DetachedFilterConfig config = new DetachedFilterConfig();
		
		Collection<String> allowedOrigins = getAllowedOrigins();
		// Null or empty origins leave the parameter unset, as the interface specifies, so the
		// filter's own default applies.
		if(allowedOrigins != null && !allowedOrigins.isEmpty()) {
			config.setInitParameter("cors.allowed.origins", QfsStrings.join(allowedOrigins, ","));
		}
		
		// Always set, to either "true" or "false".
		config.setInitParameter("cors.support.credentials", String.valueOf(getAllowCredentials()));
		
		Set<String> allowedHeaders = getAllowedHeaders();
		// Only a null set leaves this parameter unset. An empty set is still passed through join.
		if(allowedHeaders!= null) {
			config.setInitParameter("cors.allowed.headers",  QfsStrings.join(allowedHeaders, ","));
		}
		
		Set<String> exposedHeaders = getExposedHeaders();
		if(exposedHeaders != null) {
			config.setInitParameter("cors.exposed.headers",  QfsStrings.join(exposedHeaders, ","));
		}
		
		Set<String> allowedMethods = getAllowedMethods();
		if(allowedMethods != null) {
			config.setInitParameter("cors.allowed.methods",  QfsStrings.join(allowedMethods, ","));
		}
		
		return config;
	}
	
}
