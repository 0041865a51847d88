package com.selsaren.server.cfg.impl;

import com.selsaren.jwt.impl.JwtAuthenticationProvider;
import com.selsaren.jwt.impl.JwtUtil;
import com.selsaren.jwt.service.IJwtService;
import com.selsaren.jwt.service.impl.JwtService;
import com.selsaren.server.cfg.IJwtConfig;
import com.quartetfs.biz.pivot.security.IAuthorityComparator;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Configures the JWT service and the provider authenticating requests that use JWT Tokens.
 */
@Configuration
public class JwtConfig implements IJwtConfig {

	/**
	 * Expiration time in seconds. If this property is not specified, we use the {@link #DEFAULT_EXPIRATION} constant.
	 */
	public static final String EXPIRATION_PROPERTY = "qfs.jwt.expiration";

	/**
	 * Default expiration if the property is not set. The current default value is 12 hours
	 */
	public static final int DEFAULT_EXPIRATION = (int) TimeUnit.HOURS.toSeconds(12);

	/**
	 * Name of the property to retrieve the base-64 RSA private key. This property is <b>required</b>.
	 */
	public static final String PRIVATE_KEY_PROPERTY = "qfs.jwt.key.private";

	/**
	 * Name of the property to retrieve the base-64 RSA public key. This property is <b>required</b>.
	 */
	public static final String PUBLIC_KEY_PROPERTY = "qfs.jwt.key.public";

	/**
	 * The {@link Environment} object to access properties.
	 */
	@Autowired
	protected Environment env;

	/**
	 * The {@link ApplicationContext} automatically injected by Spring.
	 */
	@Autowired
	protected ApplicationContext context;

	@Override
	@Bean
	public IJwtService jwtService() {
		// Tokens are signed with the private key and verified with the public key, so the two
		// properties must hold one RSA key pair.
		return new JwtService(this.getComparator(), this.getPrivateKey(), this.getExpiration());
	}

	@Override
	@Bean
	public JwtAuthenticationProvider jwtAuthenticationProvider() {
		// Exactly one UserDetailsService bean must exist; getBean by type fails if there is none
		// or there are several.
		final var userDetailsService = this.context.getBean(UserDetailsService.class);
		return new JwtAuthenticationProvider(this.getPublicKey(), userDetailsService);
	}

	/**
	 * @return the RSA public key parsed from its base-64 representation
	 */
	public RSAPublicKey getPublicKey() {
		// getRequiredProperty throws IllegalStateException when the property is missing, which
		// fails bean creation.
		final String public64 = env.getRequiredProperty(PUBLIC_KEY_PROPERTY);
		return JwtUtil.parseRSAPublicKey(public64);
	}

	/**
	 * @return The RSA private key used to generate the JWT
	 */
	protected RSAPrivateKey getPrivateKey() {
		final String privateKey64 = env.getRequiredProperty(PRIVATE_KEY_PROPERTY);
		return JwtUtil.parseRSAPrivateKey(privateKey64);
	}

	/**
	 * @return The {@link Integer} number of seconds for which tokens will be valid
	 */
	protected int getExpiration() {
		// Value in seconds. The default of 12 hours is 43200 seconds, and a non-integer value
		// fails conversion.
		return env.getProperty(EXPIRATION_PROPERTY, Integer.class, DEFAULT_EXPIRATION);
	}

	/**
	 * @return The {@link IAuthorityComparator} to set in the JWT
	 */
	protected IAuthorityComparator getComparator() {
		// Exactly one IAuthorityComparator bean is expected.
		return this.context.getBean(IAuthorityComparator.class);
	}
}
