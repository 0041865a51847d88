package com.selsaren.server.cfg.impl;

import com.selsaren.QfsWebUtils;
import com.selsaren.servlet.handlers.impl.RedirectMappedInterceptor;
import com.selsaren.servlet.impl.DynamicUrlHandlerMapping;
import com.quartetfs.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.http.CacheControl;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.servlet.handler.MappedInterceptor;

/**
 * Base for configurations serving static front-end resources under a namespace. At startup it
 * collects resource handlers and redirections in a ResourceRegistry, then installs them in the
 * resourceMapping bean.
 */
public abstract class ASpringResourceServerConfig implements InitializingBean, ApplicationContextAware, ServletContextAware {

	/**
	 * The name of the {@link DynamicUrlHandlerMapping} bean that will be called to hold all the resources handlers.
	 */
	public static final String RESOURCE_MAPPING_BEAN = "resourceMapping";

	/**
	 * Base namespace to use
	 */
	protected final String namespace;

	/**
	 * The application context of this servlet
	 */
	protected ApplicationContext applicationContext;

	/**
	 * The servlet context
	 */
	protected ServletContext servletContext;

	/**
	 * Use this bean to setup paths for serving front-end resources
	 */
	public static class ResourceRegistry {
		protected ApplicationContext applicationContext;
		/**
		 * Filled by serve and redirectTo, and read only in afterPropertiesSet.
		 */
		protected final List<QfsResourceHandlerRegistration> registrations = new ArrayList<>();
		protected final List<MappedInterceptor> redirections = new ArrayList<>();

		protected ResourceRegistry(ApplicationContext applicationContext) {
			this.applicationContext = applicationContext;
		}

		/**
		 * Register a resource handler for the given paths.
		 * <p>
		 * Internally Spring will register a {@link ResourceHttpRequestHandler} for the give path patterns.
		 *
		 * @param pathPatterns The patterns URLs to serve
		 * @return A ResourceHandlerRegistration to further configure the registration
		 */
		public QfsResourceHandlerRegistration serve(String... pathPatterns) {
			// The application context serves as the ResourceLoader that resolves this
			// registration's locations.
			final var registration = new QfsResourceHandlerRegistration(this.applicationContext, pathPatterns);
			this.registrations.add(registration);
			return registration;
		}

		/**
		 * Adds a redirection from the given paths to the given resource.
		 * <p>
		 * Example use:
		 *
		 * <pre>
		 * <code>
		 *   registry.serve("/public/**", "/static/**").addResourceLocations("/resources/");
		 *   registry.redirectTo("/public/index.html", "/home", "/dashboard");
		 * </code>
		 * </pre>
		 *
		 * @param resource      The target of the redirection
		 * @param fromPaths     An array of paths we want to redirect
		 * @return {@link ResourceRegistry} for chaining.
		 */
		public ResourceRegistry redirectTo(String resource, String... fromPaths) {
			// Redirections are kept as interceptors rather than handlers, and are set on the
			// mapping as a whole.
			this.redirections
					.add(RedirectMappedInterceptor.createRedirectInterceptor(fromPaths, resource, true));
			return this;
		}
	}

