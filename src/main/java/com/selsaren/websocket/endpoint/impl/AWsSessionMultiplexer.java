/*
 * Wraps one Spring WebSocketSession and hands out one IWsSession per client identifier, kept in a
 * concurrent map, so several contexts share a single socket. Subclasses build the live and closed
 * session objects and write to the wire, while this class guards those hooks with the shared
 * isClosed flag and the identifier map. Once closed, lookups and sends stop reaching the socket,
 * and closeQuietly reports every registered identifier as a closed session so the endpoint can
 * tell each topic about it.
 */
package com.selsaren.websocket.endpoint.impl;

import com.selsaren.websocket.endpoint.IWsSession;
import com.selsaren.websocket.endpoint.IWsSessionMultiplexer;
import com.quartetfs.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

public abstract class AWsSessionMultiplexer implements IWsSessionMultiplexer {

    protected static final Logger logger = Logger.getLogger(AWsSessionMultiplexer.class.getName());
    
    protected final WebSocketSession session;
    protected final ConcurrentMap<String, IWsSession> sessionsByIdentifier;
    /**
     * Set once by close and never cleared; getOrCreateSession, send and sendError all read it
     * before touching the socket.
     */
    protected final AtomicBoolean isClosed = new AtomicBoolean(false);
    
    public AWsSessionMultiplexer(WebSocketSession session) {
        this.session = session;
        this.sessionsByIdentifier = new ConcurrentHashMap<String, IWsSession>();
    }
    
    @Override
    public String getId() {
        return session.getId();
    }

    @Override
    public String getUser() {
        Principal user = session.getPrincipal();
        return user != null ? user.getName() : null;
    }

    @Override
    public void close(CloseStatus status) {
        // The flag is raised before the socket close, so other threads see the multiplexer as
        // closed even if session.close then throws.
        isClosed.set(true);
        try {
            session.close(status);
        } catch (IOException ioe) {
            throw new QuartetRuntimeException("Failed to close session " + getId(), ioe);
        }
    }

    @Override
    public Set<IWsSession> closeQuietly(CloseStatus status) {
        // Failures are only logged at FINE, so the identifier set below is still built when the
        // socket was already gone.
        try {
            close(status);
        } catch (Exception e) {
            logger.log(Level.FINE, "An exception occured while closing the session", e);
        }
        // For registered identifiers "a" and "b" this returns createClosedSession("a") and
        // createClosedSession("b"); the map itself is left as is.
        Set<IWsSession> result = new HashSet<IWsSession>();
        for (String identifier : sessionsByIdentifier.keySet()) {
            result.add(createClosedSession(identifier));
        }
        return result;
    }

    @Override
    public IWsSession getOrCreateSession(String identifier) {
        IWsSession result;
        // A closed multiplexer never registers new identifiers; callers get a closed-session
        // object whose sends fail.
        if (this.isClosed.get()) {
            result = createClosedSession(identifier);
        } else {
            result = this.sessionsByIdentifier.get(identifier);
            if (result == null) {
                // Two threads may both miss and both create a session here; putIfAbsent keeps only
                // the first one stored, and the loser's object is dropped in favour of it.
                result = doCreateSession(identifier);
                IWsSession previous = this.sessionsByIdentifier.putIfAbsent(identifier, result);
                result = previous != null ? previous : result;
            }
            // the multiplexer may have been closed concurrently
            if (this.isClosed.get()) {
                result = createClosedSession(identifier);
            }
        }
        return result;
    }
    
    protected abstract IWsSession doCreateSession(String identifier);
    
    protected abstract IWsSession createClosedSession(String identifier);
    
    /**
     * Only forgets the identifier; a later send on it throws, and a later getOrCreateSession
     * builds a fresh live session.
     */
    @Override
    public void closeSession(String identifier) {
        sessionsByIdentifier.remove(identifier);
    }

    @Override
    public void send(String topic, String identifier, Object data) {
        // The identifier check comes first, so an unknown identifier reports "does not exists"
        // even when the multiplexer is also closed.
        if (sessionsByIdentifier.get(identifier) != null) {
            if (!isClosed.get()) {
                doSend(topic, identifier, data);
            } else {
                throw new QuartetRuntimeException("Session " + getId() + " is closed. Cannot send data [topic: " + topic + ", identifier: " + identifier + ", data: " + data);
            }
        } else {
            // the session it targets does not exist anymore
            throw new QuartetRuntimeException("Session " + identifier + " does not exists or has been closed");
        }
    }
    
    protected abstract void doSend(String topic, String identifier, Object data);

    @Override
    public void sendError(String topic, String identifier, Object data) {
        // Unlike send, no identifier lookup is made, so errors can go out with an unregistered or
        // null identifier, as ASingleEndpoint does for messages without one.
        if (!isClosed.get()) {
            doSendError(topic, identifier, data);
        } else {
            throw new QuartetRuntimeException("Session " + getId() + " is closed. Cannot send error [topic: " + topic + ", identifier: " + identifier + ", data: " + data);
        }
    }
    
    protected abstract void doSendError(String topic, String identifier, Object data);
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((isClosed == null) ? 0 : isClosed.hashCode());
        result = prime * result + ((session == null) ? 0 : session.hashCode());
        result = prime * result + ((sessionsByIdentifier == null) ? 0 : sessionsByIdentifier.hashCode());
        return result;
    }

    /**
     * AtomicBoolean keeps Object identity equality and each instance owns its own flag, so two
     * distinct multiplexers never compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AWsSessionMultiplexer other = (AWsSessionMultiplexer) obj;
        if (isClosed == null) {
            if (other.isClosed != null)
                return false;
        } else if (!isClosed.equals(other.isClosed))
            return false;
        if (session == null) {
            if (other.session != null)
                return false;
        } else if (!session.equals(other.session))
            return false;
        if (sessionsByIdentifier == null) {
            if (other.sessionsByIdentifier != null)
                return false;
        } else if (!sessionsByIdentifier.equals(other.sessionsByIdentifier))
            return false;
        return true;
    }

}
