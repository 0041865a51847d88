package com.selsaren.example;

import com.quartetfs.biz.pivot.security.IAuthorityComparator;
import com.selsaren.jwt.impl.JwtAuthenticationProvider;
import com.selsaren.jwt.impl.JwtFilter;
import com.selsaren.security.cfg.ICorsFilterConfig;
import com.selsaren.security.cfg.impl.ACorsFilterConfig;
import com.selsaren.security.spring.impl.CompositeUserDetailsService;
import com.selsaren.server.cfg.impl.ASpringResourceServerConfig;
import com.selsaren.server.cfg.impl.JwtConfig;
import com.selsaren.server.cfg.impl.JwtRestServiceConfig;
import com.selsaren.server.cfg.impl.VersionServicesConfig;
import com.selsaren.servlet.handlers.impl.NoRedirectLogoutSuccessHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.session.DisableEncodeUrlFilter;

/**
 * The example server's context: the library's JWT, JWT REST and versions configurations, two user stores, a CORS
 * filter, the "ui" front end, and the security chain in front of them.
 */
@Configuration
@EnableWebSecurity
@PropertySource("classpath:example.properties")
@Import({ JwtConfig.class, JwtRestServiceConfig.class, VersionServicesConfig.class, ExampleWebSocketConfig.class })
public class ExampleConfig {

	/** "admin" (ROLE_ADMIN, ROLE_USER) in one store, "user1" (ROLE_USER) in the other; passwords as the names. */
	@Bean
	public UserDetailsService userDetailsService() {
		return new CompositeUserDetailsService(List.of(
				new InMemoryUserDetailsManager(User.withUsername("admin").password("{noop}admin").roles("ADMIN", "USER").build()),
				new InMemoryUserDetailsManager(User.withUsername("user1").password("{noop}user1").roles("USER").build())));
	}

	/** Orders the authorities of the tokens alphabetically. */
	@Bean
	public IAuthorityComparator authorityComparator() {
		return String::compareTo;
	}

	/**
	 * HTTP Basic and JWT over one authentication manager; everything but the front end needs a user; logout answers
	 * 200; the CORS filter runs first.
	 */
	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http, UserDetailsService users,
			JwtAuthenticationProvider jwtAuthenticationProvider, ICorsFilterConfig cors) throws Exception {
		DaoAuthenticationProvider daoProvider = new DaoAuthenticationProvider();
		daoProvider.setUserDetailsService(users);
		AuthenticationManager authenticationManager = new ProviderManager(daoProvider, jwtAuthenticationProvider);
		return http.authenticationManager(authenticationManager)
				.addFilterBefore(cors.corsFilter(), DisableEncodeUrlFilter.class)
				.addFilterBefore(new JwtFilter(authenticationManager), BasicAuthenticationFilter.class)
				.csrf().disable()
				.httpBasic().and()
				.logout().logoutSuccessHandler(new NoRedirectLogoutSuccessHandler()).and()
				.authorizeRequests().antMatchers("/ui", "/ui/**").permitAll().anyRequest().authenticated().and()
				.build();
	}

	/** Allows the origins of the "example.cors.allowed-origins" setting. */
	@Configuration
	public static class CorsConfig extends ACorsFilterConfig {

		@Autowired
		protected Environment env;

		@Override
		public Collection<String> getAllowedOrigins() {
			return Arrays.asList(env.getRequiredProperty("example.cors.allowed-origins").split(","));
		}
	}

	/** Serves the html, js and css files of the "ui" folder of the classpath under "/ui". */
	@Configuration
	public static class UiConfig extends ASpringResourceServerConfig {

		public UiConfig() {
			super("ui");
		}

		@Override
		protected Set<String> getServedExtensions() {
			return Set.of("html", "js", "css");
		}

		@Override
		protected Set<String> getServedDirectories() {
			return Set.of("/");
		}

		@Override
		protected Set<String> getResourceLocations() {
			return Set.of("classpath:/ui/");
		}
	}
}
