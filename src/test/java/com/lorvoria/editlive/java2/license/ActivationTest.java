/*
 * Drives an editor through licence activation against a loopback server and checks what the user
 * is told and what the registry keeps. Each test calls activate, which builds a handler from an
 * XML licence whose activationURL names the test's URL, with a Dialogs object that collects the
 * messages shown. One case gets a refusal and compares the query sent and the licence state with
 * an unlicensed editor. The other names a port nothing listens on and checks that no activation
 * window stays open.
 */
package com.lorvoria.editlive.java2.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.http.Dialogs;
import com.lorvoria.editlive.languages.Languages;
import com.lorvoria.editlive.servers.ActivationServer;

public class ActivationTest {

	/** Starts an editor whose licence names the activation URL, the user answering every dialog with its first button. */
	private static EditorCommandHandler activate(String activationUrl, Dialogs user) throws Exception {
		EditorCommandHandler handler = new EditorCommandHandler();
		try {
			handler.initFromXmlText("<editLiveForJava><lorvoriaLicenses><license licensee=\"Example\" domain=\"example.org\""
				+ " key=\"1ABC0123456789AB\" accountID=\"42\" activationURL=\"" + activationUrl + "\"/>"
				+ "</lorvoriaLicenses></editLiveForJava>", new URL("http://www.example.org/page.html"));
		} finally {
			// In finally, so the dialog-answering user is interrupted even when initialization
			// throws.
			user.interrupt();
		}
		return handler;
	}

	/**
	 * The timeout turns a dialog left waiting for an answer into a failure rather than a hung
	 * build.
	 */
	@Test(timeout = 60000)
	public void aRefusedActivationIsReportedAndLeavesTheTrialAsItWas() throws Exception {
		// Built from an empty configuration, this editor gives the licence state that the refused
		// activation must leave unchanged.
		EditorCommandHandler plain = new EditorCommandHandler();
		plain.initFromXmlText("<editLiveForJava/>", new URL("http://www.example.org/page.html"));

		ActivationServer server = new ActivationServer(0);
		Dialogs user = new Dialogs("", "");
		EditorCommandHandler handler;
		try {
			handler = activate(server.getActivationUrl(), user);
		} finally {
			// Stopped in finally so the loopback socket is closed even when activation throws.
			server.stop();
		}

		assertEquals(1, server.getQueries().size());
		assertEquals("AccountID=42&Domain=example.org&MachineID=" + handler.readRegistry("Component ID")
			+ "&Version=EditLive%20for%20Java|3.0", server.getQueries().get(0));
		assertTrue(user.messages.toString(), user.messages.contains(Languages.getString(99,
			new String[] {ActivationServer.ERROR_CODE, ActivationServer.ERROR_DESCRIPTION})));
		assertFalse(handler.registryHasKey("License_example.org"));
		assertEquals(plain.isLicensed(), handler.isLicensed());
		assertTrue(handler.isInitialized());
	}

	@Test(timeout = 60000)
	public void anActivationServerThatDoesNotAnswerIsReportedAndTheWindowCloses() throws Exception {
		// Binding port 0 and closing at once yields a local port nothing listens on, so the
		// editor's connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		Dialogs user = new Dialogs("", "");
		EditorCommandHandler handler = activate("http://127.0.0.1:" + closed.getLocalPort() + "/activate", user);

		assertTrue(user.messages.toString(), user.messages.contains(Languages.getString(100)));
		assertFalse(handler.registryHasKey("License_example.org"));
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			assertFalse(windows[i] + " left open", windows[i] instanceof ActivateLicense && windows[i].isShowing());
		}
	}
}
