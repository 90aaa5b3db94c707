/*
 * Stand-in for the j2 messenger server, which can't be had: the *.aspx pages
 * that MessengerCanvas calls, kept in memory (users, sessions, contact lists,
 * statuses, details and waiting messages). Listens on localhost.
 * Start: java stubs/J2Server.java [port]   (default 8080)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class J2Server {
	static final Charset CP1251 = Charset.forName("windows-1251");

	static final class User {
		String password;
		int status;
		String[] details = {"", "", "", "", ""};
		Set<String> contacts = new LinkedHashSet<String>();
		List<String> waiting = new ArrayList<String>();
	}

	final Map<String, User> users = new HashMap<String, User>();
	final Map<String, String> sessions = new HashMap<String, String>();
	int lastSession;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("j2 server on http://localhost:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		J2Server j2 = new J2Server();
		server.createContext("/", j2::handle);
		server.start();
		return server;
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().substring(1);
		String form = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery()
				: new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
		String text = answer(page, parse(form));
		if (text == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		String accept = ex.getRequestHeaders().getFirst("Accept");
		boolean wml = accept != null && accept.contains("text/vnd.wap.wml");
		if (wml)
			text = "<?xml version=\"1.0\"?>\n<wml><card><p>" + text + "</p></card></wml>";
		byte[] body = text.getBytes(CP1251);
		ex.getResponseHeaders().set("Content-Type", (wml ? "text/vnd.wap.wml" : "text/plain") + "; charset=windows-1251");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// name=value pairs in windows-1251; only %XX is escaped, a '+' stays a plus
	static Map<String, String> parse(String form) {
		Map<String, String> fields = new HashMap<String, String>();
		if (form == null)
			return fields;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq != -1)
				fields.put(pair.substring(0, eq), unescape(pair.substring(eq + 1)));
		}
		return fields;
	}

	static String unescape(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				bytes.write(c);
		}
		return new String(bytes.toByteArray(), CP1251);
	}

	String answer(String page, Map<String, String> f) {
		String login = f.get("login");
		if (page.equals("j2reg.aspx")) {
			if (users.containsKey(login))
				return "ERROR\nТакое имя уже зарегистрировано";
			User u = new User();
			u.password = f.get("pwd");
			users.put(login, u);
			return "OK";
		}
		if (page.equals("j2login.aspx")) {
			User u = users.get(login);
			if (u == null || !u.password.equals(f.get("pwd")))
				return "ERROR\nНеверное имя или пароль";
			String sid = "" + (++lastSession);
			sessions.put(sid, login);
			u.status = 1;
			return "OK\n" + sid + "\n" + lists(u);
		}
		String me = sessions.get(f.get("sid"));
		if (me == null)
			return "ERROR\nСеанс не найден, подключитесь снова";
		User u = users.get(me);
		User other = users.get(login);
		switch (page) {
		case "j2logoff.aspx":
			u.status = 0;
			sessions.remove(f.get("sid"));
			return "OK\n" + lists(u);
		case "j2add.aspx":
			if (other == null)
				return "ERROR\nПользователь не найден";
			u.contacts.add(login);
			return "OK\n" + lists(u);
		case "j2remove.aspx":
			u.contacts.remove(login);
			return "OK\n" + lists(u);
		case "j2change.aspx":
			u.details = new String[] {f.get("title"), f.get("name"), f.get("name2"), f.get("email"), f.get("telephone")};
			return "OK\n" + lists(u);
		case "j2send.aspx":
			if (other == null)
				return "ERROR\nПользователь не найден";
			other.waiting.add(new SimpleDateFormat("d.M H:mm:ss").format(new Date()) + "," + me + "," + f.get("text"));
			return "OK\n" + lists(u);
		case "j2step.aspx":
			if (f.containsKey("status"))
				u.status = Integer.parseInt(f.get("status"));
			return "OK\n" + lists(u);
		case "j2user.aspx":
			if (other == null)
				return "ERROR\nПользователь не найден";
			return "OK\n" + String.join(",", other.details) + "\n" + lists(u);
		}
		return null;
	}

	// the contacts line and the messages line; each waiting message is handed over once
	String lists(User u) {
		List<String> contacts = new ArrayList<String>();
		for (String c : u.contacts)
			contacts.add(c + "," + users.get(c).status);
		String messages = String.join("|", u.waiting);
		u.waiting.clear();
		return String.join("|", contacts) + "\n" + messages;
	}
}
