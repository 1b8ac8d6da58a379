package com.lorvoria.editlive.java2.editor.xml.handlers;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlAction;

import java.util.List;

import javax.swing.JComponent;

import org.w3c.dom.Node;

/**
 *
 * Move a node somewhere.
 *
 */
public class MoveNode implements XmlAction {

	// 0 moves the node towards the start, 1 towards the end.
	private int direction;

	public MoveNode(int dir) {
		this.direction = dir;
	}

	
	public void perform() {
	}

	
	public boolean isAvailable() {
		return true;
	}

	
	
	public boolean isEnabledFor(JComponent comp, EditorCommandHandler ech, List params) {
		// The first param is the id of the node to move.
		String parentId = (String)params.get(0);

		boolean retVal = false;
		Node node = ech.getXmlDocument().getNode(parentId);
		if(node != null) {
		
			Node parent = node.getParentNode();
			
			Node sibling = node;
			// Whitespace-only text nodes are skipped, so formatting between elements does not
			// count as a sibling.
			do {
				if(direction == 0)
					sibling = sibling.getPreviousSibling();
				else
					sibling = sibling.getNextSibling();
			} while(sibling != null && sibling.getNodeType() == Node.TEXT_NODE && String.valueOf(sibling.getNodeValue()).trim().equals(""));

			// insertBefore places the node before its reference, so moving past the next sibling
			// means inserting before the one after it; null there appends at the end.
			if(direction == 1 && sibling != null)
				// Insert before a node that is 2 nodes ahead.
				sibling = sibling.getNextSibling();

			// Moving towards the end with no next sibling leaves sibling null, and appendChild
			// keeps the node last.
			if(direction == 0 && sibling == null) {
				// There are no left siblings, do nothing.
				return false;
			}

			// A node without a parent is not moved and the result stays false.
			if(parent != null) {
				// Remove it.
				parent.removeChild(node);

				// And reinsert it
				if(sibling != null)
					parent.insertBefore(node, sibling);
				else
					parent.appendChild(node);

				retVal = true;
			}
		}
		return retVal;
	}
}
