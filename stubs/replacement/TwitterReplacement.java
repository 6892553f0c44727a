/*
 * Stands in for Twitter's servers, which can't be reached here: the OAuth 1.0a sign-in
 * (oauth/request_token, oauth/authorize, oauth/access_token) and statuses/update.json, the calls
 * twitter4j 3.0.6 makes for this app. An HTTP server on 127.0.0.1 that the tests start; twitter4j
 * is pointed at it through its own system properties. OAuth signatures are not checked.
 */
package replacement;

import static replacement.Http.body;
import static replacement.Http.form;
import static replacement.Http.fresh;
import static replacement.Http.respond;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every request passes through one synchronized handler, and the sign-in steps must come in order:
 * request_token records the callback, authorize redirects to it with a new verifier, access_token
 * trades a matching verifier for an access token mapped to the fixed user, and
 * statuses/update.json appends the text to that user's list.
 */
public class TwitterReplacement {
	/** The user who approves every sign-in in place of the browser. */
	private static final String USER = "moon_user";
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer server;
	private final String consumerKey;
	private final Map<String, String> callbacks = new HashMap<>(); // request token -> oauth_callback
	private final Map<String, String> verifiers = new HashMap<>(); // approved request token -> verifier
	private final Map<String, String> users = new HashMap<>(); // access token -> user
	private final Map<String, List<String>> statuses = new HashMap<>(); // user -> status texts
	private long lastId;

	/** Serves on 127.0.0.1:port the one app registered with consumerKey. */
	public TwitterReplacement(int port, String consumerKey) throws IOException {
		this.consumerKey = consumerKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** An access token for the app's own account, as the developer site hands out: {token, secret}. */
	public synchronized String[] issueAccessToken() {
		String token = fresh();
		users.put(token, USER);
		return new String[] { token, fresh() };
	}

	public synchronized List<String> statuses() {
		return new ArrayList<>(statuses.getOrDefault(USER, new ArrayList<>()));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		// OAuth parameters come in the Authorization header, the others in the query or the form body.
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		params.putAll(form(body(exchange)));
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		for (Matcher m = OAUTH_PARAM.matcher(header == null ? "" : header); m.find();) {
			params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		String path = exchange.getRequestURI().getPath();
		String token = params.get("oauth_token");
		if (path.endsWith("/oauth/authorize")) {
			String callback = callbacks.get(token);
			if (callback == null) {
				respond(exchange, 404, "Unknown request token");
				return;
			}
			String verifier = fresh();
			verifiers.put(token, verifier);
			exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
					+ "oauth_token=" + token + "&oauth_verifier=" + verifier);
			respond(exchange, 302, "");
		} else if (!consumerKey.equals(params.get("oauth_consumer_key"))) {
			respond(exchange, 401, "Invalid consumer key");
		} else if (path.endsWith("/oauth/request_token")) {
			String requestToken = fresh();
			callbacks.put(requestToken, params.get("oauth_callback"));
			respond(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + fresh()
					+ "&oauth_callback_confirmed=true");
		} else if (path.endsWith("/oauth/access_token")) {
			String verifier = verifiers.get(token);
			if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
				respond(exchange, 401, "Invalid request token or verifier");
				return;
			}
			verifiers.remove(token);
			callbacks.remove(token);
			String[] access = issueAccessToken();
			respond(exchange, 200, "oauth_token=" + access[0] + "&oauth_token_secret=" + access[1]
					+ "&screen_name=" + USER);
		} else if (path.endsWith("/statuses/update.json")) {
			String user = users.get(token);
			String text = params.get("status");
			if (user == null) {
				respond(exchange, 401, error("Invalid or expired token.", 89));
				return;
			}
			List<String> timeline = statuses.computeIfAbsent(user, u -> new ArrayList<>());
			if (timeline.contains(text)) {
				respond(exchange, 403, error("Status is a duplicate.", 187));
			} else {
				timeline.add(text);
				// The status reply carries only id and text, unlike Twitter, which also returns
				// fields such as created_at and the posting user.
				respond(exchange, 200, "{\"id\":" + ++lastId + ",\"text\":" + JSONObject.quote(text) + "}");
			}
		} else {
			respond(exchange, 404, error("Sorry, that page does not exist", 34));
		}
	}

	private static String error(String message, int code) {
		return "{\"errors\":[{\"message\":" + JSONObject.quote(message) + ",\"code\":" + code + "}]}";
	}
}
