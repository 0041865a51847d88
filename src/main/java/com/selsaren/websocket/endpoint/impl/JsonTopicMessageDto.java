/*
 * A mutable bean of four string fields that holds one websocket message, each field null until
 * set. Its data field carries JSON as text, so a reader parses it a second time; the test's reply
 * helper does this.
 */
package com.selsaren.websocket.endpoint.impl;

/**
 * A JSON websocket message: {"action", "topic", "identifier", "data"}, data being a string that holds JSON.
 */
public class JsonTopicMessageDto {

	protected String action;
	protected String topic;
	protected String identifier;
	/**
	 * Holds JSON text, not a nested object; sending "{}" here means an empty JSON object encoded
	 * as a string.
	 */
	protected String data;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// Prints data in full, which may be a long JSON string.
		return "JsonTopicMessageDto [action=" + action + ", topic=" + topic + ", identifier=" + identifier + ", data=" + data + "]";
	}
}
