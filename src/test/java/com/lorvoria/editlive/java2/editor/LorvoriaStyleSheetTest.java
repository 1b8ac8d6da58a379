package com.lorvoria.editlive.java2.editor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import javax.swing.text.html.CSS;

import org.junit.Test;

public class LorvoriaStyleSheetTest {

  @Test
  public void importsGroupsAndPropertiesBecomeRules() throws Exception {
    File imported = File.createTempFile("imported", ".css");
    imported.deleteOnExit();
    FileWriter out = new FileWriter(imported);
    out.write("h3 { font-style: italic }");
    out.close();
    LorvoriaStyleSheet sheet = new LorvoriaStyleSheet();
    sheet.addRule("<!-- @import url(\"" + imported.toURI() + "\");\n"
        + "h1,h2 { margin-top: 3px; /* note */ FONT-family: \"Times New Roman\", serif }\n"
        + "td.x { text-align: right } -->");

    assertEquals("italic", sheet.getRule("h3").getAttribute(CSS.Attribute.FONT_STYLE).toString());
    assertEquals("3px", sheet.getRule("h1").getAttribute(CSS.Attribute.MARGIN_TOP).toString());
    assertEquals("Times New Roman, serif", sheet.getRule("h2").getAttribute(CSS.Attribute.FONT_FAMILY).toString());
    assertEquals("right", sheet.getRule("td.x").getAttribute(CSS.Attribute.TEXT_ALIGN).toString());
  }
}
