package com.lorvoria.editlive.java2.editor.hyperlink;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Determines if the current selection is a link or an anchor.
 */
public class LinkSelection {

   /**
    * Get all contiguous elements selected which contain the same link
    * @param source the JTextPane containing the current selection
    * @return a List of Elements with the same link or an empty List if they
    * were different or the selection wasn't a link.
    */
   public static List getSelectedLinkElements(JTextPane source) {

      List result = new LinkedList();

      // Get the document and the currently selected item
      HTMLDocument hd = (HTMLDocument) source.getDocument();
      // The selection end is exclusive but the loop below is inclusive, hence the -1. With no
      // selection, max keeps the caret character as the one checked: a caret at 10 gives 10-1=9,
      // and max turns that back into 10.
      int selectionStartPosition = source.getSelectionStart();

      // account for a selection end of zero-length that's not at beginning of document
      int selectionEndPosition = Math.max(source.getSelectionEnd() - 1, selectionStartPosition);

      AttributeSet sourceAnchorAttributeSet = null;
      // Steps one character run at a time. Every run must carry an A set equal to the first one,
      // or the list is emptied, so the result is all runs or none.
      for (int i = selectionStartPosition; i <= selectionEndPosition; ) {

         // Get the selected elements current attributes
         Element element = hd.getCharacterElement(i);

         // Get the link attributes
         AttributeSet attributes = element.getAttributes();
         // Link attributes sit on character elements as a nested AttributeSet stored under the
         // HTML.Tag.A key.
         AttributeSet anchorAttributes = (AttributeSet) attributes.getAttribute(HTML.Tag.A);

         if (anchorAttributes == null) {

            // We have hit no anchor, don't store previous results
            result.clear();
            break;
         }
         else if (sourceAnchorAttributeSet == null) {

            // First anchor, store the anchor then keep going
            sourceAnchorAttributeSet = anchorAttributes;
         }
         else if (!sourceAnchorAttributeSet.isEqual(anchorAttributes)) {

            // A different anchor, don't store previous results
            result.clear();
            break;
         }

         result.add(element);
         // The run containing i ends after i, so each pass moves forward and the loop ends.
         i = element.getEndOffset();
      }

      return result;
   }

   /**
    * An anchor with an HREF counts as a link even if it also has a NAME. Only NAME without HREF is
    * a named anchor. A null set throws.
    */
   public static boolean isNamedAnchor(AttributeSet attributeSet) {

      if (attributeSet.getAttribute(HTML.Attribute.HREF) != null) {

         return false;
      }
      else if (attributeSet.getAttribute(HTML.Attribute.NAME) != null) {

         return true;
      }
      return false;
   }
}
