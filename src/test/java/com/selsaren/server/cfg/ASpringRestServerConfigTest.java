/*
 * Checks that ASpringRestServerConfig refuses to start when its subclass registers no REST
 * service.
 */
package com.selsaren.server.cfg;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quartetfs.fwk.QuartetRuntimeException;
import com.selsaren.server.cfg.impl.CxfServletConfig;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class ASpringRestServerConfigTest {

	@Test
	void refusesAConfigurationThatRegistersNoService() {
		// Gives the config a refreshed context that holds the servlet configuration bean.
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(CxfServletConfig.class);
		context.refresh();
		ASpringRestServerConfig config = new ASpringRestServerConfig() {
			@Override
			public String getNamespace() {
				return "empty";
			}

			@Override
			protected void registerRESTfulServiceRegistry(RESTfulServiceRegistry registry) {
			}
		};
		// Set directly, as the test shares the package, instead of through Spring injection.
		config.context = context;

		// The override leaves the registry empty, so startup fails with a "No services found"
		// message.
		QuartetRuntimeException e = assertThrows(QuartetRuntimeException.class, config::afterPropertiesSet);
		assertTrue(e.getMessage().startsWith("No services found"));
	}
}
