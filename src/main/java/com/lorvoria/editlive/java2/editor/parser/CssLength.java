package com.lorvoria.editlive.java2.editor.parser;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represent a CSS length (which can be a percentage) uncoupled from the reference extent.
 * The value is generally represented as a percentage of the reference extent or as a span
 * (eg: 35.6 points).
 */
 
public class CssLength {

  private final static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.parser.ELengthValue");

  private static Class lengthValueClass;
  private static Field percentageField;
  private static Field spanField;
  static Class cssClass;
  
  static {
    try {
    // Reads private percentage and span from the nested LengthValue class of Swing's CSS by
    // reflection. On failure lengthValueClass is null and parse uses string parsing only.
    Class[] classes = (cssClass == null ? (cssClass = loadClass("javax.swing.text.html.CSS")) : cssClass).getDeclaredClasses();
    for (int i = 0; i < classes.length; i++) {
      if (classes[i].getName().endsWith("LengthValue")) {
        lengthValueClass = classes[i];
        break;
      }
    }
    percentageField = lengthValueClass.getDeclaredField("percentage");
    percentageField.setAccessible(true);
    
    spanField = lengthValueClass.getDeclaredField("span");
    spanField.setAccessible(true);
    
    } catch (Exception e) { 
      log.error("Failed to get CSS.LengthValue class.", e);
      lengthValueClass = null;
    }
  }
  
  public CssLength() {
  }
  
  /**
   * True if the value is a percentage value (actual length is relative to a known extent dimension).
   */
  boolean percentage;
  
  /**
   * If this is a specified length this is in points (1/72 of an inch).
   */
  float value;
  
  /**
   * The text representation before parsing.
   */
  String text = "";
  
  /**
   * Gets the absolute value.
   */
  public float getValue() {
    // Resolved against zero, so a percentage gives 0.
    return resolve(0);
  }
  
  /**
   * Returns the value resolved against a reference extent.
   * @param referenceExtent the current extent (used for relative lengths).
   * @return the resolved value.
   */
  public float resolve(float referenceExtent) {
    // Percentages are stored as fractions: 50% is 0.5, and resolving against 200 gives 100.
    if (percentage) {
      return value * referenceExtent;
    } else {
      return value;
    }
  }
  
  /**
   * Adds this length to another length.
   * If this or the other length are percentages the other length must also
   * be a percentage. If not the value is left unchanged.
   * @param len the length to be added to this length.
   */
  public void add(Object len) {
    CssLength next = parse(len);
    // Only lengths of the same kind are summed. Unparsable input or a percentage/length mismatch
    // is logged at debug level and ignored.
    if (next == null) {
      log.debug("Failed to parse: " + len);
    } else if (isPercentage() == next.isPercentage()) {
      value += next.value;
    } else {
      log.debug("Mismatch of percentages.");
    }
  }
  
  public String toString() {
    if (isPercentage()) {
      // The fraction is truncated: 0.25 prints "25%", 0.333 prints "33%".
      return (int)(value * 100) + "%";
    } else {
      return String.valueOf(value);
    }
  }
  
  public boolean isPercentage() {
    return percentage;
  }
  
  public static CssLength parse(Object value) {
    if (value == null) {
      return null;
    }
    
    // Order: reflected LengthValue first, then a plain number in points, then unit parsing.
    if (value.getClass() == lengthValueClass) {
      try {
        CssLength length = new CssLength();
        length.percentage = ((Boolean)percentageField.get(value)).booleanValue();
        length.value = ((Float)spanField.get(value)).floatValue();
        return length;
      } catch (Exception e) {
        log.debug("Failed to use reflection to get length value.", e);
      }
    }
    
    
    String str = value.toString();
    CssLength result;
    try {
      float number = Float.valueOf(str).floatValue();
      result = new CssLength();
      result.value = number;
    } catch (NumberFormatException e) {
      // The defaults survive when nothing matches, and a unit of 10 hits the default branch, so
      // unrecognised text returns null.
      LengthParser length = new CssLength.LengthParser(str, (short)10,
                                                       /* defaultUnit */
                                                       0 /* defaultValue */);

      switch (length.unit) {
        case 0:
          result = new CssLength();
          // Lengths are clamped to be non-negative and percentages to 0..1, so "150%" becomes 1.
          result.value = Math.max(0, length.value);
          break;
        case 1:
          result = new CssLength();
          result.value = Math.max(0, Math.min(1, length.value));
          result.percentage = true;
          break;
        default:
          return null;
      }
    }
    // Keeps the original input. A reflected LengthValue keeps the empty default.
    result.text = str;
    return result;
  }
  
