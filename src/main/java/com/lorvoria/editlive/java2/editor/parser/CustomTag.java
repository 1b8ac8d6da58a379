/*
 * Maps tag names to HTML.Tag objects case-insensitively, preferring Swing's standard tags and
 * otherwise using custom tags kept in a static cache keyed by lower-case name.
 */
package com.lorvoria.editlive.java2.editor.parser;

import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.html.HTML;

public class CustomTag extends HTML.Tag {

  private static Map tagCache = new Hashtable();
  
  public static HTML.Tag forName(String name, boolean isBlock) {
    String lowerName = name.toLowerCase();
    HTML.Tag tag = javax.swing.text.html.HTML.getTag(lowerName);
    if (tag == null) {
      tag = (HTML.Tag)tagCache.get(lowerName);
      if (tag == null) {
        // Keeps the caller's spelling but caches under lower case, so "Foo" then "foo" share one
        // instance; isBlock also sets breakBefore.
        tag = new CustomTag(name, isBlock, isBlock);
        tagCache.put(lowerName, tag);
      }
    }
    return tag;
  }

  /**
   * Unlike forName, never creates a tag, so unknown names give null.
   */
  public static HTML.Tag lookup(String name) {
    name = name.toLowerCase();
    HTML.Tag tag = javax.swing.text.html.HTML.getTag(name);
    if (tag == null) {
      tag = (HTML.Tag)tagCache.get(name);
    }
    return tag;
  }
  
  /**
   * Creates a new <code>Tag</code> object.
   */
  public CustomTag(String name, boolean isBlock, boolean breakBefore) {
    super(name, isBlock, breakBefore);
  }
  
}
