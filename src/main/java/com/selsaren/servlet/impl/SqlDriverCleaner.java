package com.selsaren.servlet.impl;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Clean the JDBC Driver at shutdown
 *
 *
 */
public class SqlDriverCleaner implements ServletContextListener {

	/** The Constant logger. */
	public final static Logger logger = Logger.getLogger(SqlDriverCleaner.class.getName());


	/**
	 * Default implementation which simply deregister the driver
	 */
	public static class DriverCleaner<T extends Driver> {
		/**
		 * Actually apply the operation
		 */
		@SuppressWarnings("unchecked")
		public void execute(final Driver driver) throws Exception {
			// The cast is unchecked. A cleaner only receives drivers whose exact class was mapped
			// to it.
			clean((T) driver);
		}
		/**
		 * The actual job to cleanup
		 * @param driver
		 * @throws Exception
		 */
		public void clean(final T driver) throws Exception {
			DriverManager.deregisterDriver(driver);
		}
	}

	/** The actions. */
	final protected Map<Class<? extends Driver>, DriverCleaner<? extends Driver>> actions;

	/**
	 * This default cleaner will remove all drivers
	 * To prevent the drivers to be removed, create an {@link #DriverCleaner<T>} that does nothing and define
	 * the class to be not cleaned in the actions given to the constructor
	 */
	protected final DriverCleaner<Driver> defaultCleaner = new DriverCleaner<Driver>();

	/**
	 * Constructor that defaults to no preliminary cleanup for any vendor
	 */
	public SqlDriverCleaner() {
		// An empty map sends every driver to defaultCleaner, which deregisters it.
		this(Collections.<Class<? extends Driver>, DriverCleaner<? extends Driver>> emptyMap());
	}

	/**
	 * Constructor that defines the preliminary cleanup for given vendors
	 * @param actions
	 */
	public SqlDriverCleaner(final Map<Class<? extends Driver>, DriverCleaner<? extends Driver>> actions) {
		// The map is kept as given and must not be null, because contextDestroyed calls
		// containsKey on it.
		this.actions = actions;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(final ServletContextEvent servletContextEvent) {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(final ServletContextEvent servletContextEvent) {
		// DriverManager only lists drivers visible to this class's loader, so drivers loaded
		// elsewhere are left alone.
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			Driver driver = drivers.nextElement();
			try {
				// The lookup uses the exact runtime class, so a subclass of a mapped driver class
				// falls back to defaultCleaner.
				if(actions.containsKey(driver.getClass())) {
					actions.get(driver.getClass()).execute(driver);
				} else {
					defaultCleaner.execute(driver);
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Failed to clean driver " + driver, ex);
			}
		}
		logger.info("All drivers cleaned");
	}

}
