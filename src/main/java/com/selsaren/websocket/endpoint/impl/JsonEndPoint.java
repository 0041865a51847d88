/*
 * Concrete endpoint that gives each newly opened websocket a JSON multiplexer, which
 * ASingleEndpoint stores under the session id.
 */
package com.selsaren.websocket.endpoint.impl;

import com.selsaren.websocket.endpoint.IWsSessionMultiplexer;

import org.springframework.web.socket.WebSocketSession;

public class JsonEndPoint extends ASingleEndpoint {
    
    @Override
    protected IWsSessionMultiplexer createConnectionEstablishedSession(WebSocketSession session) {
        return new JsonWsSessionMultiplexer(session);
    }
    
}
