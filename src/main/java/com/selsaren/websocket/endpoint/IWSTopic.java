package com.selsaren.websocket.endpoint;

/**
 * A topic in QFS world is a pair {@link JsonTopicMessageDto#getTopic()} and {@link JsonTopicMessageDto#getIdentifier()}
 * A topic matches a certain type of business event 
 * @see JsonTopicMessageDto#getTopic() which topic is requested as part of {@link JsonTopicMessageDto#getAction()} = {@link JsonEndPoint#CONNECT_ACTION}
 * @see JsonTopicMessageDto#getIdentifier() which variable 
 *
 */
public interface IWSTopic {

	/**
	 * 
	 * @return The main topic identifier to identify to which event this topic relates
	 * @see JsonTopicMessageDto#getTopic()
	 */
	String getTopic();

	/**
	 * From this method to the end of the session, we'll propagate update on this business event
	 * The parameterization can be done through the data parameter, which shall contain a JSON parameterization.
	 * @param session the identified session
	 * @param data parameters for subscription (serialized JSON)
	 */
	void onConnect(IWsSession session, String data);

	/**
	 * Called when the given session disconnects from this topic.
	 * @param session the disconnected session
	 */
	void onDisconnect(IWsSession session);

	/**
	 * 
	 * @param jsonMessage a JSON content 
	 * @param session the session the message comes from
	 */
	void onMessage(String jsonMessage, IWsSession session);
}
