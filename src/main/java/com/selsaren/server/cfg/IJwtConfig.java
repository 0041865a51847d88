package com.selsaren.server.cfg;

import com.selsaren.jwt.service.IJwtService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationProvider;

/**
 * Interface in charge of building our {@link IJwtService} and {@link AuthenticationProvider}.
 */
@Configuration
public interface IJwtConfig {

	/**
	 * This bean is in charge of creating JWT tokens, signed using the private key.
	 *
	 * @return A correctly configured JwtService.
	 */
	@Bean
	IJwtService jwtService();

	/**
	 * This bean is in charge of verifying JWT tokens and authenticating the users they were issued for.
	 *
	 * @return A correctly configured {@link AuthenticationProvider}
	 */
	@Bean
	AuthenticationProvider jwtAuthenticationProvider();
}
