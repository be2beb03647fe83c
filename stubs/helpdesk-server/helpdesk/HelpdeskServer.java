package helpdesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the help-desk server that the in-app help desk (com.ralrolor.mobihelp) talks to, which
 * cannot be had here. Plain JDK HTTP server bound to 127.0.0.1; its data lives in memory, loaded from a
 * small tab-separated file (apps with their id, secret and rate-prompt frequency, solution articles,
 * conversations and their replies with a read flag).
 *
 * Every request carries the app id and secret as HTTP Basic credentials; a wrong id or secret gets 401.
 *   POST mobihelp/register                      the app's settings: {"name", "rate_prompt_frequency"}
 *   GET  mobihelp/solutions                     the solution articles
 *   POST mobihelp/conversations                 a new conversation (form: name, email, message,
 *                                               custom_data[key], breadcrumb); an empty message gets 400
 *   GET  mobihelp/conversations?email=          the user's conversations; their replies become read
 *   GET  mobihelp/conversations/unread?email=   {"count": the user's unread replies}
 *
 * Start from the project folder: java stubs/helpdesk-server/helpdesk/HelpdeskServer.java PORT [DATA_FILE]
 */
public class HelpdeskServer {

	public static final String DEFAULT_DATA_FILE = "stubs/helpdesk-server/helpdesk-data.tsv";

	static class App {
		String id, secret, name;
		int ratePromptFrequency;
	}

	static class Article {
		String id, title, body;
	}

	public static class Conversation {
		public String id, appId, name, email, message;
		public final Map<String, String> customData = new LinkedHashMap<>();
		public final List<String> breadcrumbs = new ArrayList<>();
		public final List<Reply> replies = new ArrayList<>();
	}

	public static class Reply {
		public String author, body;
		public boolean read;
	}

	private final Map<String, App> apps = new LinkedHashMap<>();
	private final List<Article> articles = new ArrayList<>();
	private final List<Conversation> conversations = new ArrayList<>();
	private int lastConversationId;
	private HttpServer server;

	public HelpdeskServer(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			if (f[0].equals("app")) {
				App app = new App();
				app.id = f[1];
				app.secret = f[2];
				app.name = f[3];
				app.ratePromptFrequency = Integer.parseInt(f[4]);
				apps.put(app.id, app);
			} else if (f[0].equals("article")) {
				Article article = new Article();
				article.id = f[1];
				article.title = f[2];
				article.body = f[3];
				articles.add(article);
			} else if (f[0].equals("conversation")) {
				Conversation conversation = new Conversation();
				conversation.id = f[1];
				conversation.appId = f[2];
				conversation.name = f[3];
				conversation.email = f[4];
				conversation.message = f[5];
				conversations.add(conversation);
				lastConversationId = Math.max(lastConversationId, Integer.parseInt(f[1]));
			} else if (f[0].equals("reply")) {
				addReply(f[1], f[2], f[4], f[3].equals("read"));
			} else {
				throw new IOException("Unknown record in " + dataFile + ": " + line);
			}
		}
	}

	/** Starts serving on 127.0.0.1; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mobihelp/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The conversations of one user of one app; a user without an email has none. */
	public synchronized List<Conversation> conversations(String appId, String email) {
		List<Conversation> found = new ArrayList<>();
		for (Conversation conversation : conversations) {
			if (conversation.appId.equals(appId) && !email.isEmpty() && conversation.email.equalsIgnoreCase(email)) {
				found.add(conversation);
			}
		}
		return found;
	}

	/** An agent's reply to a conversation. */
	public synchronized void addReply(String conversationId, String author, String body, boolean read) {
		for (Conversation conversation : conversations) {
			if (conversation.id.equals(conversationId)) {
				Reply reply = new Reply();
				reply.author = author;
				reply.body = body;
				reply.read = read;
				conversation.replies.add(reply);
				return;
			}
		}
		throw new IllegalArgumentException("No conversation " + conversationId);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			App app = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			List<String[]> params = parseForm(method.equals("POST")
					? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: exchange.getRequestURI().getRawQuery());
			if (app == null) {
				send(exchange, 401, "{\"error\":\"wrong app id or secret\"}");
			} else if (method.equals("POST") && path.equals("/mobihelp/register")) {
				send(exchange, 200, "{\"name\":" + json(app.name) + ",\"rate_prompt_frequency\":" + app.ratePromptFrequency + "}");
			} else if (method.equals("GET") && path.equals("/mobihelp/solutions")) {
				StringBuilder out = new StringBuilder("[");
				for (Article article : articles) {
					out.append(out.length() > 1 ? "," : "").append("{\"id\":").append(json(article.id))
							.append(",\"title\":").append(json(article.title)).append(",\"body\":").append(json(article.body)).append("}");
				}
				send(exchange, 200, out.append("]").toString());
			} else if (method.equals("POST") && path.equals("/mobihelp/conversations")) {
				createConversation(exchange, app, params);
			} else if (method.equals("GET") && path.equals("/mobihelp/conversations")) {
				StringBuilder out = new StringBuilder("[");
				for (Conversation conversation : conversations(app.id, param(params, "email"))) {
					out.append(out.length() > 1 ? "," : "").append(json(conversation));
					for (Reply reply : conversation.replies) {
						reply.read = true;
					}
				}
				send(exchange, 200, out.append("]").toString());
			} else if (method.equals("GET") && path.equals("/mobihelp/conversations/unread")) {
				int count = 0;
				for (Conversation conversation : conversations(app.id, param(params, "email"))) {
					for (Reply reply : conversation.replies) {
						count += reply.read ? 0 : 1;
					}
				}
				send(exchange, 200, "{\"count\":" + count + "}");
			} else {
				send(exchange, 404, "{\"error\":\"not found\"}");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "{\"error\":" + json(String.valueOf(e)) + "}");
		}
	}

	private void createConversation(HttpExchange exchange, App app, List<String[]> params) throws IOException {
		if (param(params, "message").trim().isEmpty()) {
			send(exchange, 400, "{\"error\":\"message is empty\"}");
			return;
		}
		Conversation conversation = new Conversation();
		conversation.id = String.valueOf(++lastConversationId);
		conversation.appId = app.id;
		conversation.name = param(params, "name");
		conversation.email = param(params, "email");
		conversation.message = param(params, "message");
		for (String[] pair : params) {
			if (pair[0].startsWith("custom_data[") && pair[0].endsWith("]")) {
				conversation.customData.put(pair[0].substring("custom_data[".length(), pair[0].length() - 1), pair[1]);
			} else if (pair[0].equals("breadcrumb")) {
				conversation.breadcrumbs.add(pair[1]);
			}
		}
		conversations.add(conversation);
		send(exchange, 201, json(conversation));
	}

	private App authenticate(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = credentials.indexOf(':');
		App app = colon < 0 ? null : apps.get(credentials.substring(0, colon));
		return app != null && app.secret.equals(credentials.substring(colon + 1)) ? app : null;
	}

	private static List<String[]> parseForm(String form) {
		List<String[]> pairs = new ArrayList<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				pairs.add(new String[] { URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8) });
			}
		}
		return pairs;
	}

	private static String param(List<String[]> params, String name) {
		for (String[] pair : params) {
			if (pair[0].equals(name)) {
				return pair[1];
			}
		}
		return "";
	}

	private static String json(Conversation conversation) {
		StringBuilder out = new StringBuilder("{\"id\":").append(json(conversation.id))
				.append(",\"message\":").append(json(conversation.message)).append(",\"replies\":[");
		for (int i = 0; i < conversation.replies.size(); i++) {
			Reply reply = conversation.replies.get(i);
			out.append(i > 0 ? "," : "").append("{\"author\":").append(json(reply.author))
					.append(",\"body\":").append(json(reply.body)).append("}");
		}
		return out.append("]}").toString();
	}

	private static String json(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/helpdesk-server/helpdesk/HelpdeskServer.java PORT [DATA_FILE]");
			System.exit(2);
		}
		int port = new HelpdeskServer(args.length > 1 ? args[1] : DEFAULT_DATA_FILE).start(Integer.parseInt(args[0]));
		System.out.println("Help-desk stand-in on http://127.0.0.1:" + port + "/");
	}
}
