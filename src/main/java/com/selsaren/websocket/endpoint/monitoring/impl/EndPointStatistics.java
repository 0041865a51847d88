/*
 * Collects per-endpoint WebSocket session metrics. The constructor registers three quantity
 * monitors with the base statistics, and the session callbacks feed them. Enabling, disabling or
 * resetting clears all three. Opened and closed sessions are counted, while message activity keeps
 * the latest timestamp.
 */
package com.selsaren.websocket.endpoint.monitoring.impl;

import com.quartetfs.fwk.monitoring.impl.AbstractStatistics;
import com.quartetfs.fwk.monitoring.impl.QuantityMonitor;

/**
 * Counter tracking data for a WebSocketEndPoint
 */
public class EndPointStatistics extends AbstractStatistics {

	public static final String LATEST_SESSION_ACTIVITY = "Lastest Activity Time";
	public static final String AVG_SESSION_PROCESSING = "Avg Processing Ttime";
	public static final String TOTAL_NUMBER_OPENED_SESSIONS = "Total Count of opened sessions";
	public static final String TOTAL_NUMBER_CLOSED_SESSIONS = "Total Count of closed sessions";

	/** Counter of opened WebScocket sessions */
	protected final QuantityMonitor sessionsOpened = new QuantityMonitor("Session Opened");
	/** Counter of closed WebScocket sessions */
	protected final QuantityMonitor sessionsClosed = new QuantityMonitor("Session Closed");
	/** Tracks the time of the latest session activity */
	protected final QuantityMonitor activity = new QuantityMonitor("Session Activity");

	public EndPointStatistics(String name) {
		super(name);
		// Each open or close callback records 1, so the COUNT aggregation gives the number of
		// callbacks received since the last reset.
		registerMonitoredStatistic(this.sessionsOpened, "COUNT", TOTAL_NUMBER_OPENED_SESSIONS);
		registerMonitoredStatistic(this.sessionsClosed, "COUNT", TOTAL_NUMBER_CLOSED_SESSIONS);
		// Activity records wall-clock milliseconds under LATEST, so it reports the time of the
		// most recent message rather than a count.
		registerMonitoredStatistic(this.activity, "LATEST", LATEST_SESSION_ACTIVITY);
	}

	@Override
	public Class<?> getType(String name) {
		return Object.class;
	}

	@Override
	protected void enableStandaloneStatistics() {
		// Switching standalone statistics on and switching them off both clear the monitors, so
		// totals start from zero at either transition.
		reset();
	}

	@Override
	protected void disableStandaloneStatistics() {
		reset();
	}

	@Override
	protected void reset() {
		this.sessionsOpened.reset();
		this.sessionsClosed.reset();
		this.activity.reset();
	}

	public void onSessionOpened(String sessionId) {
		this.sessionsOpened.record(1L);
	}

	public void onSessionClosed(String sessionId) {
		this.sessionsClosed.record(1L);
	}

	public void onSessionMessage(String sessionId) {
		// Every message from any session overwrites the same latest-activity value.
		this.activity.record(System.currentTimeMillis());
	}

}
