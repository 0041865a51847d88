/*
 * Checks that SqlDriverCleaner deregisters JDBC drivers from DriverManager when the servlet
 * context is destroyed, using a driver that the test registers itself.
 */
package com.selsaren.servlet.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class SqlDriverCleanerTest {

	/**
	 * Accepts no URL and opens no connection, so registering it cannot affect other code that asks
	 * DriverManager for a connection.
	 */
	static class TestDriver implements Driver {
		public Connection connect(String url, Properties info) {
			return null;
		}

		public boolean acceptsURL(String url) {
			return false;
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
			return new DriverPropertyInfo[0];
		}

		public int getMajorVersion() {
			return 1;
		}

		public int getMinorVersion() {
			return 0;
		}

		public boolean jdbcCompliant() {
			return false;
		}

		public Logger getParentLogger() {
			return null;
		}
	}

	@Test
	void deregistersTheRegisteredDrivers() throws Exception {
		Driver driver = new TestDriver();
		DriverManager.registerDriver(driver);
		assertTrue(Collections.list(DriverManager.getDrivers()).contains(driver));

		// The cleaner does not need the event to find the drivers, so null is passed.
		new SqlDriverCleaner().contextDestroyed(null);

		assertFalse(Collections.list(DriverManager.getDrivers()).contains(driver));
	}
}
