/*
 * Checks that ApisDto survives a JSON round trip through JacksonSerializer and that a structure
 * version other than 1 is refused.
 */
package com.selsaren.versions.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quartetfs.fwk.serialization.SerializerException;
import com.selsaren.jackson.impl.JacksonSerializer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ApisDtoTest {

	@Test
	void readsBackVersionOneAndRefusesAnother() throws Exception {
		ApisDto dto = new ApisDto(Map.of("jwt", new ApiVersionDto(List.of(new VersionDto("1", "/jwt/rest/v1", null)))))
				.setServerVersion("5.5.10");
		String json = JacksonSerializer.serialize(dto);
		assertEquals(dto, JacksonSerializer.deserialize(ApisDto.class, json));

		SerializerException e = assertThrows(SerializerException.class,
				() -> JacksonSerializer.deserialize(ApisDto.class, json.replace("\"version\":1", "\"version\":2")));
		// The version message sits two causes below the exception the serializer throws.
		assertEquals("Expecting version 1 for the DTO structure, but got 2", e.getCause().getCause().getMessage());
	}
}
