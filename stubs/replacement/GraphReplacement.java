/*
 * Stands in for Facebook's Graph API, which can't be reached here: POST /v2.2/me/feed, the call the
 * Facebook SDK 3.23.1 makes for this app. An HTTPS server on 127.0.0.1 that the tests start, with the
 * key the build makes (target/graph.p12); the SDK is pointed at it through
 * com.facebook.Settings.setFacebookDomain(domain()), and this JVM's HTTPS clients trust its key.
 * Access tokens are those that grant() hands to the sign-in stand-in, com.facebook.LoginStandIn.
 */
package replacement;

import static replacement.Http.body;
import static replacement.Http.form;
import static replacement.Http.fresh;
import static replacement.Http.respond;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class GraphReplacement {
	private static final String[] POST_FIELDS = { "message", "name", "caption", "description", "link", "picture" };

	private final HttpsServer server;
	private final Map<String, Set<String>> permissions = new HashMap<>(); // access token -> granted permissions
	private final List<Map<String, String>> posts = new ArrayList<>();

	public GraphReplacement(String keystore) throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
	}

	/** For Settings.setFacebookDomain: the SDK asks https://graph. + domain, here a user part before 127.0.0.1. */
	public String domain() {
		return "user@127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A new access token holding the previous token's permissions and those asked for. */
	public synchronized String grant(String previousToken, Collection<String> asked) {
		Set<String> granted = new LinkedHashSet<>(permissions.getOrDefault(previousToken, new LinkedHashSet<>()));
		granted.addAll(asked);
		String token = fresh();
		// Tokens never expire and live only in this object, so a replacement started for the next
		// test knows none of them.
		permissions.put(token, granted);
		return token;
	}

	public synchronized List<String> permissionsOf(String token) {
		return new ArrayList<>(permissions.get(token));
	}

	public synchronized List<Map<String, String>> posts() {
		return new ArrayList<>(posts);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(body(exchange));
		Set<String> granted = permissions.get(params.get("access_token"));
		// Only a POST to a path ending in /me/feed is served; every other Graph request, which the
		// real API would answer, gets this 404.
		if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/me/feed")) {
			respond(exchange, 404, error("Unsupported request", "GraphMethodException", 100));
		} else if (granted == null) {
			respond(exchange, 400, error("Invalid OAuth access token.", "OAuthException", 190));
		} else if (!granted.contains("publish_actions")) {
			respond(exchange, 403, error("(#200) The user hasn't authorized the application to perform this action",
					"OAuthException", 200));
		} else {
			Map<String, String> post = new HashMap<>();
			for (String field : POST_FIELDS) {
				post.put(field, params.get(field));
			}
			posts.add(post);
			// The id is 1_ and a running count, not the id the real Graph API would give the post.
			respond(exchange, 200, "{\"id\":\"1_" + posts.size() + "\"}");
		}
	}

	private static String error(String message, String type, int code) {
		return "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"" + type + "\",\"code\":" + code + "}}";
	}
}
