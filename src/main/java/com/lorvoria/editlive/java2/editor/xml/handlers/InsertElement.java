/*
 * Inserts a new element as a sibling directly before or after an anchor element in the XML
 * document held by the command handler. isEnabledFor does the work: it picks insertBefore or
 * insertAfter from the position, finds the anchor from a fixed node or from the id in the first
 * parameter, and climbs from an attribute or text node to the nearest element. When no element
 * name is configured, a dialog asks for one, and the answer stays in the field for later calls.
 * After a successful insertion, perform dispatches an event carrying the new element's id, so it
 * must run after isEnabledFor.
 */
package com.lorvoria.editlive.java2.editor.xml.handlers;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.java2.editor.xml.XmlAction;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.java2.editor.xml.ui.ElementDialog;

import java.util.List;

import javax.swing.JComponent;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * Defines an XualAction handler that inserts an element as a sibling of the current node.
 * There are separate actions for insertion inside a node, or wrapping a node.
 *
 */
public class InsertElement implements XmlAction {

	// 0 inserts before the anchor, 1 after it.
	private int position = 0;

	
	/**
	 * Qualified element name to insert; when null or empty, the name entered in the dialog is
	 * stored here and reused on later calls.
	 */
	private String elementName = null;

	
	/**
	 * Fixed anchor node that replaces the id lookup when set.
	 */
	private Node anchor = null;

	/**
	 * Id of the element created by the last successful insertion; perform sends it with its event.
	 */
	private String insertedId;
	/**
	 * Handler saved by isEnabledFor so that perform can dispatch through it.
	 */
	private EditorCommandHandler ech;


	/**
	 * A String argument sets the name and a Node sets the anchor; any other argument leaves both
	 * null, so the name is asked for and the anchor is looked up by id.
	 */
	public InsertElement(int position, Object elementOrName) {
		this.position = position;

		if(elementOrName instanceof String)
			this.elementName = (String)elementOrName;
		else if(elementOrName instanceof Node)
			this.anchor = (Node)elementOrName;
	}

	public void perform() {
		// Relies on isEnabledFor having set ech and insertedId first.
		ech.dispatchEvent(new EditorEvent(this, 231, insertedId, -1));
	}

	public boolean isAvailable() {
		return true;
	}

	public boolean isEnabledFor(JComponent comp, EditorCommandHandler ech, List params) {
		this.ech = ech;
		String id = null;
		
		// The first parameter is the node id; with an empty list id stays null, and insertAfter
		// then returns false at once.
		if(params.size() > 0)
			id = (String)params.get(0);

		switch(position) {
			case 1 : {
				return insertAfter(comp, ech, id);
			}
			case 0 : {
				return insertBefore(comp, ech, id);
			}
			default : {
				throw new IllegalArgumentException("Invalid position to insert an element.");
			}
		}
	}

	protected boolean insertAfter(JComponent jComp, EditorCommandHandler ech, String id) {
		boolean retVal = false;
		if(id != null) {
			XmlFilter filter = ech.getXmlDocument();
			Node node = anchor != null ? anchor : filter.getNode(id);
			// Climbs to the nearest element: an attribute goes to its owner element, since an
			// attribute has no parent node, and any other node goes to its parent.
			while(node != null && !(node instanceof Element)) {
				if(node instanceof Attr) {
					
					node = ((Attr)node).getOwnerElement();
				} else {
					node = node.getParentNode();
				}
			}

			if(node != null) {
				// The dialog opens only when no name is set; if it is cancelled, the name stays
				// empty and nothing is inserted.
				if(elementName == null || elementName.equals("")) {
					ElementDialog dlg = new ElementDialog(jComp, 1, node, ech);
					dlg.show();

					if(dlg.isAccepted())
						elementName = dlg.getEnteredText();
				}

				if(elementName != null && !elementName.equals("")) {

					String prefix = null, ln = null;

					// The name splits at its second ':' if there is one, otherwise at its only
					// ':'; "x:y" gives prefix "x" and local name "y", and "a:b:c" gives prefix
					// "a:b" and local name "c".
					if(elementName.indexOf(":") >= 0) {
						int c = elementName.indexOf(":");
						
						if(elementName.indexOf(":", c+1) >= 0)
							c = elementName.indexOf(":", c+1);
						prefix = elementName.substring(0, c);
						ln = elementName.substring(c+1, elementName.length());

						// A prefix written as two double-quote characters means no prefix.
						if(prefix.equals("\"\""))
							prefix = null;
					} else {
						ln = elementName;
					}

					
					Element newElem = filter.createElement(prefix, ln, node.getParentNode());
					// When the anchor is the last child, getNextSibling returns null and DOM
					// insertBefore appends the new element at the end, which still places it after
					// the anchor.
					node.getParentNode().insertBefore(newElem, node.getNextSibling());
					// Defaults are filled in only after the element is in the tree.
					filter.populateDefaults(newElem);
					insertedId = XmlFilter.getNodeId(newElem);
					retVal = true;
				}
			} else {
				LOG.debug("Could not find node: " + id);
			}
		}
		return retVal;
	}

	/**
	 * Works like insertAfter but places the new element directly in front of the anchor element,
	 * and it passes id to the lookup even when id is null.
	 */
	protected boolean insertBefore(JComponent jComp, EditorCommandHandler ech, String id) {
		XmlFilter filter = ech.getXmlDocument();
		Node node = anchor != null ? anchor : filter.getNode(id);
		while(node != null && !(node instanceof Element)) {
			if(node instanceof Attr) {
				
				node = ((Attr)node).getOwnerElement();
			} else {
				node = node.getParentNode();
			}
		}

		if(node != null) {
			if(elementName == null || elementName.equals("")) {
				ElementDialog dlg = new ElementDialog(jComp, 0, node, ech);
				dlg.show();

				if(dlg.isAccepted())
					elementName = dlg.getEnteredText();
			}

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

				Element newElem = filter.createElement(prefix, ln, node.getParentNode());
				// Inserting in front of the anchor itself puts the new element right before it
				// under the same parent.
				node.getParentNode().insertBefore(newElem, node);
				filter.populateDefaults(newElem);

				insertedId = XmlFilter.getNodeId(newElem);

				return true;
			}
		} else {
			LOG.debug("Could not find node: " + id);
		}
		return false;
	}
}
