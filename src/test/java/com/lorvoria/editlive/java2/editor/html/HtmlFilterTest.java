package com.lorvoria.editlive.java2.editor.html;

import static org.junit.Assert.assertTrue;

import java.io.File;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EPane;

import org.junit.Test;

public class HtmlFilterTest {

	/** The document read into an editor pane with the given settings and written out again. */
	private static String roundTrip(String settings, String html) throws Exception {
		EditorCommandHandler handler = new EditorCommandHandler();
		handler.initFromXmlText("<editLiveForJava>" + settings + "</editLiveForJava>", new File("page.html").toURI().toURL());
		EPane pane = new EPane(handler);
		pane.loadHtml(html, null);
		return pane.getSourceText();
	}

	@Test
	public void scriptsServerBlocksAndCommentsComeBackIntact() throws Exception {
		String script = "<script type=\"text/javascript\">if (a < b && c) { go(\"<p>\"); }</script>";
		String out = roundTrip("", "<html><head><title>T</title>" + script + "</head><body><p>One</p>"
			+ "<% if (user != null) { %><p>Hello</p><% } %><!-- a <b>note</b> --><p>end</p></body></html>");
		assertTrue(out, out.indexOf(script) > 0);
		assertTrue(out, out.matches("(?s).*<% if \\(user != null\\) \\{ %>\\s*<p>Hello</p>\\s*<% } %>\\s*<!-- a <b>note</b> -->\\s*<p>end</p>.*"));
	}

	@Test
	public void xhtmlAndUpperCaseSettingsChangeTheOutput() throws Exception {
		String out = roundTrip("<htmlFilter outputXHTML=\"true\"/>", "<p>One<br>two</p>");
		assertTrue(out, out.indexOf("<p>One<br />") > 0);
		out = roundTrip("<htmlFilter uppercaseTags=\"true\"/>", "<p>One<br>two</p>");
		assertTrue(out, out.indexOf("<P>One<BR>") > 0);
	}
}
