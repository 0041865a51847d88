package com.selsaren.server.cfg.impl;

import com.selsaren.jwt.service.IJwtRestService;
import com.selsaren.jwt.service.impl.JwtRestService;
import com.selsaren.rest.urls.impl.UrlBuilder;
import com.selsaren.server.cfg.ASpringVersionedRestServerConfig;
import com.selsaren.server.cfg.IJwtConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides a REST Service that exposes all JWT related functionalities. This is associated with {@link IJwtConfig}.
 *
 * @see IJwtRestService
 */
@Configuration
public class JwtRestServiceConfig extends ASpringVersionedRestServerConfig {

	/** Version of the REST Service */
	public static final String VERSION = "1";

	/** Namespace of the Authentication / JWT REST Service */
	public static final String NAMESPACE = "jwt";

	/** Prefix of this Service's URL */
	public static final String REST_API_URL_PREFIX = new UrlBuilder()
			.withPrefix(NAMESPACE)
			.asRestUrl()
			.withVersion(VERSION)
			.build();

	/**
	 * final keeps the served namespace equal to the one REST_API_URL_PREFIX is built from.
	 */
	@Override
	public final String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	protected void registerRESTfulServiceRegistry(RESTfulServiceRegistry registry) {
		// Served at the root of the versioned namespace URL.
		registry.addRESTfulService(jwtRestService(), "/");
	}

	@Bean
	public IJwtRestService jwtRestService() {
		// Looked up by interface, so the service uses whichever IJwtConfig bean is present.
		final var jwtConfig = this.context.getBean(IJwtConfig.class);
		return new JwtRestService(jwtConfig.jwtService());
	}
}
