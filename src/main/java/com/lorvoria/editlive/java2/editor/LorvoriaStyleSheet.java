package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.editor.css.CssAttributes;
import com.lorvoria.editlive.java2.editor.css.CssParser;
import com.lorvoria.editlive.java2.http.HttpLoader;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 The EditLive Java style sheet is a subclass of javax.swing.text.html.StyleSheet that parses
 rules with its own CSS parser and provides basic CSS support such as finding font size from CSS rules.
 * <p>
 * It resolves named colours into #RRGGBB form, supports the "@import" rule and derives
 * fonts from the CSS attributes of an attribute set.
*/
public class LorvoriaStyleSheet extends StyleSheet {
   
   /**
    * Utility object used to perform logging.
    */
   private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.LorvoriaStyleSheet");
   
   /**
    * The hashmap of cached style sheets.
    */
   private static HashMap importCache = new HashMap();

   /**
    * The style sheets being parsed further up an import chain, so a sheet that imports itself is
    * not parsed again.
    */
   private Set importing = new HashSet();
   
   /**
    * The method used to determine the font family and can be called several times.
    * Using this method is quicker than retrieving it with reflection every time.
    */
   private static Method fontFamilyValueMethod;
   
   /**
    * Initialises access to reflection members in order to determine font CSS information.
    */
   static {
      // If this lookup fails, fontFamilyValueMethod stays null. getFont then gets a
      // NullPointerException inside its catch block, logs it and keeps "SansSerif".
      try {
         Class fontFamilyClass = Class.forName("javax.swing.text.html.CSS$FontFamily");
         fontFamilyValueMethod = fontFamilyClass.getDeclaredMethod("getValue", null);
         fontFamilyValueMethod.setAccessible(true);
      }
      catch (Exception e) {
         log.error("Failed to find getValue method for font family.", e);
      }
   }
   
  /**
   * A null base gives a sheet with no linked style sheet, the same as the no-argument constructor.
   */
  public LorvoriaStyleSheet(StyleSheet base) {
    if (base != null) {
      addStyleSheet(base);
    }
  }
    
   public LorvoriaStyleSheet() {
   }
   
   /**
    * Adds the passed in rule to the stylesheet.
    *
    * @param rule The rule to parse.
    */
  public void addRule(String rule) {
    // Make sure every comma is followed by a space before parsing.

    StringBuffer ruleBuffer = new StringBuffer();
    // Every comma gets one space appended, so "h1,h2" becomes "h1, h2". Commas inside values
    // change too, and "a, b" becomes "a,  b". An empty rule stays empty.
    int startQuote = 0;
    while (startQuote < rule.length()) {
      int endQuote = rule.indexOf(",", startQuote);
      if (endQuote < 0) {
        ruleBuffer.append(rule.substring(startQuote));
        break;
      } 
      else {
        ruleBuffer.append(rule.substring(startQuote, endQuote + 1));
        ruleBuffer.append(" ");
      } 
      startQuote = endQuote + 1;
    } 
    rule = ruleBuffer.toString();

    if (rule != null) {
      RuleParser rp = new RuleParser();
      try {
              // Rules added this way resolve against getBase() and are added with the flag false.
              rp.parse(getBase(), new StringReader(rule), false, false);
      } catch (IOException ioe) {
            log.debug("IOException while parsing stylesheet rule.", ioe);
      }
    }
  }
   
  /**
   * Parses the passed in string as a rule declaration and returns the attribute set
   * represented. The rule should not have a selector.
   *
   * @param decl The CSS declaration representing multiple properties for one element.
   * @return The attribute set containing the values parsed.
   */
   public AttributeSet getDeclaration(String decl) {
      AttributeSet set;
      if (decl == null) {
        set = SimpleAttributeSet.EMPTY;
      } else {
        RuleParser rp = new RuleParser();
        set = rp.parseDeclaration(decl);
      }
      return set;
  }
   
   /**
    * Loads a set of rules.
    * @param in The reader to read.
    * @param ref The reference base.
    * @exception IOException Thrown on any IO problem.
    */
   public void loadRules(Reader in, URL ref) throws IOException {
      RuleParser rp = new RuleParser();
      // Unlike addRule, this method lets read failures propagate.
      rp.parse(ref, in, false, false);
   }
   
