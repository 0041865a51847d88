package com.selsaren.server.cfg;

import com.selsaren.rest.server.impl.ARestServerConfig;
import com.selsaren.rest.urls.IUrlBuilder;
import com.selsaren.rest.urls.impl.UrlBuilder;
import com.selsaren.server.cfg.impl.CxfServletConfig;
import com.quartetfs.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.apache.cxf.endpoint.Server;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

/**
 * Abstract implementation to help create a specific configuration for a service and its CXF implementation.
 *
 * <p>
 * Sub-classes should implement {@link #getNamespace()} and {@link #registerRESTfulServiceRegistry(RESTfulServiceRegistry)} for:
 * <ul>
 * <li>
 * Defining the server namespace.
 * </li>
 * <li>
 * Registering the RESTful services.
 * </li>
 * </ul>
 * </p>
 * 
 * <p>
 * Additionally classes may overrides {@link #defaultProviders()}
 * </p>
 */
@Import(CxfServletConfig.class)
public abstract class ASpringRestServerConfig extends ARestServerConfig implements InitializingBean, DisposableBean {

	/**
	 * Namespace name for the corresponding server namespace configuration. This property provides an optional prefix that will be added to all
	 * the namespaces automatically by the {@link IUrlBuilder} API.
	 */
	public static final String PARENT_NAMESPACE_PROPERTY = "qfs.server.namespace.parent";

	/**
	 * A basic logger based on jdk14logger
	 */
	protected static final Logger logger = Logger.getLogger(ASpringRestServerConfig.class.getName());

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

	/**
	 * Filled by afterPropertiesSet with one server per registered path, and shut down in destroy.
	 */
	protected List<Server> servers = new ArrayList<>();

	/**
	 * A registry for all the services a configuration wants to expose.
	 */
	public static class RESTfulServiceRegistry {

		/**
		 * The underlying registration map. The keys are the paths, while the values are the service instances.
		 */
		protected final Map<String, Object> registrations = new HashMap<>();

		/**
		 * Instances are created in afterPropertiesSet and passed to
		 * registerRESTfulServiceRegistry.
		 */
		protected RESTfulServiceRegistry() {
		}

		/**
		 * @param service    A RESTful service instance provided by a sub-class.
		 * @param servingDir The service path, associated to this {@link RESTfulServiceRegistry}.
		 * @return this
		 */
		public RESTfulServiceRegistry addRESTfulService(Object service, final String servingDir) {
			// Keys are paths. Registering the same path twice keeps the last service and only logs
			// a warning.
			final Object previousService = this.registrations.put(servingDir, service);
			if (previousService != null) {
				logger.warning(String.format(
						"Service already registered for %s. %s replacing %s", servingDir, service, previousService));
			}

			return this;
		}
	}

	/**
	 * A convenient way to retrieve the parent namespace from the environment.
	 * The parent namespace is optional and is used by the URI builder to append a prefix used to scope URIs.
	 *
	 * @return The parent namespace of the server, or null.
	 */
	protected String getParentNamespace() {
		// Null when the property is absent, which leaves the namespace unprefixed.
		return this.env.getProperty(PARENT_NAMESPACE_PROPERTY);
	}

	/**
	 * <b>Mandatory</b>: Namespace to put the URL upon
	 *
	 * @return The namespace of the REST API
	 */
	public abstract String getNamespace();

	/**
	 * In this method, REST services should be registered.
	 *
	 * @param registry The registration object on which to register services.
	 */
	protected abstract void registerRESTfulServiceRegistry(RESTfulServiceRegistry registry);

	@Override
	public void afterPropertiesSet() throws Exception {
		// The CXF configuration imported by this class is looked up from the context here.
		final CxfServletConfig cxfServletConfig = this.context.getBean(CxfServletConfig.class);

		// *************************************************************
		// Creates a service registry where we can safely add RESTServices
		// *************************************************************
		final RESTfulServiceRegistry registry = new RESTfulServiceRegistry();
		this.registerRESTfulServiceRegistry(registry);

		// A configuration that registers nothing fails at startup instead of exposing an empty
		// namespace.
		if (registry.registrations.isEmpty()) {
			throw new QuartetRuntimeException("No services found in the RESTful registry of " + this.getClass());
		}

		// The optional parent namespace prefixes the namespace of the server
		final IUrlBuilder.IBuilder urlBuilder = new UrlBuilder();
		// With the parent property set, its value prefixes getNamespace(). Otherwise the plain
		// builder is used.
		final String serverNamespace = Optional.ofNullable(this.getParentNamespace())
				.<IUrlBuilder.IForService>map(urlBuilder::withPrefix)
				.orElse(urlBuilder)
				.forService(this.getNamespace()).build();

		// Binds every sub-path of the namespace to the CXF servlet. This must happen before the
		// mapping is reinitialized below.
		cxfServletConfig.addNamespace(serverNamespace);

		// The mapping bean is already created, so its initialization is forced again to pick up the new namespace.
		cxfServletConfig.cxfMapping().initApplicationContext();

		// A failure on any path aborts startup. Servers created before it stay in servers, so
		// destroy still reaches them.
		registry.registrations.forEach((path, service) -> {
			try {
				// Each path is appended to getServerUrl, so an override of that method, such as
				// versioning, changes every service URL.
				final String url = this.getServerUrl(serverNamespace).addPath(path).build();
				this.servers.add(this.createRestServer(service, url));
			} catch (Exception e) {
				throw new QuartetRuntimeException("Issue during the creation of " + path + " service", e);
			}
		});
	}

	/**
	 * Returns the main URL to consider for exposing the services.
	 */
	protected IUrlBuilder.IBuildableWithVersion getServerUrl(final String serverNamespace) {
		return new UrlBuilder().withPrefix(serverNamespace).asRestUrl();
	}

	@Override
	public void destroy() throws Exception {
		RuntimeException ex = null;

		// Every server is destroyed even if one fails. The first RuntimeException is rethrown with
		// the later ones suppressed.
		for (Server server : this.servers) {
			try {
				server.destroy();
			} catch (final RuntimeException e) {
				if (null == ex) {
					ex = e;
				} else {
					ex.addSuppressed(e);
				}
			}
		}

		if (null != ex) {
			throw ex;
		}
	}
}
