package com.lorvoria.editlive.java2.editor.actions;

import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;
import com.lorvoria.editlive.java2.editor.table.TableSelectionCaret;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

/**
 * Template for toggling one character style. Subclasses say what counts as on, how to add or
 * remove it, and which keys are touched.
 */
public abstract class InlineStyleAction {

  /**
   * Set by applyTo; getEditorDocument must not be called before it.
   */
  private HtmlEditorPane editorPane;

  protected LorvoriaHTMLDocument getEditorDocument() {
    return (LorvoriaHTMLDocument)editorPane.getDocument();
  }

  protected void applyTo(HtmlEditorPane editorPane, LorvoriaEditorKit kit) {
    this.editorPane = editorPane;
    // The pane's caret must be a TableSelectionCaret, or this cast fails.
    TableSelectionCaret caret = (TableSelectionCaret)editorPane.getCaret();
    //  In cell selection mode the style change is applied to each
    //  of the selected cells individually.
    if (caret.isCellMode()) {
      SimpleAttributeSet attrs = new SimpleAttributeSet();
      List attributeKeys = getAttributeKeys();
      // At least one cell must be selected. The first cell decides, for all selected cells,
      // whether the style is removed or applied.
      Element firstTD = (Element)caret.getSelectedCells().iterator().next();
      //  If the first selected cell matches the specified attributes,
      //  we will have to remove those attributes from all selected cells.
      if (matchesAttributes(getEditorDocument().getCharacterElement(firstTD.getStartOffset()).getAttributes())) {
        removeAttributes(attrs);
      } else { //  add the attributes to the set
        applyAttributes(attrs);
      }
      for (Iterator tdIterator = caret.getSelectedCells().iterator() ; tdIterator.hasNext();) {
        Element td = (Element)tdIterator.next();
        // The same set and key list go to every selected cell.
        getEditorDocument().removeCharacterAttributes(td.getStartOffset(), td.getEndOffset(), attrs, attributeKeys);
      }
    } else {
      // When a stylesheet rule already supplies the style, nothing is changed outside cell mode.
      if (!isStyledByRule(editorPane)) {
        int currentpos = editorPane.getCaretPosition();
        boolean selectWord = editorPane.getSelectionStart() == editorPane.getSelectionEnd();
        //  If no text is selected, then select the word at the cursor
        //  position before processing the style change.
        if (selectWord) {
            // Selects the word under the caret so a toggle with no selection affects that whole
            // word.
            new LorvoriaEditorKit.SelectWordAction().actionPerformed(new ActionEvent(editorPane, 1, "selectWordAction"));
        }
        // Still no selection (for example, no word at the caret): only the input attributes
        // change, so text typed next picks up the toggle.
        if (editorPane.getSelectedText() == null) {
          //  No selection, toggle input attrs
          if (!isActiveAtInput(editorPane)) {
            //  Currently off, switch on
            applyAttributes(editorPane.getInputAttributes());
          } else {
            //  Currently on, switch off
            removeAttributes(editorPane.getInputAttributes());
          }
          // Restores the caret, which the word selection may have moved.
          editorPane.setCaretPosition(currentpos);
          editorPane.requestFocus();
        } else {
          //  Have selection, toggle selected text style
          boolean switchOn = !isActiveAtInput(editorPane);
          SimpleAttributeSet attrs = new SimpleAttributeSet();
          if (switchOn) {
            applyAttributes(attrs);
          } else {
            removeAttributes(attrs);
          }
          List attributeKeys = getAttributeKeys();
          int startpos = editorPane.getSelectionStart();
          int endpos = editorPane.getSelectionEnd();
          if (startpos != endpos) {
            getEditorDocument().removeCharacterAttributes(startpos, endpos, attrs, attributeKeys);
          }
          // The word selected here is not left selected, or the next key would replace it.
          if (selectWord) {
            editorPane.setCaretPosition(currentpos);
          }
          kit.refreshCaretState(editorPane);
          editorPane.requestFocus();
        }
      }
    }
  }

  //  Determines if the style is active through a defined cascading style rule in the stylesheet.
  protected boolean isStyledByRule(HtmlEditorPane editorPane) {
    LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument)editorPane.getDocument();
    Element paragraph = doc.getParagraphElement(editorPane.getCaretPosition());
    // Walks from the caret's paragraph up to the root. Implied paragraphs are skipped because they
    // carry no rule of their own.
    while (paragraph != null) {
      if (paragraph.getName().equalsIgnoreCase("p-implied")) {
        paragraph = paragraph.getParentElement();
        continue;
      }
      AttributeSet rule = (AttributeSet)doc.getStyleSheet().getRule(CustomTag.forName(paragraph.getName(),false), paragraph);
      if (matchesAttributes(rule)) {
        return true;
      } else {
          paragraph = paragraph.getParentElement();
      }
    }
    // The span rule at the caret's character element is checked only when the input attributes
    // carry a span.
    AttributeSet inputAttributes = editorPane.getInputAttributes();
    if (inputAttributes.getAttribute(HTML.Tag.SPAN) != null) {
      SimpleAttributeSet spanAttrs = (SimpleAttributeSet)inputAttributes.getAttribute(HTML.Tag.SPAN);
      if (matchesAttributes((AttributeSet)doc.getStyleSheet().getRule(HTML.Tag.SPAN, doc.getCharacterElement(editorPane.getCaretPosition())))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads only the attributes that typed text would receive, not the stylesheet.
   */
  protected boolean isActiveAtInput(HtmlEditorPane editorPane) {
    return matchesAttributes(editorPane.getInputAttributes());
  }

  protected abstract boolean matchesAttributes(AttributeSet attrs);

  //  Adds the attributes that activate the style change to the supplied set.
  protected abstract void applyAttributes(MutableAttributeSet attrs);

  //  Takes the attributes that deactivate the style change out of the supplied set.
  protected abstract void removeAttributes(MutableAttributeSet attrs);

  //  Subclasses provide attribute keys, the keys can be CSS attribute names, HTML element
  //  names, or whatever, it really doesn't matter.
  protected abstract List getAttributeKeys();
}
