package com.lorvoria.editlive.java2.editor.customaction;

import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.html.HtmlFilter;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.a.ac;

/**
 * Provides a translation mechanism which disseminates AttributeSet information
 * into Maps and provides the means for creating and applying attribute changes to
 * AttributeSets.
 */
public class CustomProperties {

  private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.customactions.CustomProperties");

  // holder class to store an individual set of properties
  private static class TagContext {

    /**
     * applyToElement tells the kind of context by which fields are set: key for a content object,
     * elements for a range, element plus tag for one tag, and element alone for the element's
     * whole attribute set.
     */
    public List elements;
    public Element element;
    public HTML.Tag tag;
    public String key;
    public Map values;
    public String text;
    public List ancestorTags;

    public TagContext(Element element, String key, Map values, List ancestorTags) {

      this.element = element;
      this.key = key;
      this.values = values;
      this.ancestorTags = ancestorTags;
    }

    public TagContext(List elements, HTML.Tag tag, String text, List ancestorTags) {

      this.elements = elements;
      this.tag = tag;
      this.text = text;
      this.ancestorTags = ancestorTags;
    }

    public TagContext(Element element, HTML.Tag tag, String text, List ancestorTags) {

      this.element = element;
      this.tag = tag;
      this.text = text;
      this.ancestorTags = ancestorTags;
    }
  }

  /**
   * Encapsulates the notion of a temporary place to store original TagContexts
  **/
  private static Map pendingContexts = Collections.synchronizedMap(new HashMap());
  /**
   * Each get...Properties call stores a context here under a fresh decimal id. The context stays
   * until applyProperties consumes that id.
   */
  private static int nextId = 0;

  private CustomProperties() {
  }

  /**
   * Determines the properties of an element or the nearest tag to the element
   *
   * @param element The starting leaf element
   * @param tag If not null, then use this HTML.Tag as the starting point,
   * otherwise use the first attribute set for the element
   *
   * @return Map of Strings to HashMaps and Strings which represent attribute
   * values.
   */
  public static Map getElementProperties(Element element, HTML.Tag tag) {

    AttributeSet attr;
    attr = element.getAttributes();
    if (tag != null) {
      // With a tag, attr becomes the nested set stored under that tag key. The element must carry
      // that tag.
      attr = (AttributeSet) attr.getAttribute(tag);
    }

    String text = null;
    List ancestorTags = new ArrayList();
    Map map = collectAttributes(attr, ancestorTags);
    // Text is captured only when the requested tag or the named tag is inline. The cast requires
    // NameAttribute to hold an HTML.Tag.
    if ((tag == null || tag.isBlock()) && ((HTML.Tag) attr.getAttribute(StyleConstants.NameAttribute)).isBlock()) {

      // don't bother providing text for a block-level elements unless
      // this is an inline tag
    }
    else
    {
      text = getDocumentText(element.getDocument(), element.getStartOffset(), element.getEndOffset());
      // A lone space counts as no text, so "textcontent" is left out and no text replacement can
      // happen later.
      if (text != null && !text.equals(" ")) {
        map.put("textcontent", text);
      }
      else
      {
        text = null;
      }
    }

    // we want neither to be shown nor altered
    map.put("lorvoriaTagID", registerContext(new TagContext(element, tag, text, ancestorTags)));

    return map;
  }

  /**
   * Returns the collective properties of the provided list of Elements
   *
   * @param elements List of Elements represented by a range
   * @param tag If not null, then use this HTML.Tag as the starting point,
   * otherwise use the first attribute set for the element
   */
  public static Map getRangeProperties(List elements, HTML.Tag tag) {

    // Only the first element's attributes describe the range, so the list must be non-empty.
    AttributeSet attr = tag == null ? ((Element) elements.get(0)).getAttributes() : (AttributeSet) ((Element) elements.get(0)).getAttributes().getAttribute(tag);
    List ancestorTags = new ArrayList();
    Map map = collectAttributes(attr, ancestorTags);

    String text = null;
    if ((tag == null || tag.isBlock()) && ((HTML.Tag) attr.getAttribute(StyleConstants.NameAttribute)).isBlock()) {

      // don't bother providing text for a block-level element unless
      // this is an inline tag
    }
    else
    {
      Element element;
      int start, end;

      Iterator i = elements.iterator();

      element = (Element) i.next();
      start = element.getStartOffset();
      end = element.getEndOffset();
      while (i.hasNext()) {
        element = (Element) i.next();
        start = Math.min(start, element.getStartOffset());
        end = Math.max(end, element.getEndOffset());
      }
      text = getDocumentText(element.getDocument(), start, end);
      map.put("textcontent", text);
    }

    // we want neither to be shown nor altered
    map.put("lorvoriaTagID", registerContext(new TagContext(elements, tag, text, ancestorTags)));

    return map;
  }

