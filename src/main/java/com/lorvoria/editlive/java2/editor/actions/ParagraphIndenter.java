/*
 * Raises or lowers left indentation in steps of 20. indentSelection picks the targets. With no
 * selection it indents only the caret's paragraph. Inside a list it passes the range to
 * ListActions.adjustIndent. Otherwise it scans the siblings of the first paragraph and calls
 * indentElement on each one that overlaps the selection, going one level into tr and th children.
 * indentElement turns margin-left into a LeftIndent float on the element and commits the change
 * with changeElementAttributes. indentSelection then restores the caret and the selection.
 */
package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.listdialog.ListActions;
import com.lorvoria.editlive.java2.editor.parser.CssLength;

import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

public class ParagraphIndenter {

  private ParagraphIndenter() {}

  public static void indentSelection(EditorEvent eevt, HtmlEditorPane source) {
    int i, j, startpos, currentpos, endpos;
    LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) source.getDocument();

    currentpos = source.getCaretPosition();
    startpos = source.getSelectionStart();
    endpos = source.getSelectionEnd();
    int selectionend = endpos;
    Element firstcomp = doc.getParagraphElement(startpos);
    // Its children are the candidates tested against the selection.
    Element parentcomp = firstcomp.getParentElement();

    if (startpos != endpos) {
      // Inside a table cell, work on the enclosing table
      if (parentcomp.getName().equalsIgnoreCase("td")) {
        // Goes from td to tr to table, so the loop walks rows, and each row's cells are handled by
        // the inner loop.
        parentcomp = parentcomp.getParentElement().getParentElement();
      }

      // List Indenting
      if (ListActions.getListType(source, doc) != -1) {
        Element lastcomp = doc.getParagraphElement(endpos);
        // Event type 72 passes true, meaning increase; any other type decreases.
        ListActions.adjustIndent(doc, source, parentcomp, lastcomp, (eevt.getType() == 72), currentpos);
      }
      else {
        // indent all paragraphs in the selection
        for (i = 0; i < parentcomp.getElementCount(); i++) { //interate through all body element
          Element comp = parentcomp.getElement(i); //get element i
          
          if (!comp.getName().equalsIgnoreCase("tr") && !comp.getName().equalsIgnoreCase("th")) {
            // Handle non-table paragraphs
            if (((startpos < comp.getEndOffset() && endpos > comp.getEndOffset()) ||
                    (startpos >= comp.getStartOffset() && startpos < comp.getEndOffset()) ||
                    (endpos > comp.getStartOffset() && endpos < comp.getEndOffset())) ) {
              // Overlap test. With paragraphs [0,10), [10,20) and [20,30) and selection 5 to 15:
              // the first spans past its end, the second ends inside it, and the third fails all
              // three tests, so the loop stops at 497.
              indentElement(source, comp, (eevt.getType() == 72), currentpos);
            }
            else if (comp.getStartOffset() > endpos) {
              // Children are in document order, so once one starts past the selection end, no
              // later one can overlap.
              break;
            }
          }
          else {
            //handle table paragraphs
            for (j = 0; j < comp.getElementCount(); j++) {
              Element comp2 = comp.getElement(j);
              // A cell qualifies if it starts inside the selection, ends inside it, or contains
              // the selection start.
              if (((comp2.getStartOffset() > startpos && comp2.getStartOffset() < endpos) ||
                      (comp2.getEndOffset() > startpos && comp2.getEndOffset() < endpos) ||
                      (comp2.getStartOffset() <= startpos && comp2.getEndOffset() > startpos)) ) {
                indentElement(source, comp2, (eevt.getType() == 72), currentpos);
              }
              else if (comp.getStartOffset() > endpos) {
                break;
              }
            }
          }
        }
      }
    }
    else {
        //indent current paragraph
        indentElement(source, firstcomp, (eevt.getType() == 72), currentpos);
    }

    // indentElement moves the caret. Setting the position first collapses the selection, and the
    // next two calls rebuild the original range.
    source.setCaretPosition(currentpos);
    source.setSelectionStart(startpos);
    source.setSelectionEnd(selectionend);
    source.requestFocus();
  }  // end indentSelection()


  /**
   * Changes the indentation of the element based on indent parameter (true = increase, false = decrease).
   */
  public static void indentElement(HtmlEditorPane source, Element elem, boolean indent, int currentpos) {
    LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) source.getDocument();
    int indentStep = 20;

    if (!indent) {
      // Outdent uses -20.
      indentStep = indentStep * -1;
    }

    Element parent = elem.getParentElement();
    String name = elem.getName();
    // List indent with paragraph may return name of p-implied instead of p
    if (name.equalsIgnoreCase("p-implied") && parent.getName().equalsIgnoreCase("li")) {
      ListActions.adjustIndent(doc, source, elem, elem, indent, currentpos);
    }
    else {
      source.moveCaretToBody();
      if (elem.getName().equalsIgnoreCase("p-implied")) {
        // Climbs from an implied paragraph to its real block, so the indent lands on a named
        // element.
        elem = elem.getParentElement();
      }
      // body is never indented.
      if (elem.getName().equalsIgnoreCase("body")) {
        return;
      }
      source.setCaretPosition(elem.getStartOffset());

      //find 'margin-left' and adjust value
      boolean isAttrSet = false;
      String newMarginString = "0";
      MutableAttributeSet elemAttrs = (MutableAttributeSet)elem.getAttributes();
      // Snapshot taken before any edit, then passed to changeElementAttributes together with the
      // changed element.
      AttributeSet copy = elemAttrs.copyAttributes();
      
      for (Enumeration e = elemAttrs.getAttributeNames(); e.hasMoreElements();) {
        Object elemName = e.nextElement();
        // Matched by the key's string form, so any key that prints as margin-left is rewritten.
        if(elemName.toString().equalsIgnoreCase("margin-left")) {
          String orgMarginString = String.valueOf(elemAttrs.getAttribute(elemName)).trim();
          if(orgMarginString.endsWith("px")) {
            orgMarginString = orgMarginString.substring(0, orgMarginString.length() - 2);
          }
          // Example: "35px" gives 35 + 20 = 55.0. Outdenting "10px" gives max(0, -10) = 0.0, so
          // the margin never goes negative. Other units count as CssLength reads them ("12pt" as
          // 12); a percentage or an unreadable margin counts as 0.
          CssLength orgMargin = CssLength.parse(orgMarginString);
          newMarginString = String.valueOf(Math.max(0.0F, (orgMargin == null ? 0 : orgMargin.getValue()) + indentStep));
          isAttrSet = true;
          // The element's attributes are changed in place, so the change is wrapped in the
          // document's write lock.
          doc.lockWrite();
          elemAttrs.removeAttribute(elemName);
          // The margin-left key is replaced by a LeftIndent float holding the new value.
          elemAttrs.addAttribute(StyleConstants.ParagraphConstants.LeftIndent, new Float(newMarginString));
          doc.unlockWrite();
        }
      }

      // With no margin-left, indent sets LeftIndent to 20.0, and outdent leaves the element
      // unchanged.
      if(!isAttrSet && indent) {
        doc.lockWrite();
        elemAttrs.addAttribute(StyleConstants.ParagraphConstants.LeftIndent, new Float(indentStep));
        doc.unlockWrite();
      }
      doc.changeElementAttributes(elem, copy, true);
    }
  } // end indentElement
}
