/*
 * Runs DrararaSSOFilter end to end: each started test launches a CasServerStub and a Jetty context
 * at /app, then acts as a browser through HttpURLConnection, following redirects by hand and
 * carrying the session cookie. The tests cover the login redirect, the ticket return, validation,
 * the redirect to the clean URL and single sign-out. Both servers take free ports, so URLs are
 * built from the ports they report after start.
 */
package cn.drarara.framework.sso.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.DispatcherType;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

import casstub.CasServerStub;

/**
 * 过滤器在Jetty中运行,对接 stubs/ 中的CAS服务器替身
 */
public class DrararaSSOFilterTest {
	private CasServerStub cas;
	private Server server;
	private String app;//应用地址 http://127.0.0.1:port/app

	/**
	 * The null checks matter because the init-only test starts neither server.
	 */
	@After
	public void stop() throws Exception {
		if (server != null)
			server.stop();
		if (cas != null)
			cas.stop();
	}

	/**
	 * Fills the five parameters every started test needs, then applies kv as key/value pairs, so a
	 * later pair overrides a default; an odd number of arguments makes kv[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> params(String... kv) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("casServerHostIPS", "127.0.0.1");
		map.put("casServerSSLPort", "8443");
		map.put("casServerName", "cas");
		map.put("simulateLogonClass", "cn.drarara.framework.sso.client.SimulateLogonImpl");
		map.put("inNetIP", "127.0.0.1");
		for (int i = 0; i < kv.length; i += 2)
			map.put(kv[i], kv[i + 1]);
		return map;
	}

	/**
	 * Calls init on a bare filter whose config answers from params; there is no container, and
	 * getServletContext gives null.
	 */
	private static void init(final Map<String, String> params) throws ServletException {
		new DrararaSSOFilter().init(new FilterConfig() {
			public String getFilterName() {
				return "sso";
			}

			public ServletContext getServletContext() {
				return null;
			}

			public String getInitParameter(String name) {
				return params.get(name);
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(params.keySet());
			}
		});
	}

