package com.lorvoria.editlive.java2.editor.html;

import static org.junit.Assert.assertTrue;

import java.io.File;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EPane;

import org.junit.Test;

public class HtmlFilterTest {

	private static EditorCommandHandler handler(String settings, String outputCharset) throws Exception {
		EditorCommandHandler handler = new EditorCommandHandler();
		handler.initFromXmlText("<editLiveForJava>" + settings + "</editLiveForJava>", new File("page.html").toURI().toURL());
		handler.setLanguageCode(outputCharset);
		return handler;
	}

	/** The document read into an editor pane with the given settings and output charset and written out again. */
	private static String roundTrip(String settings, String outputCharset, String html) throws Exception {
		EPane pane = new EPane(handler(settings, outputCharset));
		pane.loadHtml(html, null);
		return pane.getSourceText();
	}

	@Test
	public void scriptsServerBlocksAndCommentsComeBackIntact() throws Exception {
		String script = "<script type=\"text/javascript\">if (a < b && c) { go(\"<p>\"); }</script>";
		String out = roundTrip("", null, "<html><head><title>T</title>" + script + "</head><body><p>One</p>"
			+ "<% if (user != null) { %><p>Hello</p><% } %><!-- a <b>note</b> --><p>end</p></body></html>");
		assertTrue(out, out.indexOf(script) > 0);
		assertTrue(out, out.matches("(?s).*<% if \\(user != null\\) \\{ %>\\s*<p>Hello</p>\\s*<% } %>\\s*<!-- a <b>note</b> -->\\s*<p>end</p>.*"));
	}

	@Test
	public void xhtmlAndUpperCaseSettingsChangeTheOutput() throws Exception {
		String out = roundTrip("<htmlFilter outputXHTML=\"true\"/>", null, "<p>One<br>two</p>");
		assertTrue(out, out.indexOf("<p>One<br />") > 0);
		out = roundTrip("<htmlFilter uppercaseTags=\"true\"/>", null, "<p>One<br>two</p>");
		assertTrue(out, out.indexOf("<P>One<BR>") > 0);
	}

	@Test
	public void charactersTheOutputCharsetCannotHoldAreWrittenAsReferences() throws Exception {
		String out = roundTrip("", "US-ASCII", "<p>caf\u00e9 \u20ac</p>");
		assertTrue(out, out.indexOf("<p>caf&#233; &#8364;</p>") > 0);
	}

	@Test
	public void theSettingsTitleStyleAndBodyGoIntoADocumentWithoutThem() throws Exception {
		String settings = "<document><html><head><title>Site</title><style>sitetag {display: block}</style></head>"
			+ "<body bgcolor=\"#ffeeee\"/></html></document><htmlFilter allowUnknownTags=\"false\"/>";
		String html = "<html><head></head><body><p>before</p><sitetag>custom</sitetag></body></html>";
		String out = roundTrip(settings, null, html);
		assertTrue(out, out.matches("(?s).*<title>Site</title>.*<body bgcolor=\"#ffeeee\">.*"));
		// the pane's html reader learns custom tags at the first read in the JVM only: the tag is looked for as the filter loads it
		HtmlFilter filter = new HtmlFilter(handler(settings, null));
		out = filter.reformatDocument(filter.splitDocument(html));
		assertTrue(out, out.matches("(?s).*<sitetag>\\s*<p>custom</p>\\s*</sitetag>.*"));
	}

	@Test
	public void xhtmlOutputKeepsTheStyleSheet() throws Exception {
		String out = roundTrip("<htmlFilter outputXHTML=\"true\"/>", null,
			"<html><head><style type=\"text/css\">p.red {color: red}</style></head><body><p class=\"red\">x</p></body></html>");
		assertTrue(out, out.indexOf("p.red { color: red }") > 0);
	}
}
