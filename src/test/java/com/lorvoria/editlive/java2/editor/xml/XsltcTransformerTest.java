/*
 * Checks XsltcTransformer with compiled translets in two round trips. In the first, ids are
 * stamped into a DOM and then a copy strips them out in a target charset. In the second, a
 * stylesheet's copy-of selects are annotated. Each result lands in a Xerces DocumentImpl and is
 * serialised with the JDK identity transformer so it can be inspected as text.
 */
package com.lorvoria.editlive.java2.editor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;
import org.junit.Test;

public class XsltcTransformerTest {

	@Test
	public void stampedDocumentIsCopiedBackWithoutTheIds() throws Exception {
		XsltcTransformer transformer = new XsltcTransformer();
		DocumentImpl stamped = new DocumentImpl();
		transformer.transformToDocument("<book xmlns=\"urn:b\"><title lang=\"en\">T\u00e9</title></book>",
				new XmlStampingTranslet(), stamped);
		// lang and the id stamp
		assertEquals(2, stamped.getElementsByTagNameNS("urn:b", "title").item(0).getAttributes().getLength());

		StringWriter writer = new StringWriter();
		// The identity transform serialises the stamped DOM to text, and that text feeds the copy
		// translet.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(stamped), new StreamResult(writer));
		String copied = transformer.transformToString(writer.toString(), new XmlCopyTranslet(), "US-ASCII");
		// endsWith skips the XML declaration; only lang remains, and é comes out as a character
		// reference in US-ASCII.
		assertTrue(copied, copied.endsWith("<book xmlns=\"urn:b\"><title lang=\"en\">T&#233;</title></book>"));
	}

	@Test
	public void copyOfAPathIsMarkedWithTheIdOfThePathsNode() throws Exception {
		DocumentImpl annotated = new DocumentImpl();
		// Here the stylesheet itself is the input document to the translet.
		new XsltcTransformer().transformToDocument("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"book\"><div><xsl:copy-of select=\"notes/p\"/></div></xsl:template></xsl:stylesheet>",
				new EditLiveXmlTranslet(), annotated);
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(annotated), new StreamResult(writer));
		// The copy-of path notes/p must be extended to select the id attribute of each node on
		// that path.
		assertTrue(writer.toString(), writer.toString().indexOf("select=\"notes/p/@ephoxid\"") >= 0);
	}
}
