package com.lorvoria.editlive.java2.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.URL;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Test;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;

public class LorvoriaEditorKitTest {

  @Test
  public void readGivesTheElementTree() throws Exception {
    EditorCommandHandler handler = new EditorCommandHandler();
    handler.initFromXmlText("<editLiveForJava/>", new URL("http://127.0.0.1/"));
    LorvoriaEditorKit kit = new LorvoriaEditorKit(handler);
    HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
    kit.read(new StringReader("<html><head><title>t</title><style>p.note { color: red }</style>"
        + "<link rel=\"stylesheet\" href=\"site.css\"></head><body>"
        + "<table border=\"1\"><tr><td>one</td><td>two</td></tr></table><ul><li>item</li></ul>"
        + "<p class=\"note\">a <mytag>custom</mytag> b</p></body></html>"), doc, 0);

    Element head = doc.getDefaultRootElement().getElement(0);
    assertEquals("site.css", head.getElement(0).getElement(2).getAttributes().getAttribute(HTML.Attribute.HREF));
    assertEquals("red", doc.getStyleSheet().getRule("p.note").getAttribute(CSS.Attribute.COLOR).toString());
    Element body = doc.getDefaultRootElement().getElement(1);
    Element row = body.getElement(0).getElement(0);
    assertEquals("table tr td td", body.getElement(0).getName() + " " + row.getName() + " "
        + row.getElement(0).getName() + " " + row.getElement(1).getName());
    assertEquals("ul li", body.getElement(1).getName() + " " + body.getElement(1).getElement(0).getName());
    Object custom = body.getElement(2).getElement(1).getAttributes().getAttribute(StyleConstants.NameAttribute);
    assertTrue(custom instanceof CustomTag);
    assertEquals("mytag", custom.toString());
  }
}
