package com.lorvoria.editlive.applet;

import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.examples.AppletViewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptActionsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/**
	 * A page script sets the body, inserts HTML at the caret and reads the body back through its
	 * callback; setting the body must leave the page's window to the callbacks.
	 */
	@Test
	public void htmlGoesInAtTheCaretAndTheBodyComesBack() throws Exception {
		InputStream settings = getClass().getResourceAsStream("/com/lorvoria/editlive/standard.xml");
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "settings.xml"));
		for (int b = settings.read(); b >= 0; b = settings.read()) {
			out.write(b);
		}
		out.close();
		File page = folder.newFile("page.html");
		out = new FileOutputStream(page);
		out.write(("<applet code=\"com.lorvoria.editlive.linux.EditLiveJava\" name=\"editor\" width=\"600\" height=\"400\">"
			+ "<param name=\"NAME\" value=\"body\"><param name=\"setXMLURL\" value=\"settings.xml\">"
			+ "<param name=\"setPreload\" value=\"loaded\"></applet>").getBytes("UTF-8"));
		out.close();
		AppletViewer viewer = new AppletViewer(page.toURI().toURL(), new PrintStream(printed, true, "UTF-8"));
		viewer.open();
		waitFor("loaded()");

		EditLiveApplet applet = (EditLiveApplet) viewer.getApplet("editor");
		applet.setSourceName("customaction:setBody:" + URLEncoder.encode("<p>Hello world</p>", "UTF-8"));
		applet.setSourceName("customaction:insertHtmlAtCursor:" + URLEncoder.encode("<b>New</b> ", "UTF-8"));
		applet.setSourceName("customaction:getBody:showBody");
		String shown = waitFor("showBody(");
		assertTrue(shown, shown.startsWith("showBody(<p><b>New</b> Hello world</p>)"));
	}

	/** Waits for a line the page's script was called with and returns the output from there on. */
	private String waitFor(String call) throws Exception {
		for (int i = 0; i < 300; i++) {
			String text = printed.toString("UTF-8");
			int at = text.indexOf(call);
			if (at >= 0 && text.indexOf(")", at) > 0) {
				return text.substring(at);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no call " + call + " in " + printed.toString("UTF-8"));
	}
}
