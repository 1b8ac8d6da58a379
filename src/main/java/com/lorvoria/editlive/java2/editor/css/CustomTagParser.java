/*
 * Reads CSS to find custom tags and registers an editor tool for each one. parse runs CssParser
 * over the text with one long-lived handler. The handler groups selectors, collects property
 * values and merges them into a per-selector style map. That map grows across every parse,
 * including linked and imported sheets fetched over HTTP. registerTags reads what earlier parse
 * calls gathered, so it must follow them: each selector whose styles declare display becomes a
 * CustomTag with optional icons and labels and a block, inline or empty view.
 */
package com.lorvoria.editlive.java2.editor.css;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.editor.LorvoriaStyleSheet;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;
import com.lorvoria.editlive.java2.http.HttpLoader;

import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.text.html.HTML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.a.f;

public class CustomTagParser {

  private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.css.CustomTagParser");

  /**
   * One handler lives as long as this parser, so styles from every parse call reach registerTags.
   */
  private CssTagHandler tagHandler;
  private EditorCommandHandler commandHandler;

  public CustomTagParser(EditorCommandHandler editorCommands) {
    this.commandHandler = editorCommands;
    tagHandler = new CssTagHandler(editorCommands);
  }

  public void parse(String css) {
    // Relative URLs in this text resolve against the editor's document base.
    parse(css, commandHandler.getDocumentBase());
  }

  public void parse(String css, URL baseUrl) {
    try {
      // The base is set before parsing so url( values and imports resolve against this sheet's
      // location.
      tagHandler.setBaseUrl(baseUrl);
      CssParser parser = new CssParser();
      parser.parse(new StringReader(css), tagHandler, false);
    }
    catch (Exception e) {
      // Parse errors are only logged; rules the handler merged before the failure stay in
      // tagStyles.
      log.error("Failed to parse CSS to identify custom tags.", e);
    }
    log.debug("Finished parsing.");
  }

  public void registerTags() {
    tagHandler.registerTags();
    log.debug("Finished registering tags.");
  }

  public void loadLinkedStylesheet(String path) {
    // path resolves against the document base; importRule passes an already absolute URL, so
    // imports are not affected.
    String url = URLUtils.resolveUrl(commandHandler.getDocumentBase().toString(), path);

    try {
      URL resolvedUrl = new URL(url);
      HttpLoader loader = new HttpLoader(commandHandler.getStateHolder(), resolvedUrl);
      loader.start();
      String css;

      // Bytes are decoded with the editor's encoding when one is set, otherwise with the platform
      // default.
      if (commandHandler.getEncoding() != null) {
        css = new String(loader.getBytes(), commandHandler.getEncoding());
      }
      else {
        css = new String(loader.getBytes());
      }
      // Parsing with the sheet's own URL replaces the handler's base; importRule restores it
      // afterwards.
      parse(css, resolvedUrl);

    }
    catch (Exception e) {
      // A failed fetch or decode is logged at debug level only, so a missing sheet just adds no
      // tags.
      log.debug("Failed to retrieve linked stylesheet: " + url, e);
    }
  }

  /**
   * Converts a missing class into NoClassDefFoundError; callers cache the result in the static
   * fields at the end.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);

    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Receives the parser's callbacks. Selector tokens build up until a comma or the end of the rule
   * ends a group. Property values collect per rule, and applyRules merges them into tagStyles by
   * selector.
   */
  private class CssTagHandler implements CssParser.CssHandler {

    /**
     * Finished groups, each an array of the tokens of one comma-separated selector.
     */
    private List selectorGroups = new LinkedList();
    /**
     * Tokens seen since the last comma.
     */
    private List pendingSelectors = new LinkedList();
    /**
     * Property awaiting its value; null when there is none.
     */
    private String currentProperty;
    /**
     * Declarations of the rule being read, keyed by property name.
     */
    private Map properties = new HashMap();
    private URL baseUrl;
    /**
     * Selector name to a map of property to value; later rules overwrite earlier values for the
     * same property.
     */
    private Map tagStyles = new HashMap();
    /**
     * Resolved URLs of the sheets being loaded on the current import chain.
     */
    private Set importing = new HashSet();
    private EditorCommandHandler editorCommands;

