package com.selsaren.server.cfg.impl;

import com.selsaren.QfsWebUtils;
import com.selsaren.logging.MessagesActiveViamWeb;
import com.selsaren.servlet.controller.impl.QfsServletWrappingController;
import com.selsaren.servlet.impl.DynamicUrlHandlerMapping;
import com.quartetfs.fwk.QuartetRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.cxf.BusFactory;
import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.transport.servlet.CXFServlet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.Controller;

/**
 * <p>
 * Configuration for baseline CXF.
 * </p>
 */
@Configuration
public class CxfServletConfig {

	static final Logger LOGGER = MessagesActiveViamWeb.getLogger(CxfServletConfig.class);

	/** Name of the CXF bean */
	public static final String BEAN_NAME = "cxf";

	/**
	 * All the CXF URLs are accessible under this.
	 */
	public static final String CXF_WEB_SERVICES = "/webservices";

	@Autowired
	protected ApplicationContext wac;

	/**
	 * The name of this bean is critical as it is used to get the CXF bus.
	 * <p>
	 * An existing default {@link SpringBus} is reused; any other type of default bus makes this method fail.
	 * </p>
	 *
	 * @return a spring bus that is used mainly to handle restful service
	 */
	@Bean(name = BEAN_NAME, destroyMethod = "shutdown")
	public SpringBus cxf() {
		// false only looks up an existing default bus and never creates one.
		final var bus = BusFactory.getDefaultBus(false);

		if (null == bus) {
			return new SpringBus();
		}

		final String workaround = " To solve this issue you may just need to ensure that the CxfBusConfig.cxf() bean is created first.";

		if (bus instanceof SpringBus) {
			LOGGER.warning(
					"A SpringBus has already been set as the default CXF bus. Reusing a bus implies that all services are seen on the same point."
							+ workaround
							+ " It also occurs when multiple servers are started in the same JVM.");
			// A reused bus is still shut down when this context closes, because the bean declares
			// shutdown as its destroy method.
			return (SpringBus) bus;
		} else {
			throw new QuartetRuntimeException(
					"A bus of type '"
							+ bus.getClass().getName()
							+ "' has already been set as the default CXF bus. This will prevent the rest services to work."
							+ workaround
							+ " To find where this bus was created you can look at '"
							+ BusFactory.class.getName()
							+ "'.");
		}
	}

	/**
	 * Wraps the {@link CXFServlet} in a controller.
	 *
	 * @return A {@link QfsServletWrappingController} that uses CXF
	 */
	@Bean
	public Controller cxfServletAdapater() {
		final var servlet = new QfsServletWrappingController(this.wac);
		servlet.setSupportedMethods("PUT", "POST", "GET", "DELETE", "OPTIONS", "HEAD");
		final var props = new Properties();
		// CXF lists its services under the same /webservices path that cxfMapping routes to it.
		props.setProperty("service-list-path", CXF_WEB_SERVICES);
		servlet.setInitParameters(props);
		servlet.setServletClass(CXFServlet.class);
		return servlet;
	}

	/**
	 * Maps any URL starting with {@link #CXF_WEB_SERVICES} to the CXF servlet
	 *
	 * @return The CXF Servlet Mapping
	 */
	@Bean
	public DynamicUrlHandlerMapping cxfMapping() {
		final Map<String, Object> map = new HashMap<>();
		// Calls between @Bean methods of a @Configuration class go through Spring's proxy, so this
		// mapping and addNamespace share the singleton adapter.
		map.put(CXF_WEB_SERVICES + "/**", cxfServletAdapater());
		final var handlerMapping = new DynamicUrlHandlerMapping();
		handlerMapping.setUrlMap(map);
		return handlerMapping;
	}

	/**
	 * For a given namespace URL, bind its sub-paths to the {@link CXFServlet} servlet.
	 *
	 * @param namespace Namespace to attach to the CXF servlet
	 */
	public void addNamespace(String namespace) {
		namespace = QfsWebUtils.normalizeUrl(namespace, false) + "/**";
		this.cxfMapping().addHandler(namespace, this.cxfServletAdapater());
	}
}
