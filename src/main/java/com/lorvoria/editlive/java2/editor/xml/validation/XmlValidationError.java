/*
 * Keeps the node, message and severity of a DOMError so a view can show them; the message is
 * trimmed for display and the severity picks a background color.
 */
package com.lorvoria.editlive.java2.editor.xml.validation;

import java.awt.Color;

import org.apache.xerces.dom3.DOMError;
import org.w3c.dom.Node;

public class XmlValidationError
{
    private static final Color errorColor = new Color(255, 223, 223);
    private static final Color warningColor = new Color(0xFF, 0xDB, 0x72);

    private Node relatedNode;
    private String message;
    private short severity;
    private NodeNamer nodeNamer;

    public XmlValidationError(DOMError error, NodeNamer nodeNamer)
    {
        // The location must be non-null, which XmlErrorHandler checks before constructing one.
        relatedNode = error.getLocation().getRelatedNode();
        message = error.getMessage();
        this.nodeNamer = nodeNamer;
        this.severity = error.getSeverity();
    }

    public Node getRelatedNode()
    {
        return relatedNode;
    }

    public String getNodeName()
    {
        return nodeNamer.getNodeName(getRelatedNode());
    }

    public String getMessageText()
    {
        // Everything up to and including the first colon is dropped, so "code: text" becomes "
        // text" with its leading space.
        String message = this.message;
        if (message.indexOf(":") >= 0)
        {
            message = message.substring(message.indexOf(":")+1);
        }
        return message;
    }

    public String getShortMessage()
    {
        String s = getMessageText();
        // Longer messages become their first 99 characters plus an ellipsis, 100 characters in
        // all.
        if (s.length() > 100)
        {
            s = s.substring(0, 99) + '\u2026';
        }
        return s;
    }

    public Color getColor() {
        // Severity 0 maps to warningColor and every other value to errorColor.
        switch (severity)
        {
            case 0:
                return warningColor;
            default:
                return errorColor;
        }
    }

    /**
     * Equality is identity with the error itself or with its related node. hashCode uses the node's hash so the two
     * stay consistent.
     */
    public boolean equals(Object o)
    {
        return o == this || o == relatedNode;
    }

    public int hashCode()
    {
        return (relatedNode != null) ? relatedNode.hashCode() : 0;
    }
}
