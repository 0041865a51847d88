package com.selsaren.websocket.endpoint.impl;

import com.selsaren.jackson.impl.JacksonSerializer;
import com.selsaren.jackson.impl.JsonError;
import com.selsaren.websocket.endpoint.IWSTopic;
import com.selsaren.websocket.endpoint.IWsSession;
import com.selsaren.websocket.endpoint.IWsSessionMultiplexer;
import com.selsaren.websocket.endpoint.monitoring.impl.EndPointStatistics;
import com.quartetfs.fwk.IProperty;
import com.quartetfs.fwk.QuartetRuntimeException;
import com.quartetfs.fwk.impl.Property;
import com.quartetfs.fwk.monitoring.IMonitoredComponent;
import com.quartetfs.fwk.monitoring.IOperationInfo;
import com.quartetfs.fwk.monitoring.IStatistics;
import com.quartetfs.fwk.serialization.SerializerException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.SessionException;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public abstract class ASingleEndpoint extends TextWebSocketHandler implements IMonitoredComponent {
	// ------------------------------------------------
	// Class fields
	// ------------------------------------------------
	/** Class logger */
	protected static final Logger logger = Logger.getLogger(ASingleEndpoint.class.getName());

	/** action for connecting to a topic */
	public static final String CONNECT_ACTION = "connect";

	/** action for disconnecting from a topic */
	public static final String DISCONNECT_ACTION = "disconnect";

	/** action for receiving data */
	public static final String MESSAGE_ACTION = "message";

	/** action for receiving error. Cannot be sent by client */
	public static final String ERROR_ACTION = "error";

	/**
     * The list of websocket topics handled by this handler.
     * @see #registerEndPoint(IWSTopic)
     */
	protected Map<String, IWSTopic> endPoints = new ConcurrentHashMap<String, IWSTopic>();

	/**
     * Session holder that maps websocket session ids to their multiplexer.
     */
    protected final Map<String, IWsSessionMultiplexer> sessionHolder = new ConcurrentHashMap<String, IWsSessionMultiplexer>();

	/**
	 * public Statistics
	 */
	protected EndPointStatistics endPointStatistics = new EndPointStatistics(ASingleEndpoint.class.getName());

	/**
	 * used to store incomplete messages. 
	 * Messages may be received through several chunks of data.<br/>
	 * The incoming chunks are accumulated to hold the whole message content
	 * in memory before handling the message.<br/>
	 * <br/>
	 * This map holds, per session, the current message that has not yet been entirely transferred to the server.
	 * Once a message has reached completeness, it is handled and its buffer is replaced by an empty one.
	 */
	protected final ConcurrentMap<String, StringBuilder> currentMessageBySession = new ConcurrentHashMap<String, StringBuilder>();
    
	/**
	 * Registers a topic, replacing any topic previously registered under the same name.
	 * @param endPoint the topic to register
	 */
	public void registerEndPoint(IWSTopic endPoint) {
		IWSTopic previousEndpoint = endPoints.put(endPoint.getTopic(), endPoint);
		if (previousEndpoint == null) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info(String.format("Topic '%s' listened", endPoint.getTopic()));
			}
		}
		else if (logger.isLoggable(Level.WARNING)) {
			logger.warning(String.format("Topic '%s' was previously defined. %s -> %s", endPoint.getTopic(), previousEndpoint, endPoint));
		}
	}

    @Override
    public boolean supportsPartialMessages() {
        return true;
    }
	
	@Override
	public void afterConnectionEstablished(WebSocketSession session) throws Exception {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Session " + session.getId() + " for user " + (session.getPrincipal() != null ? session.getPrincipal().getName() : "anonymous") + " is open");
		}

		sessionHolder.put(session.getId(), createConnectionEstablishedSession(session));

		endPointStatistics.onSessionOpened(session.getId());
		currentMessageBySession.put(session.getId(), new StringBuilder());
	}
	
	/**
	 * Creates the {@link IWsSessionMultiplexer} associated to the current live {@link WebSocketSession}.
	 * @param session
	 * @return the {@link IWsSessionMultiplexer} associated to the session
	 */
	protected abstract IWsSessionMultiplexer createConnectionEstablishedSession(WebSocketSession session);

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Session " + session.getId() + " closed because " + toString(closeStatus));
		}
		IWsSessionMultiplexer multiplexer = sessionHolder.remove(session.getId());
		if (multiplexer == null) {
			// Already closed: handleTransportError closes it once itself before closing the session.
			return;
		}
		Set<IWsSession> closedSessions = multiplexer.closeQuietly(closeStatus);
		for (IWSTopic endPoint : endPoints.values()) {
			for (IWsSession closedSession : closedSessions) {
				endPoint.onDisconnect(closedSession);
			}
		}
		endPointStatistics.onSessionClosed(session.getId());
		currentMessageBySession.remove(session.getId());
	}

	
	@Override
	public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "Session " + session.getId() + " on error because of " + exception, exception);
		}
		if (exception != null && exception instanceof SessionException) {
			CloseStatus closeStatus = new CloseStatus(CloseStatus.PROTOCOL_ERROR.getCode(), "Unrecoverable error in session " + session.getId());
			afterConnectionClosed(session, closeStatus);
			try {
				session.close(closeStatus);
			} catch (IOException ioe) {
				logger.log(Level.SEVERE, "Failed to close failing session", exception);
				throw new QuartetRuntimeException("Failed to close failing session", ioe);
			}
		}
	}
	
	@Override
	protected void handleTextMessage(WebSocketSession session, TextMessage wsMessage) throws SerializerException {
		String message = wsMessage.getPayload();
		
		StringBuilder wholeMessageBuilder = currentMessageBySession.get(session.getId());
		if (wholeMessageBuilder != null) {
			// the incoming message might be split into several message.
			wholeMessageBuilder.append(message);
			if (wsMessage.isLast()) {
				// If this is the end of the messages, then we can start deserializing the whole message.
				handleFullMessage(session, new TextMessage(wholeMessageBuilder.toString()));
				
				// if this message has been correctly handled, then you can clear the string buffer.
				currentMessageBySession.replace(session.getId(), wholeMessageBuilder, new StringBuilder());
			}
		}
	}
	
	/**
	 * Handles a full message that has been completely built from one or several {@link TextMessage}s.
	 * @param session
	 * @param fullMessage
	 * @throws SerializerException
	 */
	protected void handleFullMessage(WebSocketSession session, TextMessage fullMessage)
			throws SerializerException {
		
		JsonTopicMessageDto dto = JacksonSerializer.deserialize(JsonTopicMessageDto.class, fullMessage.getPayload());
		IWsSessionMultiplexer multiplexer = sessionHolder.get(session.getId());
		if (dto.getIdentifier() == null) {
			handleUnIdentifiedMessage(multiplexer, dto);
		} else {
			IWsSession textSession = multiplexer.getOrCreateSession(dto.getIdentifier());
			handleMessage(textSession, dto);
		}
	}
	
    /**
     * Handles a message that probably has no identifier in it, thus targeting the multiplexer and not one of the multiplexed sessions.
     * @param multiplexer 
     * @param message
     */
	protected void handleUnIdentifiedMessage(IWsSessionMultiplexer multiplexer, JsonTopicMessageDto message) {
	    logger.log(Level.WARNING, "Cannot handle message, identifier is missing: " + message);
	    JsonError error = new JsonError(
	            "[" + multiplexer.getId() + "] Cannot handle message, identifier is missing: " + message);
	    multiplexer.sendError(ERROR_ACTION, null, error);
	}

	/**
	 * Dispatches a message to the topic it targets, according to its action.
	 * @param session
	 * @param dto
	 */
	public void handleMessage(IWsSession session, JsonTopicMessageDto dto) {
		String messageTopic = dto.getTopic();
		IWSTopic endPoint = messageTopic != null ? this.endPoints.get(dto.getTopic()) : null;
		if (endPoint != null) {
			String action = dto.getAction();
			if (CONNECT_ACTION.equals(action)) {
				endPoint.onConnect(session, dto.getData());
			} else if (DISCONNECT_ACTION.equals(action)) {
				endPoint.onDisconnect(session);
			} else if (MESSAGE_ACTION.equals(action)) {
				endPoint.onMessage(dto.getData(), session);
				this.endPointStatistics.onSessionMessage(session.getId());				
			} else {
				JsonError error = new JsonError("Invalid action: " + action);
				session.sendError(dto.getTopic(), error);
			}
		}
		else
		{
			JsonError error = new JsonError("Unexisting topic: " + dto.getTopic());
			session.sendError(dto.getTopic(), error);
		}
	}

	/**
	 * Clear all registered topics
	 */
	public void clearTopics() {
		endPoints.clear();
	}

	
	/**
	 * @return the sessionHolder
	 */
	public Map<String, IWsSessionMultiplexer> getSessionHolder() {
		return this.sessionHolder;
	}
	
    /**
     * A close status has a code and a reason. It can be null when the session closes as expected.
     * @param closeStatus
     * @return a human-readable string representation of the CloseStatus
     */
    protected static String toString(CloseStatus closeStatus) {
        if (closeStatus != null) {
            StringBuilder sb = new StringBuilder(closeStatus.toString());
            if (closeStatus.getReason() != null) {
                sb.append(" ");
                sb.append(closeStatus.getReason());
            }
            return sb.toString();
        } else {
            return "<no reason>";
        }
    }

	// ----------------------------------------------------------------
	// IMonitoredComponent interface methods
	// ----------------------------------------------------------------

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.<IProperty>asList(
				new Property("Registered Topics", "registeredTopics"),
				new Property("Nb Registered sessions", "nbRegisteredSessions"),
				new Property("Statistics Enabled", "statisticsEnabled"));
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return null;
	}

	@Override
	public IStatistics getStatistics() {
		return endPointStatistics;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}
	
	public Set<String> getRegisteredTopics() {
		return this.endPoints.keySet();
	}
	
	public int getNbRegisteredSessions() {
		return this.sessionHolder.size();
	}
	
	public boolean getStatisticsEnabled() {
		return this.endPointStatistics.isEnabled(ASingleEndpoint.class.getName());
	}
}
