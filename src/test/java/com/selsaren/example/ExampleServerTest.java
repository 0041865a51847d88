package com.selsaren.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The example server, started on a free port, as curl would use it. */
public class ExampleServerTest {

	static final HttpClient CLIENT = HttpClient.newHttpClient();
	static final ObjectMapper JSON = new ObjectMapper();
	public static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
	static Tomcat tomcat;
	public static String host;

	@BeforeAll
	static void start() throws Exception {
		tomcat = ExampleServer.start(0);
		host = "localhost:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** Sends a request with headers given as name, value pairs. */
	static HttpResponse<String> send(String method, String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + host + path))
				.method(method, HttpRequest.BodyPublishers.noBody());
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String token() throws Exception {
		HttpResponse<String> response = send("GET", "/jwt/rest/v1/token", "Authorization", ADMIN);
		assertEquals(200, response.statusCode());
		JsonNode body = JSON.readTree(response.body());
		assertEquals("success", body.get("status").asText());
		return body.get("data").get("token").asText();
	}

	@Test
	void tokenServiceIssuesAJwtForTheBasicUser() throws Exception {
		String token = token();
		JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(token.split("\\.")[1]));
		assertEquals("admin", claims.get("sub").asText());
		assertEquals("[\"ROLE_ADMIN\",\"ROLE_USER\"]", claims.get("authorities").toString());
		assertEquals("qfs", claims.get("iss").asText());
		for (String claim : new String[] { "exp", "nbf", "iat", "jti" }) {
			assertTrue(claims.has(claim), claim);
		}

		assertEquals(401, send("GET", "/jwt/rest/v1/token").statusCode());
	}

	@Test
	void versionsServiceAnswersABearerAndRefusesABadSignature() throws Exception {
		String token = token();
		HttpResponse<String> response = send("GET", "/versions/rest", "Authorization", "Bearer " + token);
		assertEquals(200, response.statusCode());
		JsonNode versions = JSON.readTree(response.body());
		assertEquals(1, versions.get("version").asInt());
		assertEquals("5.5.10", versions.get("serverVersion").asText());
		JsonNode jwt = versions.get("apis").get("jwt").get("versions").get(0);
		assertEquals("1", jwt.get("id").asText());
		assertEquals("/jwt/rest/v1", jwt.get("restPath").asText());

		int i = token.length() - 20;
		String forged = token.substring(0, i) + (token.charAt(i) == 'A' ? 'B' : 'A') + token.substring(i + 1);
		assertEquals(401, send("GET", "/versions/rest", "Authorization", "Bearer " + forged).statusCode());
	}

	@Test
	void logoutAnswersWithoutRedirect() throws Exception {
		HttpResponse<String> response = send("POST", "/logout", "Authorization", ADMIN);
		assertEquals(200, response.statusCode());
		assertFalse(response.headers().firstValue("Location").isPresent());
	}

	@Test
	void corsPreflightAllowsOnlyTheAllowedOrigin() throws Exception {
		HttpResponse<String> response = send("OPTIONS", "/versions/rest", "Origin", "http://localhost:3000",
				"Access-Control-Request-Method", "GET");
		assertEquals("http://localhost:3000", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

		assertEquals(403, send("OPTIONS", "/versions/rest", "Origin", "http://elsewhere:3000",
				"Access-Control-Request-Method", "GET").statusCode());
	}

	@Test
	void uiRedirectsToItsIndexWhichIsCached() throws Exception {
		HttpResponse<String> redirect = send("GET", "/ui");
		assertEquals(302, redirect.statusCode());
		assertEquals("http://" + host + "/ui/index.html", redirect.headers().firstValue("Location").get());

		HttpResponse<String> index = send("GET", "/ui/index.html");
		assertEquals(200, index.statusCode());
		assertTrue(index.body().contains("Example front end"));
		assertEquals("max-age=604800", index.headers().firstValue("Cache-Control").get());
	}
}
