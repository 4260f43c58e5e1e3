/*
 * CAS服务器的替身(stand-in),不是CAS服务器本身:只提供本过滤器用到的
 * /cas/login、/cas/validate、/cas/logout,仅监听127.0.0.1,供测试与示例使用。
 * 启动(在项目根目录): java stubs/casstub/CasServerStub.java [端口,默认8443] [密钥库密码]
 * 给出密钥库密码时以HTTPS提供服务,密钥库为 src/test/resources/com/bonc/sso/casstub.p12
 */
package casstub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class CasServerStub {
	public static final String KEY_STORE = "src/test/resources/com/bonc/sso/casstub.p12";

	private final HttpServer server;
	private int ticketNo = 0;
	private final Map<String, String[]> issued = new HashMap<String, String[]>();//未验证的ticket -> {用户, service}
	private final Map<String, String> validated = new HashMap<String, String>();//已验证的ticket -> service

	public CasServerStub(int port, String keyStorePass) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (keyStorePass == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(KEY_STORE);
			try {
				ks.load(in, keyStorePass.toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, keyStorePass.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/cas/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
				if (path.equals("/cas/login"))
					login(exchange, params.get("username"), params.get("service"));
				else if (path.equals("/cas/validate"))
					validate(exchange, params.get("ticket"), params.get("service"));
				else if (path.equals("/cas/logout"))
					logout(exchange);
				else
					answer(exchange, 404, "text/plain", "not found");
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	//登录:无用户名时显示表单,否则签发一次性ticket并转回service
	private void login(HttpExchange exchange, String username, String service) throws IOException {
		// Any non-blank username is accepted without a password, unlike CAS, which authenticates
		// credentials before issuing a service ticket; no ticket-granting session is kept, so
		// every login asks again.
		if (username == null || username.trim().equals("")) {
			answer(exchange, 200, "text/html; charset=UTF-8", "<html><body><form method='get' action='login'>"
					+ "<input type='hidden' name='service' value='" + escape(service) + "'/>"
					+ "用户名: <input name='username'/> <input type='submit' value='登录'/></form></body></html>");
			return;
		}
		String ticket = "ST-" + (++ticketNo);
		issued.put(ticket, new String[] { username.trim(), service });
		exchange.getResponseHeaders().set("Location",
				service + (service.indexOf('?') < 0 ? "?" : "&") + "ticket=" + ticket);
		answer(exchange, 302, "text/plain", "");
	}

	//验证ticket:只认为同一service签发且未验证过的ticket
	private void validate(HttpExchange exchange, String ticket, String service) throws IOException {
		// Tickets here never expire and are removed only by validation, while CAS service tickets
		// also expire after a short time.
		String[] t = ticket == null ? null : issued.remove(ticket);
		if (t != null && t[1].equals(service)) {
			validated.put(ticket, service);
			answer(exchange, 200, "text/plain", "yes\n" + t[0] + "\n");
		} else {
			answer(exchange, 200, "text/plain", "no\n\n");
		}
	}

	//注销:向每个已验证ticket的service发送单点注销请求
	private void logout(HttpExchange exchange) throws IOException {
		// Every validated ticket of every user is notified and forgotten, unlike CAS, which sends
		// logout requests only for the services of the session being ended.
		for (Iterator<Map.Entry<String, String>> it = validated.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			String xml = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"LR-"
					+ e.getKey() + "\" Version=\"2.0\"><saml:NameID xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
					+ "@NOT_USED@</saml:NameID><samlp:SessionIndex>" + e.getKey() + "</samlp:SessionIndex></samlp:LogoutRequest>";
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(e.getValue()).openConnection();
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(("logoutRequest=" + URLEncoder.encode(xml, "UTF-8")).getBytes("UTF-8"));
				out.close();
				conn.getResponseCode();
				conn.disconnect();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			it.remove();
		}
		answer(exchange, 200, "text/html; charset=UTF-8", "<html><body>logged out / 已注销</body></html>");
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return params;
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
	}

	private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		CasServerStub stub = new CasServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
				args.length > 1 ? args[1] : null);
		stub.start();
		System.out.println("CAS stand-in on " + (args.length > 1 ? "https" : "http") + "://127.0.0.1:" + stub.getPort() + "/cas/");
	}
}
