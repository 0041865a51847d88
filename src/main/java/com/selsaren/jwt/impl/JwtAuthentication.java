/*
 * Spring Security token that carries a parsed JWT and its claims, taking the principal from the
 * sub claim and the granted authorities from the authorities claim. Public constructors produce an
 * untrusted token, except the two-argument one given true, which the provider uses after
 * validation. The overridden setter refuses to raise trust afterwards. The JWT and claims are
 * transient and are rebuilt by custom serialization from the token text and the claims map.
 */
package com.selsaren.jwt.impl;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.selsaren.security.IJwtAuthentication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * JWT authentication token
 *
 */
public class JwtAuthentication extends AbstractAuthenticationToken implements IJwtAuthentication {

	private static final long serialVersionUID = 5385188218477707832L;

	/**
	 * Set to null by eraseCredentials, after which getCredentials returns null and serialization
	 * leaves out the token.
	 */
	protected transient JWT jwt;
	protected transient ReadOnlyJWTClaimsSet claims;
	
	public JwtAuthentication(String jwt) throws ParseException {
		this(JWTParser.parse(jwt));
	}

	public JwtAuthentication(JWT jwt) throws ParseException {
		this(jwt, jwt.getJWTClaimsSet(), /*authenticated=*/false, JwtAuthentication::extractAuthorities);
	}

	public JwtAuthentication(JWT jwt, boolean authenticated) throws ParseException {
		this(jwt, jwt.getJWTClaimsSet(), authenticated, JwtAuthentication::extractAuthorities);
	}

	protected JwtAuthentication(
			JWT jwt,
			ReadOnlyJWTClaimsSet claims,
			boolean authenticated,
			Function<? super ReadOnlyJWTClaimsSet, Collection<? extends GrantedAuthority>> authoritiesExtractor) {
		// The extractor runs before any field is set, and it returns null when the token has no
		// authorities claim.
		super(authoritiesExtractor.apply(claims));
		this.jwt = jwt;
		this.claims = claims;
		if (authenticated) {
			/*
			 * Calls the parent setter directly, bypassing the overridden one
			 * which refuses to mark the token as trusted
			 */
			super.setAuthenticated(true);
		} else {
			setAuthenticated(false);
		}
	}

	public JWT getJwt() {
		return this.jwt;
	}

	public ReadOnlyJWTClaimsSet getClaims() {
		return this.claims;
	}

	@Override
	public Object getPrincipal() {
		return getClaims().getSubject();
	}
	
	@Override
	public Object getCredentials() {
		if (null == this.jwt) {
			return null;
		}
		// Prefers the exact text the token was parsed from; a token built in memory has none, so
		// it is serialized instead.
		String token = this.jwt.getParsedString();
		return null != token ? token : this.jwt.serialize();
	}

	@Override
	public void eraseCredentials() {
		// Dropping the JWT keeps the claims, so the principal, the expiration and the authorities
		// still work.
		this.jwt = null;
		super.eraseCredentials();
	}

	@Override
	public void setAuthenticated(boolean isAuthenticated) {
		if (isAuthenticated) {
			throw new IllegalArgumentException(
					"Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead");
		}
		super.setAuthenticated(false);
	}
	
	@Override
	public Date getExpirationTime() {
		return this.claims.getExpirationTime();
	}
	
	// -------- Serialization

	private void writeObject(ObjectOutputStream out) throws IOException {
		Object cred = getCredentials();
		if (null != cred) {
			// The layout is a boolean flag, then the token text when the flag is true, then the
			// claims map; readObject reads them back in this order. writeUTF throws if the text
			// exceeds 65535 encoded bytes.
			out.writeBoolean(true);
			out.writeUTF(String.valueOf(cred));
		} else {
			out.writeBoolean(false);
		}
		out.writeObject(this.claims.getAllClaims());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// With a false flag the JWT stays null, matching an erased token.
		if (in.readBoolean()) {
			String token = in.readUTF();
			try {
				this.jwt = JWTParser.parse(token);
			} catch (ParseException e) {
				throw new RuntimeException("Could not deserialize the token", e);
			}
		}
		
		// The claims come from the stored map rather than from the reparsed token, so an erased
		// token still keeps its claims.
		this.claims = new JWTClaimsSet();
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> allClaims = (Map<String, Object>) in.readObject();
			((JWTClaimsSet) this.claims).setAllClaims(allClaims);
		}
	}

	// -------- Utility
	
	protected static List<GrantedAuthority> extractAuthorities(ReadOnlyJWTClaimsSet claimsSet) throws RuntimeParseException {
		try {
			// A claim that is not a string array raises ParseException, which is wrapped so the
			// method fits the Function passed to the constructor; an absent claim yields null.
			String[] array = claimsSet.getStringArrayClaim("authorities");
			if (null == array) {
				return null;
			}
			List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>(array.length);
			for (String authority : array) {
				authorities.add(new SimpleGrantedAuthority(authority));
			}
			return authorities;
		} catch (ParseException e) {
			throw new RuntimeParseException(e);
		}
	}
}
