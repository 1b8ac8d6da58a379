/*
 * Replaces a node with a newly created element and moves every child of the old node into it, so
 * the old node itself leaves the tree. The node comes from a fixed node or from the id in the
 * first parameter. When no element name is configured, a dialog asks for one, and an accepted
 * non-empty answer stays in the field for later calls.
 */
package com.lorvoria.editlive.java2.editor.xml.handlers;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlAction;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.java2.editor.xml.ui.ElementDialog;

import java.util.List;

import javax.swing.JComponent;

import org.w3c.dom.Node;

/**
 *
 * Defines an XualAction handler that replaces the indicated node with a new element.
 * The children of the indicated node are moved into the new element.
 *
 */
public class WrapNode implements XmlAction {

	
	/**
	 * Qualified name of the replacing element; when null or empty, it is filled from the dialog
	 * and kept.
	 */
	private String elementName = null;

	
	/**
	 * Fixed node to replace, used instead of the id lookup.
	 */
	private Node node = null;

	public WrapNode(Object o) {
		if(o instanceof String)
			this.elementName = (String)o;
		else if(o instanceof Node)
			this.node = (Node)o;
	}

	public void perform() {
	}

	public boolean isAvailable() {
		return true;
	}

	public boolean isEnabledFor(JComponent comp, EditorCommandHandler ech, List params) {
		// Reads the first parameter without a size check, so the list must hold at least one
		// entry.
		String id = (String)params.get(0);

		XmlFilter filter = ech.getXmlDocument();
		Node node = this.node != null ? this.node : filter.getNode(id);

		if(elementName == null || elementName.equals("")) {
			ElementDialog dlg = new ElementDialog(comp, 2, node, ech);
			dlg.show();
			// Only an accepted, non-empty answer is kept, so a cancelled or blank dialog leaves
			// the name unset and the method returns false.
			if(dlg.isAccepted() && dlg.getEnteredText() != null && !dlg.getEnteredText().equals(""))
				elementName = dlg.getEnteredText();
		}

		if(elementName != null && !elementName.equals("")) {

			String prefix = null, ln = null;

			// Same split as the other handlers: at the second ':' if present, otherwise at the
			// first; "x:y" gives prefix "x" and local name "y".
			if(elementName.indexOf(":") >= 0) {
				int c = elementName.indexOf(":");
				
				if(elementName.indexOf(":", c+1) >= 0)
					c = elementName.indexOf(":", c+1);
				prefix = elementName.substring(0, c);
				ln = elementName.substring(c+1, elementName.length());

				if(prefix.equals("\"\""))
					prefix = null;
			} else {
				ln = elementName;
			}

			if(node != null) {
				// The old node is passed as the context for creating the element.
				Node wrapper = filter.createElement(prefix, ln, node);

				// Move each child from old node to wrapper.
				Node child = node.getFirstChild(), next = null;
				while(child != null) {
					// The next sibling is saved before the move, because once a child is removed
					// its sibling link no longer leads through the old node's children.
					next = child.getNextSibling();
					node.removeChild(child);
					wrapper.appendChild(child);
					child = next;
				}

				// replace the old node with the actual wrapper.
				node.getParentNode().replaceChild(wrapper, node);

				return true;
			}
		}
		return false;
	}
}
