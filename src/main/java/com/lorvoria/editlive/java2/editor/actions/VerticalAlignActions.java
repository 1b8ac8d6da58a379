/*
 * Provides static actions and queries for subscript and superscript formatting in an
 * HtmlEditorPane. Each toggle method first asks hasSubscriptStyle or hasSuperscriptStyle whether a
 * stylesheet rule already imposes that vertical alignment, either on the caret's paragraph
 * ancestors or on its span, and does nothing if so. Otherwise, when nothing is selected, it may
 * select the word under the caret. If text is then selected, it rewrites the selection's character
 * attributes through the document; if not, it switches the pane's input attributes. isSubscript
 * and isSuperscript read only the input attributes, and their answer decides which way a toggle
 * goes.
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

/**
 * Holds no state; every member is static and works only on the pane passed in, so calls for
 * different panes do not interact.
 */
public class VerticalAlignActions {

  /**
   * Toggles the 'subscript' attribute for either the editor's selected text
   * or input attributes.
   *
   * @param pane the HtmlEditorPane containing the selection to operate on
   */
  public static void toggleSubscript(HtmlEditorPane pane) {
    LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) pane.getDocument();
    // When a subscript stylesheet rule is already found, the whole toggle is skipped, leaving both
    // the text and the input attributes unchanged.
    if (!hasSubscriptStyle(pane)) {
      boolean whiteSpace = false;
      // Captured before any word selection so the caret can be put back in the no-selection
      // branch.
      final int start = pane.getCaretPosition();
      if (pane.getSelectionStart() == pane.getSelectionEnd()) {
        try {
          char c = pane.getDocument().getText(start, 1).
                  charAt(0);
          // Character 160 is the no-break space, treated like whitespace. Example: with the caret
          // before a space, whiteSpace is true, no word is selected, and the input-attribute
          // branch runs. If getText fails, the exception is printed and whiteSpace stays false, so
          // word selection is still tried.
          whiteSpace = Character.isWhitespace(c) || (c == 160);
        } catch (BadLocationException exc) {
          exc.printStackTrace();
        }
        if (!whiteSpace) {
          // selects the word under the caret
          new LorvoriaEditorKit.SelectWordAction()
                  .actionPerformed(new ActionEvent(pane, 1, "selectWordAction"));
        }
      }
      // Null here means nothing is selected even after the word attempt, so only the attributes
      // for the next typed text change.
      if (pane.getSelectedText() == null) {
        if (!isSubscript(pane)) {
          // Turning subscript on drops SUP from the input attributes before adding the subscript
          // flag and the SUB key, so typed text is not marked both ways.
          SimpleAttributeSet attrs = new SimpleAttributeSet();
          StyleConstants.setSubscript(attrs, true);
          attrs.addAttribute(HTML.Tag.SUB, new SimpleAttributeSet());
          MutableAttributeSet inputAttributes = pane.getInputAttributes();
          inputAttributes.removeAttribute(HTML.Tag.SUP);
          inputAttributes.addAttributes(attrs);
        } else {
          // Turning subscript off clears the CSS vertical-align value and both tag keys, so every
          // form of the marking is removed.
          MutableAttributeSet inputAttributes = pane.getInputAttributes();
          inputAttributes.removeAttribute(CSS.Attribute.VERTICAL_ALIGN);
          inputAttributes.removeAttribute(HTML.Tag.SUB);
          inputAttributes.removeAttribute(HTML.Tag.SUP);
        }
        pane.setCaretPosition(start);
        pane.requestFocus();
      } else {
        // Superscript markings are stripped from the selected range first, passing an empty set
        // with the keys to clear, so the range does not end up with both.
        Vector attrRemoves = new Vector();
        attrRemoves.add(CSS.Attribute.VERTICAL_ALIGN);
        attrRemoves.add(HTML.Tag.SUP);
        doc.removeCharacterAttributes(pane.getSelectionStart(), pane.getSelectionEnd(), new SimpleAttributeSet(), attrRemoves);
        // The new state is the opposite of what isSubscript reports for the input attributes. For
        // example, input attributes holding vertical-align "sub" give isSub false, which turns the
        // selection's subscript off.
        boolean isSub = !VerticalAlignActions.isSubscript(pane);
        SimpleAttributeSet subAttrs = new SimpleAttributeSet();
        StyleConstants.setSubscript(subAttrs, isSub);
        // After these steps the SUB key is present in subAttrs only when isSub is true.
        subAttrs.removeAttribute(new String("sub"));
        subAttrs.removeAttribute(HTML.Tag.SUB);
        if (!isSub) {
          subAttrs.removeAttribute(HTML.Tag.SUB);
        } else {
          subAttrs.addAttribute(HTML.Tag.SUB, new SimpleAttributeSet());
        }
        Vector style = new Vector();
        style.add(HTML.Tag.SUB);
        style.add(CSS.Attribute.VERTICAL_ALIGN);
        style.add(HTML.Tag.SUB);
        // The selection is read again, and an empty range is skipped.
        int selectionStart2 = pane.getSelectionStart();
        int selectionEnd2 = pane.getSelectionEnd();
        if (selectionStart2 != selectionEnd2) {
          doc.removeCharacterAttributes(selectionStart2, selectionEnd2, subAttrs, style);
        }
        ((LorvoriaEditorKit) pane.getEditorKit()).refreshCaretState(pane);
      }
      pane.requestFocus();
    }
  }

  /**
   * Toggles the 'superscript' attribute for either the editor's selected
   * text or input attributes.
   *
   * @param pane the HtmlEditorPane containing the selection to operate on
   */
  public static void toggleSuperscript(HtmlEditorPane pane) {
    // Mirrors toggleSubscript with SUP and SUB swapped, including the early exit when
    // hasSuperscriptStyle reports a stylesheet superscript.
    if (!hasSuperscriptStyle(pane)) {
      LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) pane.getDocument();
      boolean whiteSpace = false;
      final int start = pane.getCaretPosition();

      if (pane.getSelectionStart() == pane.getSelectionEnd()) {
        try {
          char c = pane.getDocument().getText(start, 1).
                  charAt(0);
          whiteSpace = Character.isWhitespace(c) || (c == 160);
        } catch (BadLocationException exc) {
          exc.printStackTrace();
        }
        if (!whiteSpace) {
          // selects the word under the caret
          new LorvoriaEditorKit.SelectWordAction()
                  .actionPerformed(new ActionEvent(pane, 1, "selectWordAction"));
        }
      }
      if (pane.getSelectedText() == null) {
        if (!isSuperscript(pane)) {
          SimpleAttributeSet attrs = new SimpleAttributeSet();
          StyleConstants.setSuperscript(attrs, true);
          attrs.addAttribute(HTML.Tag.SUP, new SimpleAttributeSet());
          MutableAttributeSet inputAttributes = pane.getInputAttributes();
          inputAttributes.removeAttribute(HTML.Tag.SUB);
          inputAttributes.addAttributes(attrs);
        } else {
          MutableAttributeSet inputAttributes = pane.getInputAttributes();
          inputAttributes.removeAttribute(CSS.Attribute.VERTICAL_ALIGN);
          inputAttributes.removeAttribute(HTML.Tag.SUP);
          inputAttributes.removeAttribute(HTML.Tag.SUB);
        }
        // Unlike the subscript path, focus is requested only once, after this if/else.
        pane.setCaretPosition(start);
      } else {
        Vector attrRemoves = new Vector();
        attrRemoves.add(CSS.Attribute.VERTICAL_ALIGN);
        attrRemoves.add(HTML.Tag.SUB);
        doc.removeCharacterAttributes(pane.getSelectionStart(), pane.getSelectionEnd(), new SimpleAttributeSet(), attrRemoves);
        // Here the name isSub holds the new superscript state, the inverse of what isSuperscript
        // reports.
        boolean isSub = !VerticalAlignActions.isSuperscript(pane);
        SimpleAttributeSet subAttrs = new SimpleAttributeSet();
        StyleConstants.setSuperscript(subAttrs, isSub);
        subAttrs.removeAttribute("sup");
        subAttrs.removeAttribute(HTML.Tag.SUP);
        if (!isSub) {
          subAttrs.removeAttribute(HTML.Tag.SUP);
        } else {
          subAttrs.addAttribute(HTML.Tag.SUP, new SimpleAttributeSet());
        }
        Vector style = new Vector();
        style.add(HTML.Tag.SUP);
        style.add(CSS.Attribute.VERTICAL_ALIGN);
        style.add(HTML.Tag.SUP);
        int selectionStart2 = pane.getSelectionStart();
        int selectionEnd2 = pane.getSelectionEnd();
        if (selectionStart2 != selectionEnd2) {
          doc.removeCharacterAttributes(selectionStart2, selectionEnd2, subAttrs, style);
        }
        ((LorvoriaEditorKit) pane.getEditorKit()).refreshCaretState(pane);

      }
      pane.requestFocus();
    }
  }

  /**
   * Determines if the current inputattributes are in the 'superscript' state.
   *
   * @param pane the host HtmlEditorPane
   * @return true if the inputattributes contain superscript, otherwise false
   */
  public static boolean isSuperscript(HtmlEditorPane pane) {
    // First check the character input attributes
    AttributeSet attr = pane.getInputAttributes();

    // If attribute is true then return true immediately
    if (attr.getAttribute(HTML.Tag.SUP) != null) {
      return true;
    } else {
      // This is checked only when no SUP key is present. The comparison is case-sensitive: "sup"
      // or "super" match, while "SUP" or "baseline" give false.
      Object vAlignAttr = attr.getAttribute(CSS.Attribute.VERTICAL_ALIGN);

      // If valign attr is true then return true immediately
      if (vAlignAttr != null) {
        if ((vAlignAttr.toString().equals("sup"))
                || (vAlignAttr.toString().equals("super"))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Determines if the current inputattributes are in the 'subscript' state.
   *
   * @param pane the host HtmlEditorPane
   * @return true if the inputattributes contain subscript, otherwise false
   */
  public static boolean isSubscript(HtmlEditorPane pane) {
    AttributeSet attr = pane.getInputAttributes();

    // If attribute is true then return true immediately
    if (attr.getAttribute(HTML.Tag.SUB) != null) {
      return true;
    } else {
      // Accepts "sub" or "subscript" exactly as written; any other value, or none, falls through
      // to false.
      Object vAlignAttr = attr.getAttribute(CSS.Attribute.VERTICAL_ALIGN);

      // If valign attr is true then return true immediately
      if (vAlignAttr != null) {
        if ((vAlignAttr.toString().equals("sub"))
                || (vAlignAttr.toString().equals("subscript"))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks the paragraph immediately surrounding the caret and all
   * the way up the tree to the root element for an attribute set denoting the
   * 'superscript' state.
   *
   * @param pane the host HtmlEditorPane
   */
  public static boolean hasSuperscriptStyle(HtmlEditorPane pane) {
    LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) pane.getDocument();

    // The walk starts at the paragraph element holding the caret and climbs through parents until
    // getParentElement returns null above the root.
    Element elem = doc.getParagraphElement(pane.getCaretPosition());

    while (elem != null) {
      // Implied paragraphs are passed over without a rule lookup, so the enclosing element's rule
      // is the one checked.
      if (elem.getName().equalsIgnoreCase("p-implied")) { // skip over p-implied to p
        elem = elem.getParentElement();
        continue;
      }
      // Each element's stylesheet rule is looked up from its name via CustomTag.forName together
      // with the element itself.
      Style subRule = doc.getStyleSheet().getRule(CustomTag.forName(elem.getName(), false), elem);
      Enumeration subRuleAttributeNames = subRule.getAttributeNames();
      while (subRuleAttributeNames.hasMoreElements()) {
        Object subRuleAttrName = subRuleAttributeNames.nextElement();
        // Attribute names are compared as strings, ignoring case, so any key whose toString is
        // vertical-align matches whatever its type. The values sup and super both count.
        if (subRuleAttrName.toString().equalsIgnoreCase("vertical-align")) {
          if (subRule.getAttribute(subRuleAttrName).toString().equalsIgnoreCase("sup")) {
            return true;
          } else if (subRule.getAttribute(subRuleAttrName).toString().equalsIgnoreCase("super")) {
            return true;
          }
        } else if (subRuleAttrName.toString().equalsIgnoreCase("resolver")) {
          // A resolver attribute is treated as a Style and searched one level deep for the same
          // vertical-align values; its own resolver is not followed.
          Style resolverRule = (Style) subRule.getAttribute(subRuleAttrName);
          Enumeration resolverRuleAttributeNames = resolverRule.getAttributeNames();
          while (resolverRuleAttributeNames.hasMoreElements()) {
            Object subFromResolverRuleAttrName = resolverRuleAttributeNames.nextElement();
            if (subFromResolverRuleAttrName.toString().equalsIgnoreCase("vertical-align")) {
              if (resolverRule.getAttribute(subFromResolverRuleAttrName).toString().equalsIgnoreCase("sup")) {
                return true;
              } else if (resolverRule.getAttribute(subFromResolverRuleAttrName).toString().equalsIgnoreCase("super")) {
                return true;
              }
            }
          }
        }
      }
      elem = elem.getParentElement();
    }

    // After the element walk finds nothing, a span in the input attributes leads to the span rule
    // at the caret's character element. Here only sup, not super, returns true.
    MutableAttributeSet as = new SimpleAttributeSet(pane.getInputAttributes());
    if (as.getAttribute(HTML.Tag.SPAN) != null) {
      SimpleAttributeSet sas = (SimpleAttributeSet) as.getAttribute(HTML.Tag.SPAN);
      Style subRule = doc.getStyleSheet().getRule(HTML.Tag.SPAN, doc.getCharacterElement(pane.getCaretPosition()));
      if (subRule.getAttribute(CSS.Attribute.VERTICAL_ALIGN) != null) {
        if (subRule.getAttribute(CSS.Attribute.VERTICAL_ALIGN).toString().equalsIgnoreCase("sup")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks the paragraph immediately surrounding the caret and all
   * the way up the tree to the root element for an attribute set denoting the
   * 'subscript' state.
   *
   * @param pane the host HtmlEditorPane
   */
  public static boolean hasSubscriptStyle(HtmlEditorPane pane) {
    LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) pane.getDocument();

    // Uses the same upward walk as hasSuperscriptStyle, but queries each rule directly with
    // CSS.Attribute.VERTICAL_ALIGN instead of scanning attribute names.
    Element elem = doc.getParagraphElement(pane.getCaretPosition());
    while (elem != null) {
      if (elem.getName().equalsIgnoreCase("p-implied")) { // skip over p-implied to p
        elem = elem.getParentElement();
        continue;
      }

      Style subRule = doc.getStyleSheet().getRule(CustomTag.forName(elem.getName(), false), elem);

      Object vAlignAttr = subRule.getAttribute(CSS.Attribute.VERTICAL_ALIGN);
      if (vAlignAttr != null) {
        // The comparison is case-sensitive here: sub or subscript match, while Sub does not.
        if ((vAlignAttr.toString().equals("sub"))
                || (vAlignAttr.toString().equals("subscript"))) {
          return true;
        }
      }
      // A rule carrying a SUB key also counts, even without a vertical-align value.
      if (subRule.getAttribute(HTML.Tag.SUB) != null) {
        return true;
      }
      elem = elem.getParentElement();
    }

    // The fallback matches hasSuperscriptStyle's: only a span rule whose vertical-align is sub,
    // compared ignoring case, returns true.
    AttributeSet as = pane.getInputAttributes();
    if (as.getAttribute(HTML.Tag.SPAN) != null) {
      SimpleAttributeSet sas = (SimpleAttributeSet) as.getAttribute(HTML.Tag.SPAN);
      Style subRule = doc.getStyleSheet().getRule(HTML.Tag.SPAN, doc.getCharacterElement(pane.getCaretPosition()));
      if (subRule.getAttribute(CSS.Attribute.VERTICAL_ALIGN) != null) {
        if (subRule.getAttribute(CSS.Attribute.VERTICAL_ALIGN).toString().equalsIgnoreCase("sub")) {
          return true;
        }
      }
    }
    return false;
  }
}
