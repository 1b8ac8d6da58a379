/*
 * Removes nodes from the editor's XML document by id: either the single id given to the
 * constructor or each id in the parameter list. Attributes are removed from their owner element
 * and other nodes from their parent. Ids that match no node are skipped.
 */
package com.lorvoria.editlive.java2.editor.xml.handlers;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlAction;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 *
 * Removes the given nodes or attributes from the document.
 *
 */
public class RemoveNode implements XmlAction {

	private String nodeId = null;

	public RemoveNode(String nodeId) {
		this.nodeId = nodeId;
	}
	
	public boolean isEnabledFor(JComponent comp, EditorCommandHandler ech, List params) {
		boolean retVal = false;

		// A fixed node id takes the place of the passed ids.
		if(nodeId != null) {
			// A fresh list is used, so the caller's parameter list is never changed.
			params = new LinkedList();
			params.add(nodeId);
		}

		for(Iterator it = params.iterator(); it.hasNext();) {
			String id = (String)it.next();
			Node n = ech.getXmlDocument().getNode(id);
			if(n != null) {
				// An attribute is not a child of its element, so it must be removed through its
				// owner element rather than through a parent node.
				if(n instanceof Attr) {
					Attr attr = (Attr)n;
					attr.getOwnerElement().removeAttributeNode(attr);
					retVal = true;
				} else {
					n.getParentNode().removeChild(n);
					retVal = true;
				}
			}
		}
		
		// True when at least one node was removed; false for an empty list or when no id matched.
		return retVal;
	}
	
	public void perform() {}
	
	public boolean isAvailable() {
		return true;
	}
}