  /**
   * Returns the attributes for a ci:content object.
   *
   * @param element The element which contains the content object
   * @param key The content key
   * @param map The map of content values
   **/
  public static Map getContentProperties(Element element, String key, Map map) {

    // a non-null key marks the context as referring to a content object
    String value = (String) map.get(key);

    // Only the content value and the id are exposed. applyToElement builds the new id and src
    // itself.
    Map tmap = new HashMap();
    tmap.put("content", value);
    tmap.put("lorvoriaTagID", registerContext(new TagContext(element, key, map, new LinkedList())));
    return tmap;
  }

  private static String getDocumentText(Document document, int start, int end) {

    try
    {
      // Clamped because the last element can end past the document length. With length 20 and an
      // element end of 21, getText(start, 20 - start) is used.
      if (end > document.getLength()) {
        end = document.getLength();
      }
      return document.getText(start, end - start);
    }
    catch (BadLocationException e) {
      log.error("Failed to retrieve content.", e);
    }
    // Null means the range could not be read. Both callers then store no text.
    return null;
  }

  private static Object registerContext(TagContext context) {

    String id;
    synchronized (pendingContexts) {
      // Reading and incrementing under the map's lock keeps two threads from getting the same id.
      id = String.valueOf(nextId);
      nextId++;
      pendingContexts.put(id, context);
    }
    return id;
  }

  /**
   * Builds a Map of Strings to Strings and Maps representing the attributes of the
   * provided AttributeSet
   */
  private static Map collectAttributes(AttributeSet attr, List ancestorTags) {

    Map map = new HashMap();

    for (Enumeration j = attr.getAttributeNames(); j.hasMoreElements(); ) {
      Object key = j.nextElement();
      // ResolveAttribute points to the parent set. Following it would pull in inherited
      // attributes.
      if (key == StyleConstants.ResolveAttribute) {
        continue;
      }

      if (key == StyleConstants.NameAttribute) {
        // name contains the tag which has the particular AttributeSet we want
        map.put("tag", attr.getAttribute(key).toString());
        continue;
      }
      
      // Recorded so that buildAttributes later accepts only these tag names as keys. Nested calls
      // share the same list.
      if (key instanceof HTML.Tag) {
        ancestorTags.add(key);
      }
      
      if (attr.getAttribute(key) instanceof AttributeSet) {
        map.put(key.toString(), collectAttributes((AttributeSet) attr.getAttribute(key), ancestorTags));
      }
      else
      {
        map.put(key.toString(), attr.getAttribute(key).toString());
      }
    }
    return map;
  }

  // formats attribute information as key=value lines
  public static String formatProperties(Map map) {

    StringBuffer buffer = new StringBuffer();
    Object key, value;

    // Produces key=value lines with no trailing newline, the shape applyProperties parses back.
    for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {

      key = i.next();
      buffer.append(key);
      buffer.append("=");
      value = map.get(key);
      if (value instanceof Map) {

        Map subMap = (Map) value;
        StringBuffer subBuf = new StringBuffer("{");
        for (Iterator j = subMap.keySet().iterator(); j.hasNext(); ) {
          Object subKey = j.next();
          Object subValue = subMap.get(subKey);
          subBuf.append(subKey.toString());
          subBuf.append("=");
          subBuf.append(subValue.toString());
          if (j.hasNext())
            subBuf.append(",");
        }
        subBuf.append("}");
        value = subBuf.toString();
      }
      buffer.append(value);
      if (i.hasNext()) {
        buffer.append("\n");
      }
    }

    return buffer.toString();
  }

