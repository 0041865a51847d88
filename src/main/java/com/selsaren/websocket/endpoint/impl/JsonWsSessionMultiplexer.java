/*
 * Writes multiplexed traffic as JSON: each outgoing payload is serialized on its own into the data
 * field, then the envelope carrying action, topic and identifier is serialized and written as one
 * text frame. Live identifiers get MultiplexedJsonWsSession objects and closed lookups get
 * ClosingSession ones.
 */
package com.selsaren.websocket.endpoint.impl;

import com.selsaren.jackson.impl.JacksonSerializer;
import com.selsaren.websocket.endpoint.IWsSession;
import com.quartetfs.fwk.QuartetRuntimeException;
import com.quartetfs.fwk.serialization.SerializerException;

import java.io.IOException;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class JsonWsSessionMultiplexer extends AWsSessionMultiplexer {

    public JsonWsSessionMultiplexer(WebSocketSession session) {
        super(session);
    }

    @Override
    protected IWsSession doCreateSession(String identifier) {
        return new MultiplexedJsonWsSession(this, identifier);
    }

    @Override
    protected IWsSession createClosedSession(String identifier) {
        return new ClosingSession(this, identifier);
    }

    @Override
    protected void doSend(String topic, String identifier, Object data) {
        final JsonTopicMessageDto dto = new JsonTopicMessageDto();
        dto.setAction(ASingleEndpoint.MESSAGE_ACTION);
        dto.setTopic(topic);
        dto.setIdentifier(identifier);
        final String json;
        try {
            // The payload becomes a String in the data field, so the client decodes the envelope
            // first and then decodes data.
            dto.setData(JacksonSerializer.serialize(data));
            json = JacksonSerializer.serialize(dto);
        } catch (SerializerException se) {
            // Both serializations run before the socket is touched, so a failure here writes
            // nothing.
            throw new QuartetRuntimeException("Cannot serialize content to send: " + data, se);
        }
        try {
            // a synchronized block is needed since there are multiple multiplexed sessions that send data.
            synchronized (session) {
                session.sendMessage(new TextMessage(json));
            }
        } catch (IOException ioe) {
            // The IOException is wrapped without raising isClosed, so later sends still try this
            // socket.
            throw new QuartetRuntimeException("Websocket " + getId() + " failed to send data", ioe);
        }
    }

    @Override
    protected void doSendError(String topic, String identifier, Object data) {
        final JsonTopicMessageDto dto = new JsonTopicMessageDto();
        // Same envelope as doSend except the action is ERROR_ACTION; a null identifier is passed
        // through unchanged.
        dto.setAction(ASingleEndpoint.ERROR_ACTION);
        dto.setTopic(topic);
        dto.setIdentifier(identifier);
        final String json;
        try {
            dto.setData(JacksonSerializer.serialize(data));
            json = JacksonSerializer.serialize(dto);
        } catch (SerializerException se) {
            throw new QuartetRuntimeException("Cannot serialize error to send: " + data, se);
        }
        try {
            // a synchronized block is needed since there are multiple multiplexed sessions that send data.
            synchronized (session) {
                session.sendMessage(new TextMessage(json));
            }
        } catch (IOException ioe) {
            throw new QuartetRuntimeException("Websocket " + getId() + " failed to send error", ioe);
        }
    }

}
