/*
 * Adds a new element as a child of a parent node, found either from a fixed node or from the id in
 * the first parameter. The new element goes at the position the parent's element declaration
 * allows, and defaults are filled in afterwards. All the work and its result happen in
 * isEnabledFor, and perform does nothing.
 */
package com.lorvoria.editlive.java2.editor.xml.handlers;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlAction;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.java2.editor.xml.validation.ElementNfa;

import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * Defines an XualAction handler that inserts an element as a child of the current node.
 *
 */
public class InsertInto implements XmlAction {

	/**
	 * Logger used for the chosen insertion point and for lookup failures.
	 */
	private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.actions.InsertInto");

	private String elementName = null;

	private Node parent = null;

	/**
	 * A String sets the element name and a Node sets the fixed parent; with no name set,
	 * isEnabledFor inserts nothing.
	 */
	public InsertInto(Object o) {
		if(o instanceof String)
			this.elementName = (String)o;
		else if(o instanceof Node)
			this.parent = (Node)o;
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
		// This local variable hides the field: it holds the fixed parent when one is set,
		// otherwise the node looked up by id.
		Node parent = this.parent != null ? this.parent : filter.getNode(id);
		if(parent != null) {
			if(elementName != null && !elementName.equals("")) {

				String prefix = null, ln = null;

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

				Element newElem = filter.createElement(prefix, ln, parent);

				// Finds the child to insert before from the parent's content model; a null result
				// means the new element belongs after all existing children, so it is appended.
				Node pos = ElementNfa.findInsertionPoint((Node)newElem, parent, filter.getElementDeclaration(parent));
				log.debug("Insert before: " + pos);
				if(pos != null) {
					parent.insertBefore(newElem, pos);
				} else {
					parent.appendChild(newElem);
				}

				filter.populateDefaults(newElem);
				return true;
			}
		} else {
			log.debug("Could not find node: " + id);
		}
		return false;
	}
}
