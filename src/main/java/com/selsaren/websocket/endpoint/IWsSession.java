/*
 * Contract for one identified context on a shared websocket: its id, its user, per-topic sends,
 * and closing.
 */
package com.selsaren.websocket.endpoint;

import org.springframework.web.socket.CloseStatus;

/**
 * Session on multiple topics
 */
public interface IWsSession {

    String getId();

    String getUser();

    void send(String topic, Object data);

    void sendError(String topic, Object data);

    void close(CloseStatus status);
}