    public CssTagHandler(EditorCommandHandler editorCommands) {
      this.editorCommands = editorCommands;
      baseUrl = this.editorCommands.getDocumentBase();
    }

    public void setBaseUrl(URL baseUrl) {
      this.baseUrl = baseUrl;
    }

    /**
     * If the page's sheet imports b.css, which imports c.css, which imports b.css, the innermost
     * import finds b.css in the set and returns. The finally removes the entry, so the same sheet
     * imported later from another rule loads again, and it restores the base that the nested parse
     * replaced.
     */
    public void importRule(String url) {
      URL oldBaseUrl = baseUrl;
      String resolved = URLUtils.resolveUrl(baseUrl.toString(), url);
      // A sheet already being imported further up the chain is not loaded again.
      if (!importing.add(resolved)) {
        return;
      }
      try {
        loadLinkedStylesheet(resolved);
      }
      finally {
        importing.remove(resolved);
        baseUrl = oldBaseUrl;
      }
    }

    /**
     * Splits on the first comma only. For example, "h1," adds h1 and closes the group; "h1,h2"
     * adds h1, closes the group and leaves h2 pending; a lone "," just closes the group.
     */
    public void addSelector(String token) {
      int count = token.length();
      if (token.endsWith(",")) {
        if (count > 1) {
          String selector = token.substring(0, count - 1);
          pendingSelectors.add(selector);
        }
        flushSelectorGroup();
      }
      else if (token.indexOf(",") >= 0) {
        int p = token.indexOf(",");
        String s1 = token.substring(0, p);
        String s2 = token.substring(p + 1);
        if (s1.length() != 0) {
          pendingSelectors.add(s1);
        }
        flushSelectorGroup();
        if (s2.length() != 0) {
          pendingSelectors.add(s2);
        }
      }
      else if (count > 0) {
        pendingSelectors.add(token);
      }
    }

    /**
     * A group is recorded even when no tokens are pending, which yields an empty array that
     * applyRules skips.
     */
    private void flushSelectorGroup() {
      String[] selectors = new String[pendingSelectors.size()];
      selectors = (String[])pendingSelectors.toArray(selectors);
      selectorGroups.add(selectors);
      pendingSelectors.clear();
    }

    /**
     * A pending group is flushed, and any property still waiting for a value is dropped.
     */
    public void endSelectorGroup() {
      if (pendingSelectors.size() > 0) {
        flushSelectorGroup();
      }
      currentProperty = null;
    }

    public void setPendingProperty(String property) {
      currentProperty = property;
    }

    /**
     * Only the first value after setPendingProperty is stored, because currentProperty is then cleared.
     * A url( value becomes absolute when it resolves and is kept as written otherwise.
     */
    public void setPropertyValue(String value) {
      if (currentProperty != null) {
        if (value != null && value.startsWith("url(")) {
          URL url = LorvoriaStyleSheet.resolveUrl(baseUrl, value);
          if (url != null) {
            value = url.toString();
          }
        }

        properties.put(currentProperty, value);
        currentProperty = null;
      }
    }

    /**
     * Each group contributes only its last token, so a group with tokens div and p is stored under
     * p; tokens with '.', ',' or ':' are skipped. Every group in the rule receives the same
     * properties, and clearing both collections keeps them out of the next rule.
     */
    public void applyRules() {
      for (Iterator i = selectorGroups.iterator(); i.hasNext(); ) {
        String[] selectors = (String[])i.next();
        if (selectors.length > 0) {
          // Only process the last selector applied to this tag.
          String selector = selectors[selectors.length - 1];
          // Can't handle complex selectors.
          if (selector.indexOf('.') < 0 && selector.indexOf(",") < 0 && selector.indexOf(':') < 0) {
            Map styles = (Map)tagStyles.get(selector);
            if (styles == null) {
              styles = new HashMap();
              tagStyles.put(selector, styles);
            }
            styles.putAll(properties);
          }
        }
      }

      properties.clear();
      selectorGroups.clear();
    }

