package com.lorvoria.editlive.java2.editor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.java2.editor.xml.validation.XmlValidationError;

import org.junit.Test;

public class XmlFilterValidationTest {

	@Test
	public void aValueOfTheWrongTypeIsReportedOnItsElement() throws Exception {
		EditorCommandHandler handler = new EditorCommandHandler();
		handler.setOffline(true);
		handler.addFragments(URLEncoder.encode("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:element name=\"note\"><xs:complexType><xs:sequence><xs:element name=\"to\" type=\"xs:string\"/>"
			+ "<xs:element name=\"count\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element></xs:schema>", "UTF-8"));
		handler.loadViews("Form", URLEncoder.encode("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/\"><html><body><xsl:value-of select=\"note/to\"/></body></html></xsl:template></xsl:stylesheet>", "UTF-8"), "false");
		handler.initFromXmlText("<editLiveForXML/>", new File("page.html").toURI().toURL());
		final List errors = new ArrayList();
		handler.addView(new EventHandler() {
			public void handleEvent(EditorEvent e) {
				if (e.getType() == 213) {
					errors.add(e.getData());
				}
			}
		});

		// loading the document validates it, as the editor does
		ELXLoader.createFilter(handler);
		handler.getXmlDocument().applyTransform("<note><to>A</to><count>many</count></note>");
		assertFalse(errors.isEmpty());
		for (int i = 0; i < errors.size(); i++) {
			assertEquals("count", ((XmlValidationError) errors.get(i)).getRelatedNode2().getNodeName());
		}
	}
}