  /**
   * Creates and applies attributes to the previously supplied Map.
   */
  public static void applyProperties(Object object) {

    Map map;
    if (object instanceof Map) {
      map = (Map) object;
    }
    else
    {
      map = new HashMap();

      // A string argument is URL-decoded, then read line by line.
      StringTokenizer tokens = new StringTokenizer(URLUtils.decodeUrl((String) object), "\n");
      while (tokens.hasMoreTokens()) {

        // The key runs up to the first '='. The value is the rest of the line with that '=' and
        // surrounding spaces removed: "color = red" gives key "color" and value "red". Values
        // cannot contain newlines.
        String key = tokens.nextToken("=").trim(), value = tokens.nextToken("\n").trim().substring(1).trim();

        if (value.startsWith("{") && value.endsWith("}")) {

          // a braced value holds a nested attribute map

          boolean hierarchyDetected = false;

          Map deeperMap = new HashMap();
          StringTokenizer deepTokens = new StringTokenizer(value.substring(1, value.length() - 1), ",");
          String deepKey = null;
          while (deepTokens.hasMoreElements()) {
            String deepToken = deepTokens.nextToken();
            if (deepToken.indexOf("=") < 0) {
              if (deepKey == null) {
                // not a plain key=value entry, so keep the value as it is
                hierarchyDetected = true;
                break;
              }
              // the previous value holds a comma, as a font list does
              deeperMap.put(deepKey, deeperMap.get(deepKey) + "," + deepToken);
              continue;
            }
            deepKey = deepToken.substring(0, deepToken.indexOf("="));
            deeperMap.put(deepKey, deepToken.substring(deepToken.indexOf("=") + 1));
          }

          if (hierarchyDetected) {
            // don't assign the internal information as submap
            map.put(key, value);
          }
          else
          {

            map.put(key, deeperMap);
          }
        }
        else
        {
          map.put(key, value);
        }
      }
    }

    // A missing or unknown id throws IllegalArgumentException. The context is removed on use, so
    // each id applies at most once.
    Object key = map.get("lorvoriaTagID");
    if (key == null) {
      throw new IllegalArgumentException("The provided properties list did not contain an lorvoria tag id.");
    }
    TagContext context = (TagContext) pendingContexts.get(key);
    if (context != null) {
      pendingContexts.remove(key);
    }
    else
    {
      throw new IllegalArgumentException("The provided properties list did not contain a valid lorvoria tag id.");
    }

    applyToElement(context, map);
  }

  private static void applyToElement(TagContext context, Map map) {

    StyleSheet stylesheet;
    Element element;
    LorvoriaHTMLDocument document;

    if (context.element != null) {
      element = context.element;
    }
    else
    {
      // For a range context the list must be non-empty. Its first element supplies the document.
      element = (Element) context.elements.get(0); // make sure there is some element to provide us a document
    }

    document = (LorvoriaHTMLDocument) element.getDocument();
    stylesheet = document.getStyleSheet();

    Collection attributeRemovals = new ArrayList();

    String value;
    if (context.key != null) {

      // content objects are a special scenario since they're pseudo-tags
      // which behave more like objects

      value = (String) map.get("content");

      attributeRemovals.add(HTML.Attribute.ID);

      // For content objects the incoming map is discarded, so only the new id and src are applied.
      // The value is stored in context.values under the new id.
      map.clear();
      String id;
      String src;
      if (context.key.indexOf("Script") >= 0) {

        id = new StringBuffer().append("elJavaScriptTag").append(HtmlFilter.nextId()).toString();
        src = HtmlFilter.classifyFirstTag("Script");
      }
      else
      {
        id = new StringBuffer().append("elCustomTag").append(ac.byte_).toString();
        ac.byte_++;
        src = HtmlFilter.classifyFirstTag(value);
      }

      map.put("id", id);
      map.put("src", src);

      context.values.put(id, value);
    }
    else if (context.tag != null) {
      // With a tag, only that tag's nested set is replaced. With neither key nor tag, every
      // attribute on the element is removed before the new set goes in.
      attributeRemovals.add(context.tag);
    }
    else
    {
      for (Enumeration i = element.getAttributes().getAttributeNames(); i.hasMoreElements(); ) {
        attributeRemovals.add(i.nextElement());
      }
    }

    SimpleAttributeSet attrs = new SimpleAttributeSet();
    String text = buildAttributes(context, map, stylesheet, attrs);

    if (context.tag == null && context.key == null) {
      // Text is replaced only when both old and new text exist and differ. Otherwise only
      // attributes change and the text stays.
      if (text != null && context.text != null && !context.text.equals(text)) {
        try {
          // character-level
          document.replace(element.getStartOffset(), element.getEndOffset() - element.getStartOffset(), text, attrs);
        }
        catch (BadLocationException e) {
          log.error("Failed to set custom properties.", e);
        }
      }
      else
      {
        // no range and no text
        document.replaceElementAttributes(element, attrs, attributeRemovals);
      }
    }
    else
    {
      int start = element.getStartOffset();
      int end = element.getEndOffset();

      if (context.elements != null) {
        for (Iterator i = context.elements.iterator(); i.hasNext(); ) {

          Element rangeElement = (Element) i.next();
          // The range spans the smallest start to the largest end of all its elements.
          start = Math.min(start, rangeElement.getStartOffset());
          end = Math.max(end, rangeElement.getEndOffset());
        }
      }

      MutableAttributeSet textAttrs = attrs;
      if (text != null && context.text != null && !context.text.equals(text)) {

        // case where the text was changed
        if (context.tag != null) {
          // On a text change the element's other attributes are kept, and the new set is nested
          // under the tag key. Only this element's span is replaced; start and end are used only
          // when the text is unchanged.
          textAttrs = new SimpleAttributeSet(element.getAttributes());
          textAttrs.addAttribute(context.tag, attrs);
        }

        try {
          document.replace(element.getStartOffset(), element.getEndOffset() - element.getStartOffset(), text, textAttrs);
        }
        catch (BadLocationException e) {
          log.error("Failed to set custom properties.", e);
        }
      }
      else
      {
        // compile the base type before inserting inside the nearest tag
        if (context.tag != null) {
          textAttrs = new SimpleAttributeSet();
          textAttrs.addAttribute(context.tag, attrs);
        }
        document.removeCharacterAttributes(start, end, textAttrs, attributeRemovals);
      }
    }
  }