  public void importStyleSheet(URL url) {
    
    // The cache is static, keyed by the URL string and never emptied. A failed download is stored
    // as null, so that URL is never fetched again and never parsed.
    String css = null;

    // Check the cache first, as the style sheet could have been loaded already.
    if (importCache.containsKey(url.toString())) {
      Object cached = importCache.get(url.toString());
      if (cached != null) css = cached.toString();
    }
    else {
      // Not cached, try to download.
      try {
        log.debug("Style sheet not cached, attempting to download.");
        HttpLoader loader = new HttpLoader(null, url);
        loader.start();
        css = new String(loader.getBytes());
        importCache.put(url.toString(), css);
      } 
      catch(Throwable t) {
        css = null;
        log.debug("Failed to load stylesheet.");
        importCache.put(url.toString(), css);
      } 
    }
    
    // The cached text only decides whether to parse. The rules themselves are read again from
    // url.openStream() in the platform default charset, and true is passed as the flag that
    // reaches StyleSheet.addRule.
    if (css != null && importing.add(url.toString())) {
      try {
        InputStream in = url.openStream();
        Reader r = new BufferedReader(new InputStreamReader(in));
        try {
          RuleParser rp = new RuleParser();
          rp.parse(url, r, false, true);
        }
        finally {
          r.close();
          in.close();
        }
      } 
      catch (Throwable t) {
        log.debug("Failed to load stylesheet.", t);
      } 
      importing.remove(url.toString());
    } 
    
  }
  
   /**
    * Fetch the desired font.
    * Sub and superscripted text gets a reduced font size.
    */
  public Font getFont(AttributeSet a) {
    float fontSize = resolveFontSize(a, true);
      
    // Sub and superscripts are slightly smaller than the text.
    Object va = a.getAttribute(CSS.Attribute.VERTICAL_ALIGN);
    if (va != null) {
      String sze = va.toString();
      if (sze.indexOf("sup") >= 0 || sze.indexOf("sub") >= 0) {
        // The match is on substrings, so "super" and "sub" both count. For example, 12pt becomes
        // 15, which drops to 13.
        fontSize -= 2;
      }
    }
    
    Object ff = a.getAttribute(CSS.Attribute.FONT_FAMILY);
    String family = "SansSerif";
    if (ff != null) {

      // The font family value class is not public, so its value is read by reflection.
      try {
         family = (String)fontFamilyValueMethod.invoke(ff, null);
      }
      catch (Exception e) {
         log.error("Failed to determine font family.", e);
      }
    }
    
    int weight = Font.PLAIN;
    Object fw = a.getAttribute(CSS.Attribute.FONT_WEIGHT);
    if (fw != null) {
      int value = 0;
      
      // The font weight value class is not public, so its value is read by reflection.
      try {
         // Unlike the font family method, this one is looked up on every call. If it fails, value
         // stays 0 and the weight stays plain.
         Class fontWeightClass = Class.forName("javax.swing.text.html.CSS$FontWeight");
         Method fontWeightMethod = fontWeightClass.getDeclaredMethod("getValue", null);
         fontWeightMethod.setAccessible(true);
         value = ((Integer)fontWeightMethod.invoke(fw, null)).intValue();
      }
      catch (Exception e) {
         log.error("Failed to determine font weight.", e);
      }
      
      // CSS weights above 400, such as 700, give bold. A weight of 400 or lower stays plain.
      if (value > 400) {
        weight |= Font.BOLD;
      }
    }
    
    Object fs = a.getAttribute(CSS.Attribute.FONT_STYLE);
    if(fs!=null){
    String fontStyle = fs.toString();
    // Only "italic" is matched; "oblique" stays upright.
    if (fontStyle.indexOf("italic") >= 0) {
      weight |= Font.ITALIC;
    } 
    }
    
    // Math.round turns 13.5 into 14.
    return getFont(family, weight, Math.round(fontSize));
  }
   
