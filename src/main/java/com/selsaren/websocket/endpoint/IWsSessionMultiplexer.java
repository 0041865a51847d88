package com.selsaren.websocket.endpoint;

import java.util.Set;

import org.springframework.web.socket.CloseStatus;

/**
 * The Websocket session multiplexer separates a single websocket session into multiple sessions linked to identifiers.<br/>
 * <br/>
 * When a message is sent to an identified session, the identifier is added to the JSON message such that the client
 * can easily re-demultiplex the messages.<br/>
 * <br/>
 * Such multiplexing lets different contexts share a single websocket.
 *
 */
public interface IWsSessionMultiplexer {
  
  String getId();

  String getUser();

  void send(String topic, String identifier, Object data);

  void sendError(String topic, String identifier, Object data);

  void close(CloseStatus status);

  /**
   * Closes this session and return the list of sessions associated to the multiplexed ones
   * @param status closing
   * @return IWsSessions
   */
  Set<IWsSession> closeQuietly(CloseStatus status);

  /**
   * Factory of multiplexed {@link IWsSession}.
   * @param identifier used for multiplexing
   * @return {@link IWsSession} associated to this identifier
   */
  IWsSession getOrCreateSession(String identifier);

  /**
   * Close a multiplexed session.
   * @param identifier the identifier of the session to close
   */
  void closeSession(String identifier);
  
}
