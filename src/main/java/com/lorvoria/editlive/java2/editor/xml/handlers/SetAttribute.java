package com.lorvoria.editlive.java2.editor.xml.handlers;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlAction;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;

import java.util.List;

import javax.swing.JComponent;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * Defines an attribute to add to a node.
 * The attribute has a ':' separated string name optionally prefixed with the namespace.
 * The attribute is added to the first selected node.
 *
 */
public class SetAttribute implements XmlAction {

	private String attributeName = null;
	private Element element = null;

	/**
	 * A String gives the attribute name, an Element a fixed target, an Attr its owner element, and
	 * any other Node its nearest element ancestor, which is null if none exists.
	 */
	public SetAttribute(Object o) {
		if(o instanceof String)
			attributeName = (String)o;
		else if(o instanceof Element)
			element = (Element)o;
		else if(o instanceof Attr)
			element = ((Attr)o).getOwnerElement();
		else if(o instanceof Node) {
			
			Node n = (Node)o;
			while(n != null && n.getNodeType() != Node.ELEMENT_NODE) {
				n = n.getParentNode();
			}
			element = (Element)n;
		}
	}

	public void perform() {}

	public boolean isAvailable() {
		return true;
	}

	public boolean isEnabledFor(JComponent jComp, EditorCommandHandler ech, List params) {
		boolean retVal = false;
		// The first param must be a non-null String id, even when a fixed element is set.
		if(params.size() > 0 && params.get(0) instanceof String) {
			String id = (String)params.get(0);
			if(id != null) {
				XmlFilter filter = ech.getXmlDocument();
				// A fixed element takes precedence over the id lookup.
				Element node = element != null ? element : filter.getElement(id);

				if(node != null) {
					if(attributeName != null && !attributeName.equals("")) {

						String prefix = null, ln = null;

						// The name is split at its second ':', or at its only ':' if there is just
						// one, e.g. "a:b:c" gives prefix "a:b" and local name "c".
						if(attributeName.indexOf(":") >= 0) {
							int c = attributeName.indexOf(":");
							if(attributeName.indexOf(":", c+1) >= 0)
								c = attributeName.indexOf(":", c+1);
							prefix = attributeName.substring(0, c);
							ln = attributeName.substring(c+1, attributeName.length());

							// A prefix written as two quote characters means no prefix.
							if(prefix.equals("\"\""))
								prefix = null;
						} else {
							ln = attributeName;
						}
						
						// Strip a leading '@' from the attribute name.
						if(ln.startsWith("@"))
							ln = ln.substring(1);

						Attr attr = filter.createAttribute(prefix, ln, node);
						// setAttributeNodeNS replaces any attribute with the same namespace and
						// local name.
						node.setAttributeNodeNS(attr);

						retVal = true;
					}
				} else {
					LOG.debug("Could not find node: " + id);
				}
			}
		}
		return retVal;
	}
}
