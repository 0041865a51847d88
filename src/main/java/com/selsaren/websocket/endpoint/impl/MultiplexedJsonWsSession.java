package com.selsaren.websocket.endpoint.impl;

import com.selsaren.websocket.endpoint.IWsSession;
import com.selsaren.websocket.endpoint.IWsSessionMultiplexer;

import java.util.Objects;

import org.springframework.web.socket.CloseStatus;

/**
 * The session of one identifier on a websocket: what it sends goes through the multiplexer with its identifier.
 */
public class MultiplexedJsonWsSession implements IWsSession {

	protected final IWsSessionMultiplexer multiplexer;
	protected final String identifier;

	public MultiplexedJsonWsSession(IWsSessionMultiplexer multiplexer, String identifier) {
		this.multiplexer = multiplexer;
		this.identifier = identifier;
	}

	/** @return the websocket's id and the identifier, unique across websockets */
	@Override
	public String getId() {
		return multiplexer.getId() + "/" + identifier;
	}

	@Override
	public String getUser() {
		return multiplexer.getUser();
	}

	@Override
	public void send(String topic, Object data) {
		multiplexer.send(topic, identifier, data);
	}

	@Override
	public void sendError(String topic, Object data) {
		multiplexer.sendError(topic, identifier, data);
	}

	/** Closes this identifier's session; the websocket stays open for the others. */
	@Override
	public void close(CloseStatus status) {
		multiplexer.closeSession(identifier);
	}

	/** Equal to any session of the same multiplexer and identifier, a closing one included. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MultiplexedJsonWsSession)) {
			return false;
		}
		MultiplexedJsonWsSession other = (MultiplexedJsonWsSession) obj;
		return multiplexer == other.multiplexer && Objects.equals(identifier, other.identifier);
	}

	/** The multiplexer's own hash code holds its sessions', so its id is hashed instead. */
	@Override
	public int hashCode() {
		return Objects.hash(multiplexer.getId(), identifier);
	}

	@Override
	public String toString() {
		return "MultiplexedJsonWsSession[" + getId() + "]";
	}
}