   /**
    * Returns true if the attribute set has a font size specified.
    * @param attr The attribute set to check for font sizes.
    * @return True if the font size is specified, false if not.
    */
  public boolean hasFontSize(AttributeSet attr) {
    Object size = attr.getAttribute(CSS.getAttribute("font-size"));
    return (size != null);
  }
   
   /**
    * Determines the font size for the specified attribute set.
    * A missing font size is treated as 12pt.
    * @param a The attribute set to check.
    * @param fontSizeAlreadyDetermined True to convert point sizes directly by a factor of 1.25,
    *        false to map them onto the nearest larger HTML font size.
    * @return The font size.
    */
  public float resolveFontSize(AttributeSet a, boolean fontSizeAlreadyDetermined) {
    // A missing size counts as 12pt. With true that gives 15. With false it gives toSizeIndex(12)
    // = 2, then getPointSize(3) = 14.
    Object s = a.getAttribute(CSS.Attribute.FONT_SIZE);
    if (s != null && !a.isDefined(CSS.Attribute.FONT_SIZE)) {
      // Newer Java versions hand an inherited size on as "100%": the size set nearest up the
      // tree is used, as Java 1.4 gave it.
      AttributeSet parent = a.getResolveParent();
      if (parent != null) {
        return resolveFontSize(parent, fontSizeAlreadyDetermined);
      }
      s = null;
    }
    if (s == null) {
      s = "12pt";
    }
    String sz = s.toString().toString();
    sz = sz.trim();
    sz = sz.toLowerCase();
    float size = 14;
    if (sz.endsWith("pt")) {
      // points
      float points = Float.parseFloat(sz.substring(0, sz.length() - 2));
      if (fontSizeAlreadyDetermined) {
        // Points are converted into pixels.
        size = points * 1.25f;
      }
      else {
        // This always picks one HTML size above the nearest one. For example, 13pt gives index 3,
        // then size 4, which is 18. 48pt gives index 7, then 8, which is clamped back to 48.
        size = getPointSize((toSizeIndex(points) + 1));
      }
    }
    else if (sz.endsWith("px")) {
      // pixels
      size = (int) Float.parseFloat(sz.substring(0, sz.length() - 2));
    }
    else if (sz.endsWith("%")) {
      // percentage
      float per = Float.parseFloat(sz.substring(0, sz.length() - 1));
      
      // Percentages are relative to the base font size.
      size = getPointSize(String.valueOf("+0")) * (per/100);
    } 
    else if( sz.equalsIgnoreCase("xx-small")) {
      size = getPointSize(1);
    } 
    else if( sz.equalsIgnoreCase("x-small")) {
      size = getPointSize(2);
    } 
    else if( sz.equalsIgnoreCase("small")) {
      size = getPointSize(3);
    } 
    else if( sz.equalsIgnoreCase("medium")) {
      size = getPointSize(4);
    } 
    else if( sz.equalsIgnoreCase("large")) {
      size = getPointSize(5);
    } 
    else if( sz.equalsIgnoreCase("x-large")) {
      size = getPointSize(6);
    } 
    else if( sz.equalsIgnoreCase("xx-large")) {
      size = getPointSize(7);
    } 
    else if( sz.equalsIgnoreCase("larger")) {
      // "larger" and "smaller" are fixed at sizes 4 (18) and 2 (12), whatever the parent size is.
      size = getPointSize("+1");
    } 
    else if( sz.equalsIgnoreCase("smaller")) {
      size = getPointSize("-1");
    } 
    else {
      // A bare integer is read as an HTML size, so "5" gives 24. Units such as "1.5em" are logged
      // and give 14.
      size = getPointSize(sz);
    }

    return size;
  }
   
   /**
    * This is the base HTML size, which getPointSize(int) maps to 14, the same value returned for
    * unparseable sizes.
    */
   private static final int MOZ_BASE_FONT_SIZE = 3;
   
