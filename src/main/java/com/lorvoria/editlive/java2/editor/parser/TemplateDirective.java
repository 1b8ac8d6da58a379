package com.lorvoria.editlive.java2.editor.parser;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;

import org.w3c.dom.Node;

/**
 * Represents a directive comment.
 */
public class TemplateDirective {
    
  private String elementName = "element";
    private boolean start = true;
    private String lorvoriaId = "";
    private boolean textNode = false;
    private boolean contentEditable = false;
    private boolean directive = false;
    private int kind;
    private boolean template = false;
    private boolean copyOf = false;
    private boolean elementTag = false;
    private boolean apply = false;
    private String data;
    private String lowerData;
    
    public TemplateDirective(Element c) {
       // The comment text is trimmed so the keyword prefix checks see the keyword first.
       this(String.valueOf(c.getAttributes().getAttribute(HTML.Attribute.COMMENT)).trim());
    }
    public TemplateDirective(String data) {
      this.data = data;
      this.lowerData = data.toLowerCase();
        // Prefix checks are case-sensitive on the raw text, while attribute lookup uses the
        // lower-cased copy.
        this.directive = data.startsWith("endelement") || data.startsWith("startelement") || data.startsWith("starttemplate") ||  data.startsWith("endtemplate") || 
                         data.startsWith("startcopyof") || data.startsWith("endcopyof") || data.startsWith("startapply") || data.startsWith("endapply");
        // Any text not starting with "end" counts as a start, even when it is not a directive.
        this.start = !data.startsWith("end");
        // Missing attributes give null, replacing the field defaults.
        this.elementName = getAttribute("elementname");
        this.lorvoriaId = getAttribute("ephoxid");
        String ce = getAttribute("contenteditable");
        if (ce != null) {
          // Only "true", in any case, gives true.
          contentEditable = Boolean.valueOf(ce).booleanValue();
        }
        
        String txtNode = getAttribute("istext");
        if (txtNode != null) {
          this.textNode = Boolean.valueOf(txtNode).booleanValue();
        }
        
        // Checked in this order, so at most one of elementTag, template, copyOf and apply is set.
        this.elementTag = data.startsWith("startelement") || data.startsWith("endelement");
        if (!elementTag) {
          this.template = data.startsWith("starttemplate") || data.startsWith("endtemplate");
          if (!template) {
            this.copyOf = data.startsWith("startcopyof") || data.startsWith("endcopyof");
            if (!copyOf) {
              this.apply = data.startsWith("startapply") || data.startsWith("endapply");
            }
          }
        }
        
        // Text takes precedence over attribute, and everything else is an element.
        if (isTextNode()) {
          kind = Node.TEXT_NODE;
        } else if (isAttribute()) {
          kind = Node.ATTRIBUTE_NODE;
        } else {
          kind = Node.ELEMENT_NODE;
        }
    }
    
    public String getAttribute(String s) {
      // The name is matched case-insensitively as a substring. The value is the first
      // double-quoted text after the next '=': in startelement elementName="p", asking for
      // "elementname" gives "p".
      int idx = lowerData.indexOf(s);
      if (idx >= 0) {
        String subStr = data.substring(data.indexOf("=", lowerData.indexOf(s)) + 1);
        int open = subStr.indexOf("\"");
        int close = open < 0 ? -1 : subStr.indexOf("\"", open + 1);
        if (close < 0) {
          return null;
        }
        return subStr.substring(open + 1, close);
      }
      return null;
    }
    
    public TemplateDirective(Node n) {
        this(n.getNodeValue());
    }

    /**
     * Tests if this is an element directive.
     * @return If it is then <code>true</code> else <code>false</code>.
     */
    public boolean isDirective() {
        return directive;
    }
    
    /**
     * The element name.
     * @return the element name.
     */
    public String getElementName() {
        return elementName;
    }
    
    /**
     * Tests wether this is a start or an end directive.
     * @return if it is a start directive then <code>true</code> else <code>false</code>.
     */
    public boolean isStart() {
        return start;
    }
    
    /**
     * Gets the LorvoriaID associated with the directive.
     * @return The LorvoriaID.
     */
    public String getLorvoriaId() {
        return lorvoriaId;
    }
    
    /**
     * Tests if this represents an editable content node.
     * @return if the content is editable then <code>true</code> otherwise <code>false</code>.
     */
    public boolean isContentEditable() {
        return contentEditable;
    }
    
    /**
     * Tests if the directive represents a text node.
     * @return if the directive represent a text node then <code>true</code> else <code>false</code>.
     */
    public boolean isTextNode() {
        return textNode;
    }
    
    /**
     * Tests if the directive represents an attribute node.
     * @return if the directive represent an attibute then <code>true</code> else <code>false</code>.
     */
    public boolean isAttribute() {
        // An element name starting with "@" marks an attribute.
        return elementName != null && elementName.startsWith("@");
    }
    
    /**
     * Sets the LorvoriaID associated with the directive.
     * @param lorvoriaId The LorvoriaID to set.
     */
    public void setLorvoriaId(String lorvoriaId) {
        this.lorvoriaId = lorvoriaId;
    }
    
    /**
     * Test if the directive is a template directive for a subtemplate.
     * @return if the directive is a template directive <code>true</code> else <code>false</code>.
     */
    public boolean isTemplate() {
      return template;
    }
    
    /**
     * Test if the directive is a CopyOf directive for a subtemplate.
     * @return if the directive is a CopyOf directive <code>true</code> else <code>false</code>.
     */
    public boolean isCopyOf() {
      return copyOf;
    }
    
    /**
     * Test if the directive is an element tag.
     * @return if is an element tag <code>true</code> else <code>false</code>.
     */
    public boolean isElementTag() {
      return elementTag;
    }
    
    /**
     * Test if the directive is an apply directive.
     * @return if is an apply directive <code>true</code> else <code>false</code>.
     */
    public boolean isApply() {
      return apply;
    }
    
    

    public String toString() {
        return getLorvoriaId() + ": " + getElementName() + " Start: " + isStart() + "  TextNode: " + isTextNode() + " Template: " + isTemplate() + " IsCopyOf: " + isCopyOf() + " Data: " + data;
    }
}
