package com.selsaren.example;

import com.selsaren.servlet.impl.SqlDriverCleaner;

import java.nio.file.Files;

import javax.servlet.ServletRegistration;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Runs the library in embedded Tomcat, on localhost and the port of the "example.port" system property (8080 by
 * default): one Spring context, given to a DispatcherServlet mapped to "/*", behind the Spring Security filter chain.
 */
public class ExampleServer {

	/**
	 * Starts the server.
	 *
	 * @param port the port, or 0 for a free one
	 * @return the started Tomcat
	 */
	public static Tomcat start(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "localhost");
		Context context = tomcat.addContext("", null);
		// The web application sees the classes of the program that starts it.
		context.setParentClassLoader(ExampleServer.class.getClassLoader());
		// Makes the websocket server container of the servlet context.
		context.addServletContainerInitializer(new WsSci(), null);
		context.addServletContainerInitializer((classes, servletContext) -> {
			AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
			spring.register(ExampleConfig.class);
			// Refreshes the context when the server starts, and closes it when the server stops.
			servletContext.addListener(new ContextLoaderListener(spring));
			servletContext.addListener(new SqlDriverCleaner());
			servletContext.addFilter("springSecurityFilterChain", new DelegatingFilterProxy("springSecurityFilterChain", spring))
					.addMappingForUrlPatterns(null, false, "/*");
			// CXF finds its services by the request's path info, which a "/" mapping would leave empty.
			ServletRegistration.Dynamic dispatcher = servletContext.addServlet("dispatcher", new DispatcherServlet(spring));
			dispatcher.addMapping("/*");
			dispatcher.setLoadOnStartup(1);
		}, null);
		tomcat.start();
		if (!context.getState().isAvailable()) {
			tomcat.stop();
			throw new LifecycleException("The example failed to start");
		}
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = start(Integer.getInteger("example.port", 8080));
		System.out.println("Example server started on http://localhost:" + tomcat.getConnector().getLocalPort());
		tomcat.getServer().await();
	}
}
