/*
 * Drives the editor applet through the example AppletViewer host. open writes a temporary page
 * holding one applet tag with the given param tags, opens it and returns the applet named editor.
 * Each test then polls shared static state or the shown label until the applet's background
 * loading reaches the point under test, waiting at most 600 times for 100 ms. Listener and
 * ProgressBarUI are built by name, by the applet and by Swing, and they report back through
 * volatile static fields that the test thread reads. closeWindows disposes every frame after each
 * test.
 */
package com.lorvoria.editlive.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.EmbeddedEditLiveBean;
import com.lorvoria.editlive.examples.AppletViewer;
import com.lorvoria.editlive.languages.Languages;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

public class EditLiveAppletTest {

	/** Built by the applet from its BeanListenerClasses parameter. */
	public static class Listener {
		/**
		 * Written in the constructor on the applet's thread and read by the polling test thread,
		 * so it is volatile. Being static, it keeps the last bean across tests run in one JVM.
		 */
		static volatile EditLiveBean bean;

		public Listener(EditLiveBean bean) {
			Listener.bean = bean;
		}
	}

	/** Notes the thread on which a progress bar that is already in a panel takes a new look. */
	public static class ProgressBarUI extends BasicProgressBarUI {
		/**
		 * Stays null until a bar that already has a parent takes a new look, then holds TRUE or
		 * FALSE. The test polls for non-null and then expects TRUE.
		 */
		static volatile Boolean onEventThread;

		/**
		 * UIManager finds this static createUI by reflection when the ProgressBarUI key names this
		 * class, so its name and signature must stay as they are.
		 */
		public static ComponentUI createUI(JComponent c) {
			return new ProgressBarUI();
		}

		public void installUI(JComponent c) {
			// A bar with no parent is being built for the first time and is not counted. Only a
			// reinstall on a bar already in a container sets the flag, and each later one
			// overwrites it.
			if (c.getParent() != null) {
				onEventThread = Boolean.valueOf(SwingUtilities.isEventDispatchThread());
			}
			super.installUI(c);
		}
	}

	/** Opens a page with an editor applet that has the given parameters. */
	private static JApplet open(String params) throws Exception {
		File page = File.createTempFile("page", ".html");
		page.deleteOnExit();
		FileWriter writer = new FileWriter(page);
		writer.write("<applet code=\"com.lorvoria.editlive.linux.EditLiveJava\" name=\"editor\" width=\"600\" height=\"400\">"
			+ params + "</applet>");
		writer.close();
		// The output the host prints goes to a buffer that is never read.
		AppletViewer viewer = new AppletViewer(page.toURI().toURL(), new PrintStream(new ByteArrayOutputStream()));
		viewer.open();
		// getApplet looks the applet up by the name attribute, which is editor in the tag above.
		return (JApplet) viewer.getApplet("editor");
	}

	/** The text of the first label the applet shows. */
	private static String label(final JApplet applet) throws Exception {
		// A one-element array lets the Runnable hand its result back, because a captured local
		// must be final.
		final String[] text = new String[1];
		// The component tree is read on the event thread. invokeAndWait blocks until the search
		// has finished.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				text[0] = find(applet.getContentPane());
			}
		});
		return text[0];
	}

	private static String find(Container container) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component c = container.getComponent(i);
			// Searches depth first in child order. JLabel is tested first because a JLabel is
			// itself a Container. A label with null text, or a subtree with no label text, gives
			// null, and the search moves on to the next child.
			String text = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof Container ? find((Container) c) : null;
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	@After
	public void closeWindows() {
		// getFrames also returns frames that are hidden, so viewer windows left by earlier opens
		// are disposed too.
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			frames[i].dispose();
		}
	}

	@Test
	public void beanListenerClassesAreBuiltWithTheEditorsBean() throws Exception {
		// The setXML and Body values are URL-encoded. Body carries the <p>Hello</p> that the
		// second assertion looks for.
		open("<param name=\"BeanListenerClasses\" value=\"" + Listener.class.getName() + "\">"
			+ "<param name=\"setXML\" value=\"%3CeditLiveForJava/%3E\"><param name=\"Body\" value=\"%3Cp%3EHello%3C/p%3E\">");
		// the bean reads the editor's text once the editor is attached to it
		for (int i = 0; i < 600 && (Listener.bean == null || Listener.bean.getBodyContent().indexOf("Hello") < 0); i++) {
			Thread.sleep(100);
		}
		// If the wait ran out with no bean, instanceof gives false and the assertion fails cleanly
		// instead of throwing.
		assertTrue(Listener.bean instanceof EmbeddedEditLiveBean);
		assertTrue(Listener.bean.getBodyContent(), Listener.bean.getBodyContent().indexOf("<p>Hello</p>") >= 0);
	}

	@Test
	public void theLoadingPanelTakesTheSystemLookOnTheEventThreadThatLaysItOut() throws Exception {
		// Every progress bar created from here on uses the test class. The finally block clears
		// the key again.
		UIManager.put("ProgressBarUI", ProgressBarUI.class.getName());
		try {
			open("<param name=\"setXML\" value=\"%3CeditLiveForJava/%3E\">");
			for (int i = 0; i < 600 && ProgressBarUI.onEventThread == null; i++) {
				Thread.sleep(100);
			}
			// FALSE would mean a placed bar took its look off the event thread. Null would mean no
			// reinstall happened within the wait.
			assertEquals(Boolean.TRUE, ProgressBarUI.onEventThread);
		} finally {
			UIManager.put("ProgressBarUI", null);
		}
	}

	@Test
	public void theLabelsAreInTheLanguageOfSetLocale() throws Exception {
		final CountDownLatch answer = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// page is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/settings.xml", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				try {
					// Blocks each request until the latch opens, so the applet stays on its
					// loading panel while that label is read. An interrupt is swallowed and the
					// response is sent anyway.
					answer.await();
				} catch (InterruptedException e) {
				}
				// not a settings file: the editor cannot load
				byte[] settings = "<settings/>".getBytes("UTF-8");
				// The length is sent before the body is written. Closing the body stream ends the
				// exchange.
				exchange.sendResponseHeaders(200, settings.length);
				OutputStream body = exchange.getResponseBody();
				body.write(settings);
				body.close();
			}
		});
		server.start();
		try {
			JApplet applet = open("<param name=\"setLocale\" value=\"de\"><param name=\"setXMLURL\" value=\"http://127.0.0.1:"
				+ server.getAddress().getPort() + "/settings.xml\">");
			// the settings are held back, so the applet still shows its loading panel
			String loading = label(applet);
			assertEquals("Der Editor wird geladen, bitte warten...", loading);
			// Frees the held request. The loop then polls until the label differs from the loading
			// text, or gives up after 600 waits.
			answer.countDown();
			String failed = loading;
			for (int i = 0; i < 600 && failed.equals(loading); i++) {
				Thread.sleep(100);
				failed = label(applet);
			}
			assertEquals("Der Editor konnte nicht geladen werden.", failed);
		} finally {
			// A countDown at zero does nothing. If an assertion failed before the first release,
			// this still frees the handler thread.
			answer.countDown();
			server.stop(0);
			// The locale is global, so it is set back to en for the tests that follow.
			Languages.setLocale("en");
		}
	}
}
