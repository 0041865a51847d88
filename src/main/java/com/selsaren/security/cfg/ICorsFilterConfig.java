package com.selsaren.security.cfg;

import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This must be instantiated to provide cors filter configuration.
 */
@Configuration
public interface ICorsFilterConfig {

	/**
	 * Register a spring cors filter
	 * @return the filter
	 * @throws ServletException whenever init fails
	 */
	@Bean
	public Filter corsFilter() throws ServletException;

	/**
	 * Which origins to allow ?
	 * 
	 * @return the list of allowed origins. Return null or an empty list to leave the allowed origins unset.
	 */
	public Collection<String> getAllowedOrigins();
}
