/*
 * Starts the example server once for the whole class on a free port and drives it over real HTTP
 * and websocket connections. The send helper builds requests, and token fetches a JWT with the
 * admin's Basic credentials for the tests that need a bearer. The tests cover token issuing,
 * bearer and forged-token handling, logout, CORS preflight and the UI redirect. A nested class
 * covers the JSON websocket topic, its errors, the container settings and the session statistics.
 * Every test shares the single Tomcat that start sets up and stop tears down.
 */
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

import com.quartetfs.fwk.monitoring.IStatistics;
import com.selsaren.websocket.endpoint.impl.JsonEndPoint;
import com.selsaren.websocket.endpoint.monitoring.impl.EndPointStatistics;

import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.websocket.server.ServerContainer;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

/** The example server, started on a free port, as curl would use it. */
class ExampleServerTest {

	/**
	 * One client sends every HTTP request and opens every websocket.
	 */
	static final HttpClient CLIENT = HttpClient.newHttpClient();
	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Credentials of the "admin" user of ExampleConfig, whose password equals its name.
	 */
	static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
	static Tomcat tomcat;
	/**
	 * Set to "localhost:" plus the port actually bound, for building URLs.
	 */
	static String host;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the connector choose a free port; getLocalPort then reads the one it bound.
		tomcat = ExampleServer.start(0);
		host = "localhost:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		// destroy after stop releases the connector and the other server components.
		tomcat.destroy();
	}

	/** Sends a request with headers given as name, value pairs. */
	static HttpResponse<String> send(String method, String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + host + path))
				.method(method, HttpRequest.BodyPublishers.noBody());
		// Headers come in name, value pairs; ("Authorization", ADMIN) adds one header, and an odd
		// count would fail on headers[i + 1].
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static String token() throws Exception {
		HttpResponse<String> response = send("GET", "/jwt/rest/v1/token", "Authorization", ADMIN);
		assertEquals(200, response.statusCode());
		// The REST writer interceptor wraps the service's {"token": ...} as
		// {"status":"success","data":{"token":...}}, hence the two levels read below.
		JsonNode body = JSON.readTree(response.body());
		assertEquals("success", body.get("status").asText());
		return body.get("data").get("token").asText();
	}

	@Test
	void tokenServiceIssuesAJwtForTheBasicUser() throws Exception {
		String token = token();
		// The payload is the second of the three dot-separated parts, encoded in base64url.
		JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(token.split("\\.")[1]));
		assertEquals("admin", claims.get("sub").asText());
		// The authorities come out sorted by the String::compareTo comparator bean, ROLE_ADMIN
		// before ROLE_USER.
		assertEquals("[\"ROLE_ADMIN\",\"ROLE_USER\"]", claims.get("authorities").toString());
		assertEquals("qfs", claims.get("iss").asText());
		for (String claim : new String[] { "exp", "nbf", "iat", "jti" }) {
			assertTrue(claims.has(claim), claim);
		}

		// Without credentials, the token endpoint answers 401.
		assertEquals(401, send("GET", "/jwt/rest/v1/token").statusCode());
	}

	@Test
	void versionsServiceAnswersABearerAndRefusesABadSignature() throws Exception {
		String token = token();
		// JwtFilter authenticates this Bearer header before the Basic filter runs.
		HttpResponse<String> response = send("GET", "/versions/rest", "Authorization", "Bearer " + token);
		assertEquals(200, response.statusCode());
		JsonNode versions = JSON.readTree(response.body());
		assertEquals(1, versions.get("version").asInt());
		assertEquals("5.5.10", versions.get("serverVersion").asText());
		JsonNode jwt = versions.get("apis").get("jwt").get("versions").get(0);
		assertEquals("1", jwt.get("id").asText());
		assertEquals("/jwt/rest/v1", jwt.get("restPath").asText());

		int i = token.length() - 20;
		// Changes one character 20 from the end, picking 'B' when it is 'A' and 'A' otherwise, so
		// the token always differs from the issued one.
		String forged = token.substring(0, i) + (token.charAt(i) == 'A' ? 'B' : 'A') + token.substring(i + 1);
		assertEquals(401, send("GET", "/versions/rest", "Authorization", "Bearer " + forged).statusCode());
		// Builds a token whose header declares "none" as algorithm, with the original payload and
		// an empty signature after the last dot; it must be refused too.
		String unsigned = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
				+ token.substring(token.indexOf('.'), token.lastIndexOf('.') + 1);
		assertEquals(401, send("GET", "/versions/rest", "Authorization", "Bearer " + unsigned).statusCode());
	}

	@Test
	void logoutAnswersWithoutRedirect() throws Exception {
		// CSRF is disabled in the chain, so a bare POST with Basic credentials reaches logout,
		// whose handler answers 200 with no redirect.
		HttpResponse<String> response = send("POST", "/logout", "Authorization", ADMIN);
		assertEquals(200, response.statusCode());
		assertFalse(response.headers().firstValue("Location").isPresent());
	}

	@Test
	void corsPreflightAllowsOnlyTheAllowedOrigin() throws Exception {
		// The preflight needs the origin to be listed in the allowed-origins setting; the CORS
		// filter runs before the security chain, so no credentials are needed.
		HttpResponse<String> response = send("OPTIONS", "/versions/rest", "Origin", "http://localhost:3000",
				"Access-Control-Request-Method", "GET");
		assertEquals("http://localhost:3000", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

		// An origin outside the list is refused with 403 by the CORS filter.
		assertEquals(403, send("OPTIONS", "/versions/rest", "Origin", "http://elsewhere:3000",
				"Access-Control-Request-Method", "GET").statusCode());
	}

	@Test
	void uiRedirectsToItsIndexWhichIsCached() throws Exception {
		// "/ui" is permitted without a user and redirects to its index page.
		HttpResponse<String> redirect = send("GET", "/ui");
		assertEquals(302, redirect.statusCode());
		assertEquals("http://" + host + "/ui/index.html", redirect.headers().firstValue("Location").get());

		HttpResponse<String> index = send("GET", "/ui/index.html");
		assertEquals(200, index.statusCode());
		assertTrue(index.body().contains("Example front end"));
		// 604800 seconds is seven days.
		assertEquals("max-age=604800", index.headers().firstValue("Cache-Control").get());
	}

	/** The example's JSON topic over a websocket. */
	@Nested
	class WebSocketTopic {

		/** A client that queues the messages it receives and keeps the close status. */
		class Client implements WebSocket.Listener {
			/**
			 * Whole messages, parsed, in arrival order; next waits on this queue.
			 */
			final BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();
			/**
			 * Completed with the close code the server sends.
			 */
			final CompletableFuture<Integer> closed = new CompletableFuture<>();
			/**
			 * Collects the parts of a message until the last one arrives.
			 */
			final StringBuilder text = new StringBuilder();
			final WebSocket socket;

			Client(String authorization) {
				// The Authorization header travels with the handshake, so the session's user is
				// fixed then; join blocks until the socket is open.
				socket = CLIENT.newWebSocketBuilder().header("Authorization", authorization)
						.buildAsync(URI.create("ws://" + host + "/example/ws/v1/user"), this).join();
			}

			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				text.append(data);
				if (last) {
					// Only a complete message is parsed; the buffer is then emptied for the next
					// one.
					messages.add(readTree(text.toString()));
					text.setLength(0);
				}
				// Without asking for one more message, the listener would get no further calls.
				webSocket.request(1);
				// The text is already copied into the builder, so returning null lets the client
				// reuse the data at once.
				return null;
			}

			@Override
			public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
				closed.complete(statusCode);
				return null;
			}

			Client send(String message) {
				socket.sendText(message, true).join();
				return this;
			}

			JsonNode next() throws Exception {
				JsonNode message = messages.poll(10, TimeUnit.SECONDS);
				assertTrue(message != null, "no message");
				return message;
			}

			int close() throws Exception {
				socket.sendClose(WebSocket.NORMAL_CLOSURE, "");
				// Waits at most 10 seconds for the server's answering close.
				return closed.get(10, TimeUnit.SECONDS);
			}
		}

		ServletContext servletContext() {
			// The application was added under the empty context path.
			return ((Context) tomcat.getHost().findChild("")).getServletContext();
		}

		JsonNode readTree(String json) {
			try {
				return JSON.readTree(json);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * For example message("connect", "user", "a") gives
		 * {"action":"connect","topic":"user","identifier":"a","data":"{}"}; a null identifier
		 * leaves the field out.
		 */
		String message(String action, String topic, String identifier) {
			return "{\"action\":\"" + action + "\",\"topic\":\"" + topic + "\","
					+ (identifier == null ? "" : "\"identifier\":\"" + identifier + "\",") + "\"data\":\"{}\"}";
		}

		/** Checks a reply's action, topic and identifier, and gives its data. */
		JsonNode reply(JsonNode message, String action, String topic, String identifier) {
			assertEquals(action, message.get("action").asText());
			assertEquals(topic, message.get("topic").asText());
			// textValue gives null for a JSON null, so an expected null matches a reply whose
			// identifier is null; a reply without the field would throw here.
			assertEquals(identifier, message.get("identifier").textValue());
			// The data field is a string that holds JSON, so it is parsed again.
			return readTree(message.get("data").asText());
		}

		@Test
		void versionsListTheWebSocketApi() throws Exception {
			JsonNode versions = JSON.readTree(send("GET", "/versions/rest", "Authorization", ADMIN).body());
			// The namespace "example" and version "1" of ExampleWebSocketConfig give this path.
			assertEquals("/example/ws/v1", versions.get("apis").get("example").get("versions").get(0).get("wsPath").asText());
		}

		@Test
		void connectRepliesToEachIdentifierWithTheUserOfTheHandshake() throws Exception {
			// Both a Basic and a Bearer handshake must carry the admin into the topic.
			for (String authorization : new String[] { ADMIN, "Bearer " + token() }) {
				Client client = new Client(authorization);
				// Two identifiers share one socket, and each gets its own reply.
				for (String identifier : new String[] { "a", "b" }) {
					JsonNode user = reply(client.send(message("connect", "user", identifier)).next(), "message", "user", identifier);
					assertEquals("admin", user.get("userName").asText());
					assertEquals("[\"ROLE_ADMIN\",\"ROLE_USER\"]", user.get("grantedAuthorities").toString());
				}
				assertEquals(WebSocket.NORMAL_CLOSURE, client.close());
			}
		}

		@Test
		void aMessageInPartsIsHandledWhole() throws Exception {
			Client client = new Client(ADMIN);
			String connect = message("connect", "user", "a");
			// The first 10 characters go as a part that is not last, so the server sees the
			// message only once the rest arrives.
			client.socket.sendText(connect.substring(0, 10), false).join();
			client.socket.sendText(connect.substring(10), true).join();
			assertEquals("admin", reply(client.next(), "message", "user", "a").get("userName").asText());
			client.close();
		}

		@Test
		void badMessagesGetErrors() throws Exception {
			Client client = new Client(ADMIN);
			JsonNode error = reply(client.send(message("connect", "nothing", "a")).next(), "error", "nothing", "a");
			assertEquals("Unexisting topic: nothing", error.get("message").asText());
			error = reply(client.send(message("wrong", "user", "a")).next(), "error", "user", "a");
			assertEquals("Invalid action: wrong", error.get("message").asText());
			// Without an identifier the error comes back on topic "error" with a null identifier.
			error = reply(client.send(message("connect", "user", null)).next(), "error", "error", null);
			assertTrue(error.get("message").asText().contains("identifier is missing"));
			client.close();
		}

		@Test
		void aMessageToTheFeedTopicEndsTheSocket() throws Exception {
			Client client = new Client(ADMIN).send(message("connect", "user", "a"));
			client.next();
			client.send(message("message", "user", "a"));
			// The server closes with 1011, the websocket code for an unexpected server condition.
			assertEquals(1011, client.closed.get(10, TimeUnit.SECONDS));
		}

		@Test
		void theContainerHasTheEngineSettings() {
			ServerContainer container = (ServerContainer) servletContext().getAttribute(ServerContainer.class.getName());
			// The idle timeout is in milliseconds: one hour.
			assertEquals(3_600_000, container.getDefaultMaxSessionIdleTimeout());
		}

		@Test
		void theStatisticsCountTheSessions() throws Exception {
			// The endpoint bean comes from the Spring context attached to the servlet context.
			JsonEndPoint endPoint = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext()).getBean(JsonEndPoint.class);
			IStatistics statistics = endPoint.getStatistics();
			// The sockets of the other tests may still be closing.
			awaitClosed(statistics, (Long) statistics.getValue(EndPointStatistics.TOTAL_NUMBER_OPENED_SESSIONS));
			// Read only after the wait, so sockets still closing from earlier tests are counted as
			// closed.
			long opened = (Long) statistics.getValue(EndPointStatistics.TOTAL_NUMBER_OPENED_SESSIONS);

			new Client(ADMIN).close();

			awaitClosed(statistics, opened + 1);
			assertEquals(opened + 1, statistics.getValue(EndPointStatistics.TOTAL_NUMBER_OPENED_SESSIONS));
			// Once closed, the session is no longer registered with the endpoint.
			assertEquals(0, endPoint.getNbRegisteredSessions());
		}

		void awaitClosed(IStatistics statistics, long count) throws InterruptedException {
			// Polls up to 100 times at 100 ms, about 10 seconds; the check after it is exact, so a
			// count past the target fails too.
			for (int i = 0; i < 100 && (Long) statistics.getValue(EndPointStatistics.TOTAL_NUMBER_CLOSED_SESSIONS) < count; i++) {
				Thread.sleep(100);
			}
			assertEquals(count, statistics.getValue(EndPointStatistics.TOTAL_NUMBER_CLOSED_SESSIONS));
		}
	}
}