  public static CssLength parseString(String str) {
      // "#DEFAULT" is read as 1.
      if (str.equals("#DEFAULT")) {
          str = "1";
      }
      return parse(str);
  }

  // Parses a CSS length string into a unit and a value
  static class LengthParser {

    static Hashtable unitFactors = new Hashtable(6);
    static {
      // Factors convert to points: "2in" gives 144 and "10px" gives 13.
      unitFactors.put("pt", new Float(1.0f));
      unitFactors.put("px", new Float(1.3f));
      unitFactors.put("mm", new Float(2.83464f));
      unitFactors.put("cm", new Float(28.3464f));
      unitFactors.put("pc", new Float(12.0f));
      unitFactors.put("in", new Float(72.0f));
    }

    short unit;

    float value;

    private LengthParser(String value, short defaultUnit,
                         float defaultValue) {
      parse(value, defaultUnit, defaultValue);
    }

    void parse(String value, short defaultUnit, float defaultValue) {

      this.unit = defaultUnit;
      this.value = defaultValue;

      int len = value.length();
      if (len > 0) {
        // "50%" gives unit 1 with value 0.5.
        if (value.charAt(len - 1) == '%') {
          // can not assume this will be a number, it might be a bad expr.
          try {
            float number = Float.valueOf(value.substring(0, len - 1)).
                floatValue();
            unit = 1;
            this.value = number / 100.0f;
          } catch (NumberFormatException e) {
            // keep the defaults
          }
        }
      }
      // The suffix check still runs after a '%' match. For "50%" the final parse fails and the
      // percentage result stays.
      if (len >= 2) {
        String unitString = value.substring(len - 2, len);
        Float mult = (Float) unitFactors.get(
            unitString);
        if (mult != null) {
          try {
            float number = Float.valueOf(value.substring(0, len - 2)).
                floatValue() * mult.floatValue();
            unit = 0;
            this.value = number;
          } catch (NumberFormatException e) {
            // keep the defaults
          }
        } else if (unitString.equals("em")) {
          try {
            float number = Float.valueOf(value.substring(0, len - 2)).
                floatValue();
            // em and ex are both stored unscaled as unit 3, which parse rejects.
            unit = 3;
            this.value = number;
          } catch (NumberFormatException e) {
            // keep the defaults
          }
        } else if (unitString.equals("ex")) {
          try {
            float number = Float.valueOf(value.substring(0, len - 2)).
                floatValue();
            unit = 3;
            this.value = number;
          } catch (NumberFormatException e) {
            // keep the defaults
          }
        } else if (value.equals("larger")) {
          // larger and smaller give unit 2, which parse also rejects.
          unit = 2;
          this.value = 2;
        } else if (value.equals("smaller")) {
          unit = 2;
          this.value = -2;
        } else {
          try {
            float number = Float.valueOf(value).floatValue();
            unit = 0;
            this.value = number;
          } catch (NumberFormatException e) {
            // keep the defaults
          }
        }
      } else if (len > 0) {
        try {
          float number = Float.valueOf(value).floatValue();
          unit = 0;
          this.value = number;
        } catch (NumberFormatException e) {
        }
      }
    }

    public String toString() {
      return unit + " " + value;
    }
  }
  
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