   /**
    * Calculates the point size from a size relative to the base size (+n or -n)
    * or from an absolute numerical value.
    * @param sc The string to convert to point sizes.
    * @return The correct number of point sizes.
    */
   public float getPointSize (String sc)
   {
       int fs;

       try
       {
           // The explicit sign branches make "+n" and "-n" relative to base 3. For example, "+2"
           // gives 5, which is 24. "-5" gives -2, which is clamped to 1 and gives 10.
           if (sc.startsWith("+"))
           {
               fs = Integer.parseInt(sc.substring(1)) + MOZ_BASE_FONT_SIZE;

               return getPointSize(fs);
           }

           if (sc.startsWith("-"))
           {
               fs = MOZ_BASE_FONT_SIZE - Integer.parseInt(sc.substring(1));

               return getPointSize(fs);
           }

           fs = Integer.parseInt(sc);

           return getPointSize(fs);
       }
       catch (NumberFormatException e)
       {
           log.error("Couldn't parse size: " + sc);
           
           return 14.0F;
       }
   }
   
   /**
    * Converts an HTML font size between 1 and 7 to a point size.
    * @param s The font size. Anything too small is set to 1 and anything
    * too big is set to 7.
    */
   public float getPointSize(int s)
   {
       // Out-of-range sizes are clamped, so any int maps to one of the seven sizes.
       if (s < 1)
       {
           s = 1;
       }
       else
       if (s > 7)
       {
           s = 7;
       }

       switch (s)
       {
       case 1:
           return 10;
       case 2:
           return 12;
       case 3:
           return 14;
       case 4:
           return 18;
       case 5:
           return 24;
       case 6:
           return 36;
       case 7:
           return 48;
       default:
           return 14;
       }
   }
   
   /**
    * Converts a point value to a font size index.
    * @param points The point size to convert to an index.
    * @return The converted point size index.
    */
   public int toSizeIndex(float points)
   {

       // This is the inverse of getPointSize(int): it returns the smallest index whose size is at
       // least points. For example, 13 gives 3 and anything above 36 gives 7.
       if (points <= 10)
       {
           return 1;
       }
       else if (points <= 12)
       {
           return 2;
       }
       else if (points <= 14)
       {
           return 3;
       }
       else if (points <= 18)
       {
           return 4;
       }
       else if (points <= 24)
       {
           return 5;
       }
       else if (points <= 36)
       {
           return 6;
       }
       else
       {
           return 7;
       }
   }
   
         
  static Class stringArrayClass, attributeSetClass, styleSheetClass;
    
