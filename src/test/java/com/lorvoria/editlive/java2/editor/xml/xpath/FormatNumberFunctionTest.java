/*
 * Constructing an XPathManager makes format-number available to plain jaxen DOMXPath expressions,
 * which the test then evaluates against an empty document.
 */
package com.lorvoria.editlive.java2.editor.xml.xpath;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jaxen.dom.DOMXPath;
import org.junit.Test;
import org.w3c.dom.Document;

public class FormatNumberFunctionTest {

	/** format-number as the XPath manager registers it for the computed fields of a form. */
	@Test
	public void valuesThatAreNoNumberKeepTheirOwnNames() throws Exception {
		// Only the constructor's side effect is needed; the instance is not kept.
		new XPathManager(null);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// 3.5 with pattern 0.00 gives "3.50".
		assertEquals("3.50", new DOMXPath("format-number(3.5, '0.00')").stringValueOf(doc));
		assertEquals("NaN", new DOMXPath("format-number(number('none'), '0.00')").stringValueOf(doc));
		// Neither NaN nor -1 div 0 is shaped by the pattern; each comes out as its own name.
		assertEquals("-Infinity", new DOMXPath("format-number(-1 div 0, '0.00')").stringValueOf(doc));
	}
}