	/**
	 * @param namespace The namespace to use to expose the resources
	 */
	public ASpringResourceServerConfig(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * Creates the mapping holding the resource handlers.
	 *
	 * @return ensure order and trailing slash behavior
	 */
	@Bean(name = RESOURCE_MAPPING_BEAN)
	public DynamicUrlHandlerMapping resourcesMapping() {
		final var requestHandler = new DynamicUrlHandlerMapping();
		// Order 1 ranks this mapping among the other handler mappings; lower values are consulted
		// first.
		requestHandler.setOrder(1);
		// Lets a request with a trailing slash match a pattern registered without one.
		requestHandler.setUseTrailingSlashMatch(true);
		return requestHandler;
	}

	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Returns the set of file extensions to serve.
	 *
	 * @return possible empty set of file extensions to serve.
	 */
	protected abstract Set<String> getServedExtensions();

	/**
	 * @return the directories to serves their content.
	 */
	protected abstract Set<String> getServedDirectories();

	/**
	 * @return the locations where to look for the resources.
	 */
	protected abstract Set<String> getResourceLocations();

	/**
	 * @return the default {@link CacheControl} to set to handlers.
	 */
	protected CacheControl getDefaultCacheControl() {
		// Seven days, sent as a max-age of 604800 seconds.
		return CacheControl.maxAge(7, TimeUnit.DAYS);
	}

	/**
	 * Registers the resources handlers using a dedicated {@link ResourceRegistry}.
	 * <p>
	 * This implementation uses.
	 * <ul>
	 * <li>
	 * All the directories of {@link #getServedDirectories()} that we serve.
	 * </li>
	 * <li>
	 * When files extension are specified (by {@link #getServedExtensions()}), it will add a pattern to serve all the files with this
	 * extension (Note that it handles files at the root of created pattern.).
	 * </li>
	 * <li>
	 * All the locations of {@link #getResourceLocations()} where to look for.
	 * </li>
	 * <li>
	 * The cache control header to add with {@link #getDefaultCacheControl()}.
	 * </li>
	 * </ul>
	 *
	 * @param registry A non-null dedicated registration object at this level.
	 */
	protected void registerResources(ResourceRegistry registry) {
		final var directories = this.getServedDirectories();

		// An empty directory set is rejected even when extensions are given.
		if (directories.isEmpty()) {
			throw new IllegalStateException("No directories to consider to serve files. You can at least set '/' as unique served directory");
		}

		final var extensions = this.getServedExtensions();

		// Create full URI Ant-like pattern for each extension and each directory.
		int i = 0;
		// Extension patterns come first, then directories, all in one registration. Two extensions
		// and one directory give an array of three patterns.
		final var handlers = new String[extensions.size() + directories.size()];
		for (var extension : extensions) {
			handlers[i++] = QfsWebUtils.url(namespace, "**/*." + extension);
		}

		for (var uri : directories) {
			handlers[i++] = QfsWebUtils.url(namespace, uri);
		}

		// All patterns share the same locations and cache control.
		final var locations = this.getResourceLocations().toArray(new String[0]);
		registry.serve(handlers).addResourceLocations(locations).setCacheControl(this.getDefaultCacheControl());
	}

	/**
	 * Registers redirections when appropriate. By default if 'html' files are exposed it will create two redirections to the
	 * 'index.html' file whenever a URL with <code>namespace</code>, and <code>namespace/</code> is called.
	 * <p>
	 * If the entry point of such an application is called <code>index.html</code> a redirection will be created. By default it will add the
	 * redirections <code>/[namespace]</code> and <code>/[namespace]/</code> to the file <code>/[namespace]/index.html</code>. The creation of
	 * index.html is not done by this method.
	 *
	 * @param registry A non-null dedicated registration object at this level.
	 */
	protected void registerRedirections(ResourceRegistry registry) {
		final var extensions = this.getServedExtensions();

		// Redirections exist only when "html" is served. Both the namespace and the namespace with
		// a trailing slash lead to index.html.
		if (extensions != null && extensions.contains("html")) {
			// Add default redirection
			final var indexFile = "index.html";
			final String[] fromPaths = {
					QfsWebUtils.normalizeUrl(namespace, false),
					QfsWebUtils.normalizeUrl(namespace, true) };
			registry.redirectTo(indexFile, fromPaths);
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Fetched by name so that the mapping declared in this class is used even if other
		// DynamicUrlHandlerMapping beans exist.
		final var resourceMapping = applicationContext.getBean(RESOURCE_MAPPING_BEAN, DynamicUrlHandlerMapping.class);

		final var resourceRegistry = new ResourceRegistry(this.applicationContext);
		// Resources are registered before redirections, and both use the same registry.
		this.registerResources(resourceRegistry);
		if (resourceRegistry.registrations.isEmpty()) {
			throw new QuartetRuntimeException("No resources defined by " + this.getClass());
		}

		this.registerRedirections(resourceRegistry);
		if (!resourceRegistry.registrations.isEmpty()) {
			for (var rr : resourceRegistry.registrations) {
				rr.createHandlers(this.applicationContext, this.servletContext).forEach(resourceMapping::addHandler);
			}
			resourceMapping.setInterceptors(resourceRegistry.redirections.toArray());
		}

		// The mapping bean was already initialized when it was created. Running this again makes
		// it pick up the handlers and interceptors added above.
		resourceMapping.initApplicationContext();
	}

}
