package com.lorvoria.editlive.java2.editor.css;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class CssParserTest {

  @Test
  public void feedsImportsSelectorsAndProperties() throws Exception {
    final StringBuffer calls = new StringBuffer();
    CssParser.CssHandler handler = new CssParser.CssHandler() {
      public void importRule(String url) { calls.append("import ").append(url).append('|'); }
      public void addSelector(String selector) { calls.append(selector).append('|'); }
      public void endSelectorGroup() { calls.append("{|"); }
      public void setPendingProperty(String name) { calls.append(name).append(':'); }
      public void setPropertyValue(String value) { calls.append(value).append('|'); }
      public void applyRules() { calls.append("}|"); }
    };
    String css = "<!-- @import url(\"base.css\");\n"
        + "h1,h2 p { color: red; /* note */ FONT-family: \"Times New Roman\",  serif }\n"
        + "@media print { p { color: black } }\n"
        + "td.x{margin:1px 2px} -->";
    new CssParser().parse(new StringReader(css), handler, false);
    assertEquals("import base.css|h1,|h2|p|{|color:red|font-family:Times New Roman, serif|}|"
        + "td.x|{|margin:1px 2px|}|", calls.toString());
  }
}