   /**
    * Adds a CSS attribute in string form to the passed in MutableAttributeSet
    */
  public void addCSSAttribute(MutableAttributeSet attr, CSS.Attribute key, String value) {
    // Names are resolved for COLOR and BACKGROUND_COLOR always, and for BORDER_COLOR only without
    // a leading "#". An empty value becomes "black".
    if ((key == CSS.Attribute.COLOR) || (key == CSS.Attribute.BACKGROUND_COLOR) || 
      ((key == CSS.Attribute.BORDER_COLOR) && !value.startsWith("#")) ) {
        //
        // Color names are resolved into #XXXXXX form instead of
        // being used directly.
        //
        
        if( value.equalsIgnoreCase("aliceblue")) value = "#F0F8FF";
        else if( value.equalsIgnoreCase("antiquewhite")) value = "#FAEBD7";   
        else if( value.equalsIgnoreCase("aquamarine")) value = "#7FFFD4"; 
        else if( value.equalsIgnoreCase("azure")) value = "#F0FFFF"; 
        else if( value.equalsIgnoreCase("beige")) value = "#F5F5DC"; 
        else if( value.equalsIgnoreCase("bisque")) value = "#FFE4C4"; 
        else if( value.equalsIgnoreCase("blanchedalmond")) value ="#FFEBCD"; 
        else if( value.equalsIgnoreCase("blueviolet")) value ="#8A2BE2"; 
        else if( value.equalsIgnoreCase("brown")) value ="#A52A2A"; 
        else if( value.equalsIgnoreCase("burlywood")) value ="#DEB887"; 
        else if( value.equalsIgnoreCase("cadetblue")) value ="#5F9EA0"; 
        else if( value.equalsIgnoreCase("chartreuse")) value ="#7FFF00"; 
        else if( value.equalsIgnoreCase("chocolate")) value ="#D2691E"; 
        else if( value.equalsIgnoreCase("coral")) value ="#FF7F50"; 
        else if( value.equalsIgnoreCase("darkblue")) value ="#00008B"; 
        else if( value.equalsIgnoreCase("darkcyan")) value ="#008B8B"; 
        else if( value.equalsIgnoreCase("darkgoldenrod")) value ="#B8860B"; 
        else if( value.equalsIgnoreCase("darkgray")) value ="#A9A9A9"; 
        else if( value.equalsIgnoreCase("darkgreen")) value ="#006400"; 
        else if( value.equalsIgnoreCase("darkkhaki")) value ="#BDB76B"; 
        else if( value.equalsIgnoreCase("darkmagenta")) value ="#8B008B"; 
        else if( value.equalsIgnoreCase("darkolivegreen")) value ="#556B2F"; 
        else if( value.equalsIgnoreCase("darkorange")) value ="#FF8C00"; 
        else if( value.equalsIgnoreCase("darkorchid")) value ="#9932CC"; 
        else if( value.equalsIgnoreCase("darkred")) value ="#8B0000"; 
        else if( value.equalsIgnoreCase("darksalmon")) value ="#E9967A"; 
        else if( value.equalsIgnoreCase("darkseagreen")) value ="#8FBC8F"; 
        else if( value.equalsIgnoreCase("darkslateblue")) value ="#483D8B"; 
        else if( value.equalsIgnoreCase("darkslategray")) value ="#2F4F4F"; 
        else if( value.equalsIgnoreCase("darkturquoise")) value ="#00CED1"; 
        else if( value.equalsIgnoreCase("darkviolet")) value ="#9400D3"; 
        else if( value.equalsIgnoreCase("deeppink")) value ="#FF1493"; 
        else if( value.equalsIgnoreCase("deepskyblue")) value ="#00BFFF"; 
        else if( value.equalsIgnoreCase("lightblue")) value ="#ADD8E6"; 
        else if( value.equalsIgnoreCase("lightcoral")) value ="#F08080"; 
        else if( value.equalsIgnoreCase("lightcyan")) value ="#E0FFFF"; 
        else if( value.equalsIgnoreCase("lightgoldenrodyellow")) value ="#FAFAD2"; 
        else if( value.equalsIgnoreCase("lightgreen")) value ="#90EE90"; 
        else if( value.equalsIgnoreCase("lightgrey")) value ="#D3D3D3"; 
        else if( value.equalsIgnoreCase("lightpink")) value ="#FFB6C1"; 
        else if( value.equalsIgnoreCase("lightsalmon")) value ="#FFA07A"; 
        else if( value.equalsIgnoreCase("lightseagreen")) value ="#20B2AA"; 
        else if( value.equalsIgnoreCase("lightskyblue")) value ="#87CEFA"; 
        else if( value.equalsIgnoreCase("lightslategray")) value ="#778899"; 
        else if( value.equalsIgnoreCase("lightsteelblue")) value ="#B0C4DE"; 
        else if( value.equalsIgnoreCase("lightyellow")) value ="#FFFFE0"; 
        else if( value.equalsIgnoreCase("limegreen")) value ="#32CD32";
        else if( value.equalsIgnoreCase("")) value = "black";

        // An unresolvable colour is stored under the attribute's name as a String key, so lookups
        // by the CSS.Attribute key do not find it.
        if( stringToColor(value) == null) {
           //
           // Values that are not valid colours are stored under the
           // attribute name as a plain string.
           //
           attr.addAttribute(key.toString(), value);
           return;
        }
           
    }

    // Names that CSS knows go through StyleSheet's conversion. Others, such as keys from
    // CssAttributes, keep the raw string value.
    if (CSS.getAttribute(key.toString()) != null) { 
        super.addCSSAttribute(attr, key, value); 
    } 
    else { 
        attr.addAttribute(key, value); 
    }
  }
   
   /**
    * Adds a (possible) CSS attribute to the passed in AttributeSet.
    * Justified alignment is replaced by left alignment.
    */
  public AttributeSet addAttribute(AttributeSet a, Object key, Object value) {
    // StyleConstants.ALIGN_JUSTIFIED (3) is replaced with ALIGN_LEFT (0). Every other alignment
    // passes through unchanged.
    if (key == StyleConstants.Alignment) {
       if ((value != null) && value.equals(new Integer(3))) {
          value = new Integer(0);
       }
    }
    return super.addAttribute(a, key, value);
  }

