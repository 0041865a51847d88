package com.selsaren.rest.server.impl;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.selsaren.server.cfg.impl.CxfServletConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.apache.cxf.Bus;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Creates the CXF JAX-RS servers of REST services, on the CXF bus that the CXF servlet serves.
 */
public abstract class ARestServerConfig {

	/**
	 * Wraps a JSON response body as {"status":"success","data":body}.
	 */
	protected static final WriterInterceptor JSON_WRITER_INTERCEPTOR = new WriterInterceptor() {

		@Override
		public void aroundWriteTo(WriterInterceptorContext context) throws IOException {
			if (MediaType.APPLICATION_JSON_TYPE.isCompatible(context.getMediaType())) {
				final Map<String, Object> body = new LinkedHashMap<>();
				body.put("status", "success");
				body.put("data", context.getEntity());
				context.setEntity(body);
				context.setType(body.getClass());
				context.setGenericType(body.getClass());
			}
			context.proceed();
		}
	};

	/** The bus of the CXF servlet. */
	@Autowired
	@Qualifier(CxfServletConfig.BEAN_NAME)
	protected Bus bus;

	/**
	 * @param service the service instance
	 * @param address its address, relative to the CXF servlet
	 * @return the started server
	 */
	protected Server createRestServer(Object service, String address) {
		final JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
		factory.setBus(this.bus);
		factory.setAddress(address);
		factory.setServiceBean(service);
		factory.setProviders(defaultProviders());
		return factory.create();
	}

	/**
	 * @return a new mutable list of the providers of every server: JSON and {@link #jsonWriterInterceptor()}
	 */
	protected List<Object> defaultProviders() {
		final List<Object> providers = new ArrayList<>();
		providers.add(new JacksonJsonProvider());
		providers.add(jsonWriterInterceptor());
		return providers;
	}

	/**
	 * @return the shared interceptor wrapping JSON responses
	 */
	protected WriterInterceptor jsonWriterInterceptor() {
		return JSON_WRITER_INTERCEPTOR;
	}
}
