/*
 * Turns objects into JSON strings and back through one static ObjectMapper. Each method turns
 * Jackson's processing exception into a SerializerException whose message names the input.
 */
package com.selsaren.jackson.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quartetfs.fwk.serialization.SerializerException;

/**
 * Serializes objects to JSON and back, with one shared {@link ObjectMapper}.
 */
public class JacksonSerializer {

	/**
	 * One mapper serves every call; an ObjectMapper can be shared across threads once it is
	 * configured.
	 */
	protected static final ObjectMapper MAPPER = new ObjectMapper();

	public static String serialize(Object value) throws SerializerException {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			// The message embeds the value's toString, so a value whose toString is costly or
			// throws affects this path.
			throw new SerializerException("Cannot serialize " + value, e);
		}
	}

	public static <T> T deserialize(Class<T> type, String json) throws SerializerException {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			// The raw JSON goes into the message, so an error shows exactly what failed to parse.
			throw new SerializerException("Cannot deserialize a " + type.getSimpleName() + " from " + json, e);
		}
	}
}
