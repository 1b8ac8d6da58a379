/*
 * Runs the AppletViewer host in two ways. The first opens the bundled example page, plays a
 * storeSource command and checks the printed body field. The second runs main on a page served by
 * a local HttpServer and checks that the applet tag's Cookie param is sent with the editor's
 * request for its settings. For that, System.in is swapped for a pipe that never yields data, main
 * runs on a daemon thread, and the recorded requests are polled. The finally block restores
 * System.in, stops the server and disposes every frame.
 */
package com.lorvoria.editlive.examples;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AppletViewerTest {

	@Test
	public void storeSourceOnTheExamplePagePrintsTheBodyField() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AppletViewer viewer = new AppletViewer(new File("examples/page.html").toURI().toURL(), new PrintStream(out, true));
		viewer.open();
		viewer.play(new ByteArrayInputStream("storeSource\n".getBytes()));
		String printed = out.toString();
		// Takes the last setFormValue line. If none was printed, lastIndexOf gives -1 and
		// substring throws.
		String stored = printed.substring(printed.lastIndexOf("setFormValue body = "));
		assertTrue(printed, stored.startsWith("setFormValue body = <h1>Example page</h1>"));
		// The stored value is the inner HTML of the body: the page's later content is there, and
		// no <body tag is.
		assertTrue(printed, stored.indexOf("<p>four</p>") > 0 && stored.indexOf("<body") < 0);
	}

	/** The host started on a page's address, as the start command with -Dpage=http://… starts it. */
	@Test
	public void aPageServedOverHttpHasItsCookieSentWithTheEditorsRequests() throws Exception {
		// A Vector is synchronized, because handler threads and the host thread add to it while
		// the test thread reads it.
		final List requests = new Vector();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
				// The page path gets an applet tag that loads settings.xml relative to the page
				// and has a Cookie param. Every other path gets a bare settings document.
				byte[] body = (exchange.getRequestURI().getPath().equals("/page.html")
					? "<applet code=\"com.lorvoria.editlive.linux.EditLiveJava\" name=\"body\" width=\"600\" height=\"400\">"
						+ "<param name=\"NAME\" value=\"body\"><param name=\"setXMLURL\" value=\"settings.xml\">"
						+ "<param name=\"Cookie\" value=\"session=abc\"></applet>"
					: "<editLiveForJava/>").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		InputStream in = System.in;
		// input that never ends, so that main goes on playing it and never exits
		System.setIn(new PipedInputStream(new PipedOutputStream()));
		final String page = "http://localhost:" + server.getAddress().getPort() + "/page.html";
		Thread host = new Thread() {
			public void run() {
				try {
					AppletViewer.main(new String[] {page});
				} catch (Exception e) {
					// An exception from main is stored among the requests so that it shows in the
					// assertion message.
					requests.add(e.toString());
				}
			}
		};
		// A daemon thread, so a host left blocked on input does not keep the JVM alive.
		host.setDaemon(true);
		host.start();
		try {
			// Stops at the first settings.xml request, when main returns, or after 600 waits.
			for (int i = 0; i < 600 && host.isAlive() && requests.toString().indexOf("/settings.xml") < 0; i++) {
				Thread.sleep(100);
			}
			// The list's string form joins each "URI cookie" entry with commas. [^,]* keeps the
			// match inside the settings.xml entry, so that request's own Cookie header must
			// contain session=abc.
			assertTrue(requests.toString(), requests.toString().matches(".*/settings.xml [^,]*session=abc.*"));
		} finally {
			System.setIn(in);
			server.stop(0);
			Frame[] frames = Frame.getFrames();
			for (int i = 0; i < frames.length; i++) {
				frames[i].dispose();
			}
		}
	}
}
