/*
 * Checks that SecurityUtil gives no hash for a null or empty password, and gives bytes unlike the
 * plain text for a non-empty one.
 */
package com.selsaren.security.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SecurityUtilTest {

	@Test
	void encryptsOnlyANonEmptyPassword() {
		assertNull(SecurityUtil.getEncryptedPassword(null));
		assertNull(SecurityUtil.getEncryptedPassword(""));
		byte[] hash = SecurityUtil.getEncryptedPassword("secret");
		assertFalse(Arrays.equals("secret".getBytes(), hash));
	}
}