	@Test
	public void initListsEveryMissingParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("encryptedCommunication", "true");
		try {
			init(map);
			fail();
		} catch (ServletException e) {
			// All seven messages must appear in one exception, so init has to report every missing
			// parameter together; with encryptedCommunication on, the keystore name and password
			// are expected among them.
			for (String msg : new String[] { "CAS认证服务器主机IP列表不能为空", "CAS认证服务器安全认证端口不能为空",
					"CAS认证服务器WEB服务名称不能为空", "证书秘钥 库名称不能为空", "证书秘钥 库密码不能为空",
					"客户端模拟登录类名称不能为空", "CAS认证服务器主机内网IP不能为空" })
				assertTrue(msg, e.getMessage().contains(msg));
		}
	}

	//启动CAS替身及挂有过滤器的应用
	private void start(String keyStorePass, String... kv) throws Exception {
		// Port 0 lets the system pick a free port, and a null keyStorePass makes the stub speak
		// plain HTTP.
		cas = new CasServerStub(0, keyStorePass);
		cas.start();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/app");
		context.setDisplayName("app");
		// Cookie-only tracking keeps session IDs out of redirect URLs, so the exact Location
		// checks hold and the session travels in Set-Cookie.
		context.getSessionHandler().setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
		FilterHolder filter = new FilterHolder(DrararaSSOFilter.class);
		filter.setInitParameters(params(kv));
		// Set after setInitParameters so the stub's real port replaces the 8443 default; the tests
		// expect this port in the CAS URLs even over plain HTTP.
		filter.setInitParameter("casServerSSLPort", String.valueOf(cas.getPort()));
		context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().write("PAGE " + req.getRequestURI());
			}
		}), "/*");
		server.setHandler(context);
		server.start();
		app = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
	}

	/**
	 * Redirects are not followed, so tests can read each 302 and its Location; getResponseCode
	 * sends the request before returning.
	 */
	private static HttpURLConnection get(String url, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		if (conn instanceof HttpsURLConnection)//浏览器信任CAS替身的证书
			((HttpsURLConnection) conn).setSSLSocketFactory(trustCas());
		conn.getResponseCode();
		return conn;
	}

	private static String body(HttpURLConnection conn, String charset) throws IOException {
		// getInputStream throws for status 400 and above, so the error stream is read instead.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} catch (IOException e) {
			//过滤器写出错页面后抛出异常,容器中断连接
		}
		return out.toString(charset);
	}

	/**
	 * Uses the stub's keystore as the trust store, so connections accept the certificate the HTTPS
	 * stub presents.
	 */
	private static SSLSocketFactory trustCas() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(CasServerStub.KEY_STORE), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return ssl.getSocketFactory();
	}

	//未登录访问page.html,在CAS替身登录,带ticket返回;返回[cookie, 带ticket的地址, 返回后的转向地址]
	private String[] signIn() throws Exception {
		// Without a cookie the filter redirects to CAS login and opens a session; split keeps only
		// the NAME=value part of Set-Cookie.
		HttpURLConnection conn = get(app + "/page.html", null);
		assertEquals(302, conn.getResponseCode());
		String cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
		// The login Location ends in ?&service=..., so appending &username=... submits the stub's
		// form in one GET; the stub skips the empty first pair and redirects to the service URL
		// plus a ticket.
		conn = get(conn.getHeaderField("Location") + "&username=alice", null);
		assertEquals(302, conn.getResponseCode());
		String withTicket = conn.getHeaderField("Location");
		// The ticket URL is sent with the first cookie, so validation happens in the session
		// opened by the first redirect; the filter answers with the URL to show next.
		conn = get(withTicket, cookie);
		assertEquals(302, conn.getResponseCode());
		return new String[] { cookie, withTicket, conn.getHeaderField("Location") };
	}

	@Test
	public void unknownVisitorIsSentToCasLogin() throws Exception {
		start(null);
		HttpURLConnection conn = get(app + "/page.html?a=1", null);
		assertEquals(302, conn.getResponseCode());
		assertEquals("http://127.0.0.1:" + cas.getPort() + "/cas/login?&service="
				+ URLEncoder.encode(app + "/page.html?a=1", "UTF-8"), conn.getHeaderField("Location"));
		conn = get(app + "/page.html?q=a%26b+c", null);//参数值含&和空格
		// The raw query is encoded as received: %26 becomes %2526 and + becomes %2B, so the
		// original value survives the round trip through CAS.
		assertEquals(URLEncoder.encode(app + "/page.html?q=a%26b+c", "UTF-8"), conn.getHeaderField("Location").split("service=")[1]);
	}

	@Test
	public void ticketReturnLogsUserIn() throws Exception {
		start(null);
		String[] s = signIn();
		assertTrue(s[1].startsWith(app + "/page.html?ticket=ST-"));
		assertEquals(app + "/page.html", s[2]);
		HttpURLConnection conn = get(s[2], s[0]);
		assertEquals(200, conn.getResponseCode());
		assertEquals("PAGE /app/page.html", body(conn, "UTF-8"));
	}

	@Test
	public void ticketReturnGoesToClientServiceURI() throws Exception {
		start(null, "clientServiceURI", "index.html");
		assertEquals(app + "/index.html", signIn()[2]);
	}

	@Test
	public void refusedTicketShowsErrorPage() throws Exception {
		start(null);
		// signIn already validated this ticket, and the stub drops a ticket on its first
		// validation, so the second use is answered with no.
		String used = signIn()[1];
		HttpURLConnection conn = get(used, null);//同一ticket再次使用
		String page = body(conn, "GB2312");
		assertTrue(page, page.contains("非法的通行行证"));
		assertTrue(page, !page.contains("PAGE"));
	}

	@Test
	public void ticketReturnOverHttps() throws Exception {
		// The stub then accepts only TLS, so the signIn assertions pass only if the filter
		// validates over HTTPS with the keystore it is given.
		start("changeit", "encryptedCommunication", "true", "keyStoreFile", "casstub.p12", "keyStorePass", "changeit");
		String[] s = signIn();
		assertEquals(app + "/page.html", s[2]);
		assertEquals(200, get(s[2], s[0]).getResponseCode());
	}

	@Test
	public void noprotectPathPassesWithoutLogin() throws Exception {
		start(null, "noprotect", "/open.html, other.html");
		HttpURLConnection conn = get(app + "/open.html", null);
		assertEquals(200, conn.getResponseCode());
		assertEquals(302, get(app + "/page.html", null).getResponseCode());
	}

	@Test
	public void logoutEndsSessionThroughSingleSignOut() throws Exception {
		start(null);
		String[] s = signIn();
		HttpURLConnection conn = get(app + "/logout", s[0]);
		assertEquals(302, conn.getResponseCode());
		String logout = conn.getHeaderField("Location");
		assertEquals("http://127.0.0.1:" + cas.getPort() + "/cas/logout", logout);
		// The stub POSTs its logoutRequest, with the ticket as SessionIndex, to the service URL
		// before it answers, so the session has already ended when this 200 arrives.
		assertEquals(200, get(logout, null).getResponseCode());//CAS替身向应用发送单点注销请求
		conn = get(app + "/page.html", s[0]);
		assertEquals(302, conn.getResponseCode());
		assertNotNull(conn.getHeaderField("Location"));
		assertTrue(conn.getHeaderField("Location").contains("/cas/login?"));
	}
}
