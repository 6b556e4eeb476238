// Stand-in for the game's servers, which can't be had here: the game3 portal (id.game-portal.example),
// the game3 and Appota pay servers (pay.gamehub.example, pay.gamevendor.example) and Facebook's
// graph upload (graph.facebook.com). One small HTTPS server on 127.0.0.1:443; pom.xml's JVM settings
// point those host names at it (stubs/hosts) and trust its certificate. Its answers come from the
// request and its own state; only a test's own call signs a device in or makes a Facebook token
// known, and only code among the tests raises a balance or marks an Appota transaction paid, by
// writing that state.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServer {
	private static final String STATE = "standin.state";
	private static final Pattern ACCESS_TOKEN = Pattern.compile("(?:^|&)access_token=([^&]+)");
	private static final Pattern CAPTION = Pattern.compile("name=\"caption\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n");

	/**
	 * Starts the server once per JVM and returns its state. The state holds only JDK types, so every
	 * Robolectric sandbox, which loads this class anew, reaches the same server and state.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> state() {
		synchronized (System.getProperties()) {
			Map<String, Object> state = (Map<String, Object>) System.getProperties().get(STATE);
			if (state == null) {
				try {
					state = new ConcurrentHashMap<String, Object>();
					state.put("captions", new ArrayList<String>());
					char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
					KeyStore keys = KeyStore.getInstance("PKCS12");
					keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(keys, password);
					SSLContext ssl = SSLContext.getInstance("TLS");
					ssl.init(kmf.getKeyManagers(), null, null);
					HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
					server.setHttpsConfigurator(new HttpsConfigurator(ssl));
					final Map<String, Object> shared = state;
					server.createContext("/", exchange -> handle(exchange, shared));
					server.start();
				} catch (Exception e) {
					throw new IllegalStateException("stand-in server did not start", e);
				}
				System.getProperties().put(STATE, state);
			}
			return state;
		}
	}

	/** The portal signs this device in as the user, as its web login page would; returns the token. */
	public static String signIn(String deviceId, String userId, String username) {
		String token = UUID.randomUUID().toString();
		state().put("device:" + deviceId, new String[] { userId, token, username });
		return token;
	}

	/** Facebook knows this access token. */
	public static void knowFacebookToken(String token) {
		state().put("fbtoken:" + token, Boolean.TRUE);
	}

	/** The captions of the photos uploaded so far. */
	@SuppressWarnings("unchecked")
	public static List<String> captions() {
		return (List<String>) state().get("captions");
	}

	/** A user's balance and game gold (knb) on the pay servers, as { balance, knb }. */
	public static int[] credit(String userId) {
		return (int[]) state().computeIfAbsent("credit:" + userId, k -> new int[2]);
	}

	private static void handle(HttpExchange exchange, Map<String, Object> state) {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			JSONObject answer = new JSONObject();
			int code = 200;
			if (host.equals("graph.facebook.com")) {
				Matcher token = ACCESS_TOKEN.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
				if (!path.endsWith("/me/photos")) {
					answer.put("success", true);
				} else if (token.find() && state.containsKey("fbtoken:" + token.group(1))) {
					Matcher caption = CAPTION.matcher(new String(body, StandardCharsets.UTF_8));
					captions().add(caption.find() ? caption.group(1) : "");
					answer.put("id", UUID.randomUUID().toString());
				} else {
					code = 400;
					answer.put("error", new JSONObject().put("message", "Invalid OAuth access token.")
							.put("type", "OAuthException").put("code", 190));
				}
			} else {
				answer = answer(host, path.split("/"), form(body));
			}
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(code, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private static JSONObject answer(String host, String[] path, Map<String, String> form) throws Exception {
		JSONObject answer = new JSONObject().put("status", 0);
		Map<String, Object> state = state();
		if (host.equals("id.game-portal.example")) {
			// /ssgmapp/{appId}/{deviceId}/{sign}[/logout-device]
			String[] user = (String[]) state.get("device:" + path[3]);
			if (user != null && path.length == 5) {
				answer.put("status", 1).put("result", new JSONObject().put("id", user[0])
						.put("token", user[1]).put("username", user[2]));
			} else if (user != null && path[5].equals("logout-device")) {
				state.remove("device:" + path[3]);
				answer.put("status", 1);
			}
			return answer;
		}
		// /{appId}/{action}/ on either pay server
		String action = path[2];
		int amount = form.containsKey("amount") ? Integer.parseInt(form.get("amount")) : 0;
		if (action.equals("appota")) {
			Object[] paid = (Object[]) state.remove("paid:" + form.get("transactionId"));
			if (paid == null) {
				return answer.put("status", -1);
			}
			if ((Integer) paid[1] < amount) {
				return answer.put("status", -3001).put("result", paid[1]);
			}
			credit((String) paid[0])[0] += (Integer) paid[1];
			form.put("userId", (String) paid[0]);
			return order(answer, form, amount);
		}
		int[] credit = credit(form.get("userId"));
		if (action.endsWith("balance")) {
			return answer.put("status", 1).put("result", new JSONObject().put("balance", credit[0]).put("knb", credit[1]));
		}
		if (action.startsWith("exchange")) {
			synchronized (credit) {
				if (amount <= 0 || credit[1] < amount) {
					return answer.put("status", -3002);
				}
				credit[1] -= amount;
			}
			return order(answer, form, amount);
		}
		return answer.put("status", -404);
	}

	private static JSONObject order(JSONObject answer, Map<String, String> form, int amount) throws Exception {
		return answer.put("status", 1).put("result", new JSONObject().put("orderId", UUID.randomUUID().toString())
				.put("userId", form.get("userId")).put("amount", amount).put("ext", form.get("ext")));
	}

	private static Map<String, String> form(byte[] body) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return form;
	}
}
