/*
 * Reads the java.awt.Color held in a private nested class of Swing's javax.swing.text.html.CSS
 * through reflection. The static block picks the nested class whose name ends in "ColorValue" and
 * opens its field "c"; getColor then returns that field for such objects and null for anything
 * else.
 */
package com.lorvoria.editlive.java2.editor.parser;

import java.awt.Color;
import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CssColorReader {
  
  private final static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.parser.EColorValue");

  private static Class colorValueClass;
  private static Field colorField;
  static Class cssClass;
  
  static {
    try {
    Class[] classes = (cssClass == null ? (cssClass = loadClass("javax.swing.text.html.CSS")) : cssClass).getDeclaredClasses();
    for (int i = 0; i < classes.length; i++) {
      if (classes[i].getName().endsWith("ColorValue")) {
        colorValueClass = classes[i];
        break;
      }
    }
    colorField = colorValueClass.getDeclaredField("c");
    colorField.setAccessible(true);
    
    } catch (Exception e) { 
      log.error("Failed to get CSS.LengthValue class.", e);
      // With the class left null, getColor returns null for every input.
      colorValueClass = null;
    }
  }
  
  protected CssColorReader() {
  }

  public static Color getColor(Object obj) {
    // Requires an exact class match, so subclasses and null both give null.
    if ((obj != null) && (obj.getClass() == colorValueClass)) {
      try {
        return (Color)colorField.get(obj);
      } catch (Exception e) {
        log.error("Failed to retrieve color value.", e);
      }
    }
    return null;
  }
  
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
