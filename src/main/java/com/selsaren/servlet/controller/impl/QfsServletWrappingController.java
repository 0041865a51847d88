package com.selsaren.servlet.controller.impl;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.mvc.ServletWrappingController;

/**
 * This is an extension of ServletWrappingController that allows to pass directly an ApplicationContext to be used as the top Application context
 * The lack of this feature is that it's almost impossible to use services inside the servlets wrapped...
 * 
 */
public class QfsServletWrappingController extends ServletWrappingController {

	/** The application context exposed as the root web application context. */
	protected ApplicationContext wac;

	public QfsServletWrappingController(ApplicationContext wac) {
		super();
		this.wac = wac;
	}

	/* (non-Javadoc)
	 * @see org.springframework.web.context.support.WebApplicationObjectSupport#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// The attribute is set before super.afterPropertiesSet() creates and initializes the
		// wrapped servlet, so that servlet already finds wac as its root web application context
		// during its own init.
		this.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, this.wac);
		super.afterPropertiesSet();
	}
}