    /**
     * Only selectors with a display property are registered. display block gives a block view with
     * align 1, inline gives an inline view with align 0, and any other value gives an empty view
     * with align 2.
     */
    public void registerTags() {
      for (Iterator i = tagStyles.keySet().iterator(); i.hasNext(); ) {
        String tagName = (String)i.next();
        Map styles = (Map)tagStyles.get(tagName);
        if (styles.containsKey("display")) {
          boolean block = "block".equals(styles.get("display"));
          boolean inline = "inline".equals(styles.get("display"));
          HTML.Tag tag = CustomTag.forName(tagName, block);

          // Names for which forName returns something other than a CustomTag are skipped.
          if (tag instanceof CustomTag) {
            String icon = (String)styles.get("lorvoria-icon");
            String startIcon = (String)styles.get("lorvoria-start-icon");
            String endIcon = (String)styles.get("lorvoria-end-icon");
            // lorvoria-icon is the fallback for both the start and end icons; lorvoria-label works the
            // same way for labels.
            if (startIcon == null) {
              startIcon = icon;
            }
            if (endIcon == null) {
              endIcon = icon;
            }

            ImageIcon startIc = null;
            if (startIcon != null) {
              // Icons resolve against the handler's current base. A failure while building the
              // icon is logged and leaves it null.
              URL url = LorvoriaStyleSheet.resolveUrl(baseUrl, startIcon);
              try {
                startIc = new ImageIcon(url);
              }
              catch (Exception ex) {
                log.error("Failed to create start icon.", ex);
              }
            }

            ImageIcon endIc  = null;
            if (endIcon != null) {
              URL url = LorvoriaStyleSheet.resolveUrl(baseUrl, endIcon);
              try {
                endIc = new ImageIcon(url);
              }
              catch (Exception ex) {
                log.error("Failed to create end icon.", ex);
              }
            }

            String label = (String)styles.get("lorvoria-label");
            String startLabel = (String)styles.get("lorvoria-start-label");
            String endLabel = (String)styles.get("lorvoria-end-label");
            if (startLabel == null) {
              startLabel = label;
            }
            if (endLabel == null) {
              endLabel = label;
            }

            String viewName;
            int align;
            if (block) {
              align = 1;
              viewName = (labelBlockViewClass == null ? (labelBlockViewClass = loadClass("com.lorvoria.editlive.java2.editor.views.LabelBlockView")) : labelBlockViewClass).getName();
              f.a().if__2(tagName);
            }
            else if (inline) {
              align = 0;
              viewName = (labelInlineViewClass == null ? (labelInlineViewClass = loadClass("com.lorvoria.editlive.java2.editor.views.LabelInlineView")) : labelInlineViewClass).getName();
              f.a().do_(tagName);
            }
            else {
              align = 2;
              viewName = (labelEmptyViewClass == null ? (labelEmptyViewClass = loadClass("com.lorvoria.editlive.java2.editor.views.LabelEmptyView")) : labelEmptyViewClass).getName();
              f.a().a(tagName);
            }
            // The argument order is start icon, start label, end icon, end label, a null slot,
            // then the tag.
            Object[] args = new Object[] { startIc, startLabel, endIc, endLabel, null, tag };
            log.debug("Register: " + tagName);
            editorCommands.addEditorTool(tagName, align, viewName, args);
          }
        }
      }
    }
  }

  /**
   * Filled lazily through loadClass on first use and shared by every instance.
   */
  static Class labelBlockViewClass;
  static Class labelInlineViewClass;
  static Class labelEmptyViewClass;
}