   /**
    * Resolves the specified URL and return the URL for use by EditLive.
    * @param base The base URL to resolve relative to (can be null).
    * @param val the string to resolve.
    * @return The resolved URL or null if it could not be resolved.
    */
  public static URL resolveUrl(URL base, String val) {
    if (val == null) {
      return null;
    }
    URL url = null;
    // Only the url( ) wrapper is stripped, so quotes stay: "url('a.gif')" becomes "'a.gif'".
    // Without a base, a relative value fails to parse and null is returned.
    if (val.startsWith("url(") && val.endsWith(")")) {
      val = val.substring(4, val.length()-1);
    }
    String finalVal = val;
    if (base != null) {
      finalVal = URLUtils.resolveUrl(base.toString(), val);
    }
    try {
      url = new URL(finalVal);
    }
    catch (MalformedURLException e) {
         log.debug("Failed to create URL from CSS string: " + val, e);
    }
    return url;
  }
   
  /**
   * Parser for the simple CSS format used in StyleSheet rules.
   */
   protected class RuleParser implements CssParser.CssHandler {
       RuleParser() {
           parser = new CssParser();
       }

      /**
       * @param decl A CSS statement.
       * @return A parsed attribute set.
      */
      public AttributeSet parseDeclaration(String decl) {
          try {
              return (parseDeclaration( new StringReader(decl) ));
          }
          catch (IOException ioe) {
          		// A read failure gives null, not an empty set, so callers of getDeclaration may
          		// get null.
          		return null;
          }

      }
       
      /**
       * Parse a CSS style declaration.
       * @param reader A reader containing a set of parameters
       * @exception IOException The read cannot proceed.
       * @return The parsed attribute set.
       */
      public AttributeSet parseDeclaration(Reader reader) throws IOException {
  		parse( baseUrl, reader, true, false );
  		// The copy keeps the returned set apart from attributes, which the next parse clears.
  		return attributes.copyAttributes();
      }

      /**
       * Add a rule.
       * @param base The base of the CSS file. Any references will be referenced off this URL. Can be null.
       * @param in The reader.
       * @param isDeclaration True if this is a declaration. This is used where there is no selector.
       * @param image The flag passed on to StyleSheet.addRule along with each rule.
       * @exception IOException An IO exception occurred.
       */
     public void parse(URL base, Reader in, boolean isDeclaration, boolean image) throws IOException{
        // State is reset before each parse so that selectors, rules or a dangling property name
        // from an earlier call cannot leak in. The image flag is kept as important.
        this.baseUrl = base;

         important = image;
         inline = isDeclaration;

         // Removing the set from itself empties it.
         attributes.removeAttributes(attributes);
         selectors.removeAllElements();
         rules.removeAllElements();
         pendingProperty = null;

         parser.parse(in, this, isDeclaration);
      }

      public void importRule(String url) {
        
        // An import that cannot be resolved is silently dropped. Resolved imports load into this
        // same sheet.
        URL finalUrl = resolveUrl(baseUrl, url);        
        if (finalUrl != null) {
          LorvoriaStyleSheet.this.importStyleSheet(finalUrl);
        }
      }

      /**
       * Add the passed in string to the vector of selectors.
       * Individual selector elements should be added. All elements need
       * to be converted to lower case since the HashMap uses lower case to
       * look up the matches. If the selector ends in a comma, it will cause
       * the current set of selectors to be flushed.
       * @param s A selector.
       */
      public void addSelector(String s) {
        // A trailing comma ends a selector group. "H1," adds "h1" and flushes, and a lone ","
        // flushes without adding anything.
        String selector = s.toLowerCase();
        int n = selector.length();
        if (selector.endsWith(",")) {
          if (n > 1) {
            String sel = selector.substring(0, n - 1);
            selectors.addElement(sel);
          }
          flushSelectors();
        }
        else if (n > 0) {
          selectors.addElement(selector);
        }
      }

