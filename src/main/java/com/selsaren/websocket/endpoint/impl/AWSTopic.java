package com.selsaren.websocket.endpoint.impl;

import com.selsaren.websocket.endpoint.IWSTopic;
import com.selsaren.websocket.endpoint.IWsSession;

import org.springframework.web.socket.CloseStatus;

/**
 * Common implementation for {@link IWSTopic}, ensuring a user is connected before connecting to the topic.
 *
 */
public abstract class AWSTopic implements IWSTopic {
	
	protected final String topic;

	/**
	 * @param topic
	 */
	public AWSTopic(String topic) {
		super();
		this.topic = topic;
	}

	@Override
	public String getTopic() {
		return topic;
	}

	/**
	 * Performs connection. 
	 * We ensure there is a user connected, and close the session on failure.
	 */
	@Override
	public void onConnect(IWsSession session, String data) {
		String user = session.getUser();
		if(user != null)
        {
            try {
					doConnect(session, data);
				} catch (Exception e) {
					session.close(new CloseStatus(CloseStatus.PROTOCOL_ERROR.getCode(), "Connection failed"));
				}
        } else {
        	session.close(new CloseStatus(CloseStatus.PROTOCOL_ERROR.getCode(), "User not connected"));        	
        }
	}

	/**
	 * Effective connection method.
	 * At this stage, we're sure the user is connected.
	 * @param session
	 * @param data
	 */
	protected abstract void doConnect(IWsSession session, String data) throws Exception;
}
