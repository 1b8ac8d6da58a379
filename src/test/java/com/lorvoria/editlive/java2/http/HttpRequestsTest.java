/*
 * Runs a local HttpServer that records each request and, depending on the path prefix, serves the
 * settings XML, redirects, demands Basic credentials, or delays. The tests point
 * EditorCommandHandler and HttpLoader at it and then check both the recorded requests and what was
 * loaded. start binds a free port and sets base before each test, and stop shuts the server after.
 * requests is filled on server threads and read by the tests.
 */
package com.lorvoria.editlive.java2.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.pool.ThreadPool;
import com.lorvoria.editlive.languages.Languages;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpRequestsTest {

	/**
	 * The upload href is relative, so it resolves against the settings URL; the base holds an é to
	 * test how the body is decoded.
	 */
	private static final String SETTINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><editLiveForJava><mediaSettings><images>"
		+ "<httpImageUpload href=\"upload\" base=\"http://127.0.0.1/Caf\u00e9/\"/></images></mediaSettings></editLiveForJava>";

	private HttpServer server;
	private String base;
	/** Each request as "target, Cookie, Authorization". */
	private final List requests = new ArrayList();

	@Before
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				// The handler runs on server threads, so additions are synchronized.
				synchronized (requests) {
					requests.add(exchange.getRequestURI() + ", " + exchange.getRequestHeaders().getFirst("Cookie") + ", " + authorization);
				}
				if (exchange.getRequestURI().getPath().startsWith("/slow/")) {
					try {
						// The 500 ms delay keeps a background load still reading when the test
						// asks for its bytes.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				// "user:secret" is dXNlcjpzZWNyZXQ=.
				if (exchange.getRequestURI().getPath().startsWith("/moved/")) {
					// Resolved against /moved/settings.xml, "../settings.xml" gives /settings.xml,
					// which is served normally.
					exchange.getResponseHeaders().set("Location", "../settings.xml");
					exchange.sendResponseHeaders(308, -1);
				} else if (exchange.getRequestURI().getPath().startsWith("/secret/") && !"Basic dXNlcjpzZWNyZXQ=".equals(authorization)) {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Editor settings\"");
					exchange.sendResponseHeaders(401, -1);
				} else {
					byte[] body = SETTINGS.getBytes("UTF-8");
					// The length is the UTF-8 byte count, which is larger than the character count
					// because é takes two bytes.
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void settingsComeOverHttpWithThePageCookie() throws Exception {
		URL page = new URL(base + "page.html");
		EditorCommandHandler handler = new EditorCommandHandler();
		handler.setCookie("session=abc123", page);
		handler.initFromTemplate(base + "settings.xml", page);

		// The regex needs target /settings.xml, a Cookie header containing the session, and no
		// Authorization.
		assertTrue((String) requests.get(0), ((String) requests.get(0)).matches("/settings.xml, .*session=abc123, null"));
		// Read as UTF-8, as the XML declaration says, though the answer names no charset.
		assertEquals("http://127.0.0.1/Caf\u00e9/", handler.getImageUploadBase());
		// "upload" is resolved against base + "settings.xml", which gives base + "upload".
		assertEquals(base + "upload", handler.getImageUploadHref());
	}

	@Test(timeout = 60000)
	public void aLoginPromptAnswersTheServersChallenge() throws Exception {
		// By the name localhost, which no other test gives credentials for.
		String local = base.replaceFirst("127.0.0.1", "localhost");
		// This thread answers the login dialog with these credentials and records its message.
		Dialogs user = new Dialogs("user", "secret");
		EditorCommandHandler handler = new EditorCommandHandler();
		try {
			handler.initFromTemplate(local + "secret/settings.xml", new URL(local + "page.html"));
		} finally {
			// The answering thread is stopped even when the load fails.
			user.interrupt();
		}

		// The first message is the login dialog's label, Languages string 304 filled with the host
		// name.
		assertEquals(Languages.getString(304, "localhost"), user.messages.get(0));
		// The last request is the retry that carries the credentials.
		assertEquals("/secret/settings.xml, null, Basic dXNlcjpzZWNyZXQ=", requests.get(requests.size() - 1));
		assertEquals(local + "upload", handler.getImageUploadHref());
	}

	@Test
	public void aLoaderFollowsARelativeRedirectAndReadsTheServersDate() throws Exception {
		Locale saved = Locale.getDefault();
		// The load starts under a German default locale, which is restored in finally whatever
		// happens.
		Locale.setDefault(Locale.GERMANY);
		HttpLoader loader;
		try {
			loader = new HttpLoader(new ThreadPool(), new URL(base + "moved/settings.xml"));
			loader.start();
		} finally {
			Locale.setDefault(saved);
		}

		assertEquals(SETTINGS, new String(loader.getBytes(), "UTF-8"));
		assertNotNull(loader.getLastModified());
	}

	/** A loader with a finished runner downloads on a pooled worker, which lives on after the download. */
	@Test(timeout = 60000)
	public void aBackgroundLoadersBytesAreThereOnceItHasRead() throws Exception {
		// Passing a runner makes the loader download on a pool worker; the 60 s timeout guards
		// against a hang.
		HttpLoader loader = new HttpLoader(new ThreadPool(), new URL(base + "slow/settings.xml"), new Runnable() {
			public void run() {
			}
		});
		loader.start();
		assertEquals(SETTINGS, new String(loader.getBytes(), "UTF-8"));
	}

	@Test
	public void theSystemProxyServesEveryHostButThoseItBypasses() throws Exception {
		String[] keys = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};
		String[] values = {"127.0.0.1", String.valueOf(server.getAddress().getPort()), "localhost"};
		String[] saved = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// setProperty returns the previous value, which is saved for the restore below.
			saved[i] = System.setProperty(keys[i], values[i]);
		}
		try {
			// The .invalid domain never resolves, so only the proxy can answer, and it receives
			// the absolute URL as the request target.
			new HttpLoader(new ThreadPool(), new URL("http://editor.invalid/style.css")).start();
			// localhost is in nonProxyHosts, so this request goes direct and carries only the
			// path.
			new HttpLoader(new ThreadPool(), new URL("http://localhost:" + server.getAddress().getPort() + "/style.css")).start();
		} finally {
			for (int i = 0; i < keys.length; i++) {
				if (saved[i] == null) {
					// A property that had no value is cleared, because setProperty rejects a null
					// value.
					System.clearProperty(keys[i]);
				} else {
					System.setProperty(keys[i], saved[i]);
				}
			}
		}

		assertTrue(((String) requests.get(0)).startsWith("http://editor.invalid/style.css, "));
		assertTrue(((String) requests.get(1)).startsWith("/style.css, "));
	}
}
