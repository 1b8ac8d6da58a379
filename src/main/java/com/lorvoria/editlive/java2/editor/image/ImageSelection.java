package com.lorvoria.editlive.java2.editor.image;

import com.lorvoria.editlive.java2.editor.HtmlEditorPane;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTML;

/**
 * Finds the image the user has selected in the editor.
 */
public class ImageSelection {

	/**
	 * Returns the first IMG element in the selection. With no selection, the image just after the
	 * caret is taken, then the one just before it. Returns null when there is none.
	 */
	public static Element getSelectedImage(HtmlEditorPane pane) {
		StyledDocument doc = (StyledDocument)pane.getDocument();
		int start = pane.getSelectionStart();
		int end = pane.getSelectionEnd();

		if (start == end) {
			Element image = imageAt(doc, start);
			if (image == null && start > 0) {
				image = imageAt(doc, start - 1);
			}
			return image;
		}

		for (int i = start; i < end; i++) {
			Element image = imageAt(doc, i);
			if (image != null) {
				return image;
			}
		}
		return null;
	}

	private static Element imageAt(StyledDocument doc, int offset) {
		if (offset >= doc.getLength()) {
			return null;
		}
		Element element = doc.getCharacterElement(offset);
		if (element.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG) {
			return element;
		}
		return null;
	}

}
