/*
 * Checks how XMLConfig reads settings XML: dotted paths give attribute values, element lists come
 * back as one Hashtable of attributes per child, and only an EditLiveForJava root is accepted.
 */
package com.lorvoria.editlive.java2.xmlconfig;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class XMLConfigTest {

	@Test
	public void settingsGiveAttributesAndElementLists() {
		XMLConfig config = new XMLConfig("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<EditLiveForJava><!-- settings -->\n"
			+ "  <htmlFilter wrapLength=\"80\" outputXHTML=\"true\"/>\n"
			+ "  <hyperlinks><hyperlinkList>\n"
			+ "    <link description=\"Home\" href=\"http://localhost/\"/>\n"
			+ "    <link description=\"Caf\u00e9\" href=\"cafe.html\" target=\"_blank\" eventCommand=\"TextEvent.EVENT_TYPE_40\"/>\n"
			+ "  </hyperlinkList></hyperlinks>\n"
			+ "</EditLiveForJava>");
		// Path and attribute name match regardless of case; a missing attribute or element gives
		// an empty string, not null.
		assertEquals("80", config.getValue("HTMLFILTER.wraplength"));
		assertEquals("", config.getValue("htmlFilter.uppercaseTags"));
		assertEquals("", config.getValue("mediaSettings.images.allowLocalImages"));
		Vector links = config.getElements("hyperlinks.hyperlinkList");
		assertEquals(2, links.size());
		Hashtable second = (Hashtable) links.get(1);
		// XMLID holds the element's tag name; the é checks that non-ASCII text survives, and
		// eventCommand TextEvent.EVENT_TYPE_40 must come back as just 40.
		assertEquals("link", second.get("XMLID"));
		assertEquals("Caf\u00e9", second.get("description"));
		assertEquals("_blank", second.get("target"));
		assertEquals("40", second.get("eventCommand"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void anotherRootElementIsRefused() {
		new XMLConfig("<?xml version=\"1.0\"?><settings><htmlFilter wrapLength=\"80\"/></settings>");
	}
}
