/*
 * IWsSession handed out by a closed or closing multiplexer: it keeps its identifier, but every
 * send, error send and close throws IllegalStateException, so a topic told of the disconnection
 * cannot write to the dead socket.
 */
package com.selsaren.websocket.endpoint.impl;

import com.selsaren.websocket.endpoint.IWsSessionMultiplexer;

import org.springframework.web.socket.CloseStatus;

/**
 * Session belonging to a multiplexer that is closed or closing.<br/>
 * Sending, sending errors and closing are rejected.
 *
 */
public class ClosingSession extends MultiplexedJsonWsSession {

    /**
     * @param multiplexer
     * @param identifier
     */
    public ClosingSession(IWsSessionMultiplexer multiplexer, String identifier) {
        super(multiplexer, identifier);
    }

    @Override
    public void send(String topic, Object data) throws IllegalStateException {
        throw new IllegalStateException(String.format("Cannot send message <%s> for [topic: %s, identifier: %s] on a closing session", data, topic, identifier));
    }

    @Override
    public void sendError(String topic, Object data) throws IllegalStateException {
        throw new IllegalStateException(String.format("Cannot send error <%s> for [topic: %s, identifier: %s] on a closing session", data, topic, identifier));
    }

    @Override
    public void close(CloseStatus status) throws IllegalStateException {
        // Closing throws as well, so a topic that closes the session, such as AWSTopic.onConnect
        // on failure, gets an IllegalStateException.
        throw new IllegalStateException("Cannot close an already closing session");
    }
    
}
