/*
 * Gives display names for DOM nodes: text nodes get "#" plus localized string 846, and other nodes
 * their local name, with the namespace passed along but unused by the default getLocalName.
 */
package com.lorvoria.editlive.java2.editor.xml.validation;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.languages.Languages;

import org.w3c.dom.Node;

public class NodeNamer {
    private EditorCommandHandler handler;

    public NodeNamer(EditorCommandHandler handler) {
        this.handler = handler;
    }

    public String getNodeName(Node node)
    {
        if (node != null && node.getNodeType() == Node.TEXT_NODE)
        {
            return "#" + Languages.getString(846);
        }
        else
        {
            return getLocalName(node.getNamespaceURI(), node.getLocalName());
        }
    }

    public String getLocalName(String namespaceUri, String localName) {
        return localName;
    }

    /**
     * Returns null for every input.
     */
    public String lookupPrefix(String namespaceUri, String localName) {
        return null;
    }
}
