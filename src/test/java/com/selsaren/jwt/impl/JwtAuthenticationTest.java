/*
 * Round-trips a JwtAuthentication through Java serialization and checks that the token, name and
 * expiry survive. After eraseCredentials the name and expiry still come back while the token does
 * not, so the parsed claims are kept apart from the raw string.
 */
package com.selsaren.jwt.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class JwtAuthenticationTest {

	static JwtAuthentication roundTrip(JwtAuthentication authentication) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the output stream before reading flushes its buffer, so toByteArray holds the
		// whole object.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(authentication);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (JwtAuthentication) in.readObject();
		}
	}

	@Test
	void serializationKeepsTokenAndClaims() throws Exception {
		String token = JwtAuthenticationProviderTest.token("bob", "ROLE_USER");
		JwtAuthentication authentication = new JwtAuthentication(token);

		JwtAuthentication copy = roundTrip(authentication);
		assertEquals(token, copy.getCredentials());
		assertEquals("bob", copy.getName());
		assertEquals(authentication.getExpirationTime(), copy.getExpirationTime());

		// Erasing drops only the token string; the copy below must still read the name and expiry
		// from the claims.
		authentication.eraseCredentials();
		copy = roundTrip(authentication);
		assertNull(copy.getCredentials());
		assertEquals("bob", copy.getName());
		assertEquals(authentication.getExpirationTime(), copy.getExpirationTime());
	}
}
