/*
 * Sets up offline form handlers from inline schema declarations and form bodies, then checks what
 * the XML filter reports and allows. handler wraps the declarations in an xs:schema and the body
 * in an XSLT template, URL-encodes both, and initialises the handler against a page URL. Each test
 * calls ELXLoader.createFilter before using getXmlDocument, then loads XML through applyTransform.
 */
package com.lorvoria.editlive.java2.editor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.java2.editor.xml.validation.ElementNfa;
import com.lorvoria.editlive.java2.editor.xml.validation.XmlValidationError;

import org.apache.xerces.impl.xs.psvi.XSElementDeclaration;
import org.w3c.dom.Element;

import org.junit.Test;

public class XmlFilterValidationTest {

	@Test
	public void aValueOfTheWrongTypeIsReportedOnItsElement() throws Exception {
		// count is declared xs:int and to as xs:string; the form shows only note/to.
		EditorCommandHandler handler = handler("<xs:element name=\"note\"><xs:complexType><xs:sequence><xs:element name=\"to\" type=\"xs:string\"/>"
			+ "<xs:element name=\"count\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element>", "<xsl:value-of select=\"note/to\"/>");
		final List errors = new ArrayList();
		handler.addView(new EventHandler() {
			public void handleEvent(EditorEvent e) {
				// Only events of type 213 are kept; their data is read below as
				// XmlValidationError.
				if (e.getType() == 213) {
					errors.add(e.getData());
				}
			}
		});

		// loading the document validates it, as the editor does
		ELXLoader.createFilter(handler);
		// "many" is not a valid xs:int, so there must be errors, and each of them must point at
		// count rather than at to or note.
		handler.getXmlDocument().applyTransform("<note><to>A</to><count>many</count></note>");
		assertFalse(errors.isEmpty());
		for (int i = 0; i < errors.size(); i++) {
			assertEquals("count", ((XmlValidationError) errors.get(i)).getRelatedNode().getNodeName());
		}
	}

	/** A form editor's handler for the given schema declarations and form body, set up as the page sets it up. */
	private static EditorCommandHandler handler(String declarations, String body) throws Exception {
		EditorCommandHandler handler = new EditorCommandHandler();
		handler.setOffline(true);
		// Both the schema and the stylesheet are URL-encoded before they are handed over.
		handler.addFragments(URLEncoder.encode("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">" + declarations + "</xs:schema>", "UTF-8"));
		handler.loadViews("Form", URLEncoder.encode("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/\"><html><body>" + body + "</body></html></xsl:template></xsl:stylesheet>", "UTF-8"), "false");
		// The page URL is resolved against the working directory; the settings are an empty root
		// element.
		handler.initFromXmlText("<editLiveForXML/>", new File("page.html").toURI().toURL());
		return handler;
	}

	private static String names(Collection declarations) {
		// The TreeSet sorts and de-duplicates the names, so the string is stable, for example
		// "[a]".
		TreeSet names = new TreeSet();
		for (Iterator it = declarations.iterator(); it.hasNext();) {
			names.add(((XSElementDeclaration) it.next()).getName());
		}
		return names.toString();
	}

	@Test
	public void insertableAndDeletableNodesFollowTheSchema() throws Exception {
		// The sequence is a (0..1), b (1..2), c (0..1); attribute x is optional and y is required.
		EditorCommandHandler handler = handler("<xs:element name=\"r\"><xs:complexType><xs:sequence><xs:element name=\"a\" type=\"xs:string\" minOccurs=\"0\"/>"
			+ "<xs:element name=\"b\" type=\"xs:string\" maxOccurs=\"2\"/><xs:element name=\"c\" type=\"xs:string\" minOccurs=\"0\"/>"
			+ "</xs:sequence><xs:attribute name=\"x\" type=\"xs:string\"/><xs:attribute name=\"y\" type=\"xs:string\" use=\"required\"/>"
			+ "</xs:complexType></xs:element>", "r");
		ELXLoader.createFilter(handler);
		XmlFilter filter = handler.getXmlDocument();
		// The white-space text nodes between the b elements must not count as children.
		filter.applyTransform("<r x=\"1\" y=\"2\">\n <b/>\n <b/>\n</r>");
		Element r = filter.getDocument().getDocumentElement();
		Element first = (Element) r.getElementsByTagName("b").item(0);

		// the optional a is absent and the two b's, apart by white space, are as many as allowed
		assertEquals("[a]", names(filter.getAllowedChildren(r)));
		// After the second b, another b would exceed maxOccurs 2, so only c may follow.
		assertEquals("[c]", names(filter.getPossibleSiblings(r.getElementsByTagName("b").item(1))));
		// Deleting one b leaves one, which still meets the minimum of 1.
		assertTrue(ElementNfa.canDelete(first, filter));
		assertTrue(ElementNfa.canDelete(r.getAttributeNode("x"), filter));
		// y has use="required", so it cannot be removed, unlike the optional x.
		assertFalse(ElementNfa.canDelete(r.getAttributeNode("y"), filter));
	}
}
