package com.selsaren.websocket.endpoint.impl;

import com.selsaren.websocket.endpoint.IWsSession;
import com.quartetfs.fwk.QuartetRuntimeException;

/**
 * Websocket topic that does not support receiving messages 
 *
 */
public abstract class AWSFeedTopic extends AWSTopic {
	
	/**
	 * @param topic
	 */
	public AWSFeedTopic(String topic) {
		super(topic);
	}

	@Override
	public void onMessage(String message, IWsSession session) throws QuartetRuntimeException {
		// unexpected messages
		// Feeding topic has no notion of messages
		throw new QuartetRuntimeException(String.format("Unexpected message received from %s: %s", session.getId() , message));
	}
}