  /**
   * Adds attributes to the provided SimpleAttributeSet
   *
   * @return Returns a string replacement for the text if there was one, or null otherwise.
   */
  private static String buildAttributes(TagContext context, Map map, StyleSheet stylesheet, SimpleAttributeSet attrs) {

    String text = null;
    for (Iterator j = map.keySet().iterator(); j.hasNext(); ) {
      Object key = j.next();
      // The id is internal and never becomes an attribute.
      if (key.equals("lorvoriaTagID")) {
        continue;
      }
      Object specificAttributeType = null;
      Object value = map.get(key);

      if (key.equals("textcontent")) {
        text = value.toString();
        continue;
      }

      // Tag names resolve through CustomTag without creating new tags. "p-implied", "content" and
      // "comment" map to Swing's own tags, and any other name stays a String.
      if (key.toString().equals("tag")) {
        specificAttributeType = StyleConstants.NameAttribute;
        value = CustomTag.forName(value.toString(), false); // don't create
        // client-entered tags
        if (value == null) {
          if (map.get(key).equals("p-implied")) {
            value = HTML.Tag.IMPLIED;
          }
          else if (map.get(key).equals("content")) {
            value = HTML.Tag.CONTENT;
          }
          else if (map.get(key).equals("comment")) {
            value = HTML.Tag.COMMENT;
          }
          else
          {
            value = map.get(key);
          }
        }
      }

      if (specificAttributeType == null) {
        // Lookup order: HTML attribute, then a tag seen among the source's ancestors, then a CSS
        // property, else the raw key.
        specificAttributeType = HTML.getAttributeKey(key.toString());
      }
      if (specificAttributeType == null) {

        // not a valid html attribute, maybe it's a tag?
        specificAttributeType = HTML.getTag(key.toString());
        // Tag keys that were not present when the properties were collected are rejected here.
        if (!context.ancestorTags.contains(specificAttributeType)) {
          specificAttributeType = null;
        }
      }

      // this attribute may be a CSS attribute.. if so we need to make a
      // modification using the stylesheet
      if (specificAttributeType == null) {

        specificAttributeType = CSS.getAttribute(key.toString());
        if (specificAttributeType != null) {
          // CSS values go through the stylesheet so they are stored as parsed CSS values rather
          // than plain strings.
          stylesheet.addCSSAttribute(attrs, (CSS.Attribute) specificAttributeType, value.toString());
          continue;
        }
      }

      if (specificAttributeType == null) {

        // not a valid CSS attribute, or any other type we knew about
        specificAttributeType = key;
      }

      if (specificAttributeType == null || value == null) {
        continue;
      }

      // Nested maps become nested attribute sets, mirroring how collectAttributes turned nested
      // sets into maps.
      if (value instanceof Map) {

        // it's a Map, we need to use a SimpleAttributeSet as a tree-node substitute

        MutableAttributeSet deepAttrs = new SimpleAttributeSet();

        buildAttributes(context, (Map) value, stylesheet, (SimpleAttributeSet) deepAttrs);
        value = deepAttrs;
      }
      attrs.addAttribute(specificAttributeType, value);
    }
    return text;
  }
}