      /**
       * Ends the current selector group. 
       */
      public void endSelectorGroup() {
        // Only non-empty groups are flushed. Clearing the pending name means a property without a
        // value does not carry into the next group.
        if (selectors.size() > 0) {
          flushSelectors();
        }
        pendingProperty = null;
      }
      
      /**
        * In our special CSS parser, the property name and the value are two separate elements.
        * This function accepts the name of the property.
        * @param name The name of the property.
        */      
      public void setPendingProperty(String name) {
         pendingProperty = name;
      }
      
      /**
      * In our special CSS parser, the property name and the value are two separate elements.
      * This function accepts the value of the property.
      * @param value The property value as a string.
      */
      public void setPropertyValue(String value) {
         // A value with no pending name is ignored. The name is used for one value only.
         if (pendingProperty != null) {
            CSS.Attribute key = CSS.getAttribute(pendingProperty);
            if( key != null ) {
                if (key == CSS.Attribute.LIST_STYLE_IMAGE) {
                    // Special case where list style image elements need to be resolved
                    if (value != null && !value.equals("none")) {
                        URL imgBase = LorvoriaStyleSheet.resolveUrl(baseUrl, value);
                        if (imgBase != null) {
                            value = imgBase.toString();
                        }
                    }
                }
                LorvoriaStyleSheet.this.addCSSAttribute(attributes, key, value);    
            }
            else {
                key = CssAttributes.getOrCreateAttribute(pendingProperty);
                LorvoriaStyleSheet.this.addCSSAttribute(attributes,key, value);
            }
            pendingProperty = null;
         }
      }
      
      /**
       * Applies the rules from the selectors to the underlying StyleSheet.
       */
      public void applyRules()  {
         // StyleSheet.addRule(String[], AttributeSet, boolean) is not public, so it is called by
         // reflection on this sheet. Every selector array collected since the last call gets the
         // same attributes, and empty arrays are skipped.
         int n = rules.size();
         for (int i = 0; i < n; i++) {
            String[] selector = (String[]) rules.elementAt(i);
            if (selector.length > 0) {
               try {
                  // The Class objects are fetched once and kept in static fields for later rules.
                  Class classArray[] = {(stringArrayClass == null) ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass,
                                        (attributeSetClass == null) ? (attributeSetClass = classForName("javax.swing.text.AttributeSet")) : attributeSetClass,
                                        boolean.class};
                  Class styleSheetClass = (LorvoriaStyleSheet.styleSheetClass == null) ? (LorvoriaStyleSheet.styleSheetClass = classForName("javax.swing.text.html.StyleSheet")) : LorvoriaStyleSheet.styleSheetClass;
                  Method addMethod = styleSheetClass.getDeclaredMethod("addRule", classArray);
                  addMethod.setAccessible(true);

                  Object args[] = {selector, attributes, important ? Boolean.TRUE : Boolean.FALSE};
                  addMethod.invoke(LorvoriaStyleSheet.this, args);
               }
               catch (Exception e) {
                  log.error("Failed to add stylesheet rule.", e);
               }
            }
         }
         // A rule that fails to add is logged and the loop goes on. Clearing afterwards makes the
         // next selector group start with no declarations and no rules.
         attributes.removeAttributes(attributes);
         rules.removeAllElements();
      }

      /**
      * Moves the collected selectors into the rules as one selector array.
      */
      private void flushSelectors() {   
          String[] selector = new String[selectors.size()];
          selectors.copyInto(selector);
          rules.addElement(selector);
          selectors.removeAllElements();
      }
   
     CssParser parser;
      Vector rules = new Vector();
      Vector selectors = new Vector();
      String pendingProperty;
     MutableAttributeSet attributes = new SimpleAttributeSet();
     boolean inline;
      boolean important;
	   URL baseUrl;

   }
   
   /**
    * Loads the named class, turning a missing class into a NoClassDefFoundError.
    */
   static Class classForName(String blurgh)
	{
   	try
      {
         return Class.forName(blurgh);
	  }
      catch (ClassNotFoundException e)
	  {
		  // The checked exception becomes an Error, so callers' catch (Exception) blocks do not
		  // catch a missing class.
		  throw new NoClassDefFoundError(e.getMessage());
	  }
  }

}
