package com.selsaren.security.impl;

import org.apache.catalina.filters.CorsFilter;

/**
 * Tomcat's CORS filter, created and initialised by Spring configurations rather than by the servlet container.
 */
public class SpringCorsFilter extends CorsFilter {
}
