/*
 * Swing HTML document for XML content that makes every leaf an XmlRunElement and indexes elements
 * as the structure is built and edited. Runs with an ephoxid go into elementsById, comment runs
 * that TemplateDirective accepts go into commentElements, and branches marked isxhtml go into
 * lorvoriaIdElements under their ephoxid. create clears the run and branch indexes before
 * rebuilding. Each fire*Update call removes elements an edit took out before listeners are told.
 * Editing is reported as off and the asynchronous load priority is pinned at -1.
 */
package com.lorvoria.editlive.java2.editor.xml;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.LorvoriaStyleSheet;
import com.lorvoria.editlive.java2.editor.parser.TemplateDirective;
import com.lorvoria.editlive.java2.editor.xml.xpath.XPathManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of javax.swing.text.Document for XML content held in a custom XHTML structure in
 * the document model. Run elements are tracked by their ephoxid.
 */
public class XmlDocument extends LorvoriaHTMLDocument {
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.XMLDocument");

  /**
   * ephoxid to the list of runs carrying it, since several runs may share one id.
   */
  private Map elementsById = new HashMap();
  private Map commentElements = new HashMap();
  /**
   * ephoxid to a single branch; a later branch with the same id replaces the earlier one.
   */
  private Map lorvoriaIdElements = new HashMap();


  public XmlDocument(EditorCommandHandler editorCommandHandler, LorvoriaStyleSheet styleSheet) {
    super(editorCommandHandler, styleSheet);
    this.setAsynchronousLoadPriority(-1);
  }

  public String findAttributeValue(int offset, String attr) {
    try {
      // Checks three places in order: the SPAN attribute set of the run at offset, that of the run
      // before it, then the paragraph's own attributes. E.g. just past the end of a span, the run
      // at offset lacks the attribute but offset - 1 finds it.
      AttributeSet atts = (AttributeSet)getCharacterElement(offset).getAttributes().getAttribute(HTML.Tag.SPAN);
      if (atts != null && atts.getAttribute(attr) != null) {
        return atts.getAttribute(attr).toString();
      }
      //try character before position
      try {
        // A failure here is logged at debug level and the paragraph is still checked.
        atts = (AttributeSet)getCharacterElement(offset - 1).getAttributes().getAttribute(HTML.Tag.SPAN);
        if (atts != null && atts.getAttribute(attr) != null) {
          return atts.getAttribute(attr).toString();
        }
      } catch (Exception e) {
        LOG.debug("Couldn't check character before position for attr value.");
      }

      String value = null;
      Element pe = getParagraphElement(offset);
      atts = pe.getAttributes();
      if (atts.getAttribute(attr) != null) {
        value = atts.getAttribute(attr).toString();
      }
      return value;

    } catch (Exception e) {
      LOG.warn("Couldn't check for attr value.", e);
    }

    return null;
  }

  protected Element createLeafElement(Element parent, AttributeSet attrs,
      int start, int end) {

    // Each leaf is indexed as soon as it is made, so lookups by id work during the initial build.
    XmlRunElement runElement = new XmlRunElement(this, parent, attrs, start, end);
    this.registerElement(runElement);

    // Identity comparison: only runs whose name attribute is the XPathManager.xpathTag object are
    // bound to the update helper.
    if (attrs.getAttribute(AttributeSet.NameAttribute) == XPathManager.xpathTag) {
      commandHandler.getXmlDocument().getUpdateHelper().bindElement(runElement);
    }
    return runElement;
  }



  protected Element createBranchElement(Element parent, AttributeSet attrs) {
    Element e = super.createBranchElement(parent, attrs);
    // Only branches with an isxhtml attribute are indexed; a missing ephoxid is stored under a
    // null key, which HashMap allows.
    if (attrs.getAttribute("isxhtml") != null) {
      this.lorvoriaIdElements.put(attrs.getAttribute("ephoxid"), e);
    }
    return e;
  }



  /**
   * Runs with an id are appended to that id's list, which is created on first use; runs without
   * one are indexed only when they are comments that parse as template directives.
   */
  public void registerElement(XmlRunElement element) {
    String lorvoriaId = element.getLorvoriaId();
    if (lorvoriaId != null) {
      List list;
      if (elementsById.containsKey(lorvoriaId)) {
        list = (List)elementsById.get(lorvoriaId);
      } else {
        list = new LinkedList();
        elementsById.put(lorvoriaId, list);
      }
      list.add(element);
    } else if (element.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.COMMENT) {
      TemplateDirective d = new TemplateDirective(element);
      if (d.isDirective()) {
        String id = d.getLorvoriaId();
        List list;
        if (commentElements.containsKey(id)) {
          list = (List)commentElements.get(id);
        } else {
          list = new LinkedList();
          commentElements.put(id, list);
        }
        list.add(element);
      }
    }
  }




  protected void create(DefaultStyledDocument.ElementSpec[] data) {

    // Clearing first keeps ids from an earlier load out; super.create then rebuilds the elements,
    // and the factory methods refill the maps.
    this.elementsById.clear();
    this.lorvoriaIdElements.clear();

    super.create(data);
  }



  public Element[] getElementsById(String id) {
    List list = (List)elementsById.get(id);
    if (list != null) {
      Element[] result = (Element[])list.toArray(new Element[list.size()]);
      // Sorted with XmlRunElement.compareTo, by start offset and then end offset; the stored list
      // keeps insertion order. An unknown id gives an empty array, not null.
      Arrays.sort(result);
      return result;
    }
    return new Element[0];
  }


  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.text.AbstractDocument#fireRemoveUpdate(javax.swing.event.DocumentEvent)
   * 
   * Remove any elements we know about from the containers when they are removed from the structure.
   * 
   */
  protected void fireRemoveUpdate(DocumentEvent e) {
    // The index is pruned before super notifies listeners.
    this.unregisterRemoved(e);
    super.fireRemoveUpdate(e);
  }



  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.text.AbstractDocument#fireChangedUpdate(javax.swing.event.DocumentEvent)
   * 
   * Remove any elements we know about from the containers when they are removed from the structure.
   * 
   */
  protected void fireChangedUpdate(DocumentEvent e) {
    this.unregisterRemoved(e);
    super.fireChangedUpdate(e);
  }



  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.text.AbstractDocument#fireInsertUpdate(javax.swing.event.DocumentEvent)
   * 
   * Remove any elements we know about from the containers when they are removed from the structure.
   * 
   */
  protected void fireInsertUpdate(DocumentEvent e) {
    // Inserts can restructure elements too, and replaced elements show up as removed children in
    // the change.
    this.unregisterRemoved(e);
    super.fireInsertUpdate(e);
  }


  protected void unregisterRemoved(DocumentEvent e) {

    // Only the change recorded for the parent of the character element at the event offset is
    // inspected.
    Element parent = getCharacterElement(e.getOffset()).getParentElement();
    DocumentEvent.ElementChange change = e.getChange(parent);
    if (change != null) {
      Element[] removed = change.getChildrenRemoved();
      for (int i = 0; i < removed.length; i++) {
        if (removed[i] instanceof XmlRunElement) {
          XmlRunElement xmlRunElement = (XmlRunElement)removed[i];
          if (xmlRunElement.getLorvoriaId() != null) {
            List list = (List)elementsById.get(xmlRunElement.getLorvoriaId());
            if (list != null) {
              // List.remove uses equals, which compares offsets, so the first run with the same
              // start and end is removed.
              list.remove(xmlRunElement);
            }
          }
        } else if (removed[i].getAttributes().getAttribute("isxhtml") != null) {
          lorvoriaIdElements.remove(removed[i].getAttributes().getAttribute("ephoxid"));
        }
      }
    }
  }


  /**
   * Run element that keeps its ephoxid and compares and orders itself by offsets.
   */
  public static class XmlRunElement
      extends HTMLDocument.RunElement
      implements Comparable {
    private String lorvoriaId;
    private final XmlDocument xmlDocument;

    public XmlRunElement(XmlDocument xmlDocument, Element parent, AttributeSet a, int offs0, int offs1) {
      // RunElement is an inner class of the document, so this static nested class must supply the
      // enclosing instance explicitly.
      xmlDocument.super(parent, a, offs0, offs1);
      this.xmlDocument = xmlDocument;
      this.lorvoriaId = null;
      this.loadLorvoriaId();
    }


    public String getLorvoriaId() {
      return lorvoriaId;
    }



    public void loadLorvoriaId() {
      // The id is taken from the nested SPAN attribute set first, then from the run's own
      // attributes; it is read at construction and again only if this is called.
      AttributeSet atts = (AttributeSet)this.getAttributes().getAttribute(HTML.Tag.SPAN);
      if (atts != null) {
        this.lorvoriaId = (String)atts.getAttribute("ephoxid");
      }
      if (this.lorvoriaId == null) {
        this.lorvoriaId = (String)this.getAttributes().getAttribute("ephoxid");
      }
    }



    // Comparable
    public int compareTo(Object object) {
      XmlRunElement other = (XmlRunElement)object;

      // E.g. runs [5,8) and [5,12) compare as 8 - 12 = -4; when the starts differ, only the starts
      // count.
      if (other.getStartOffset() == this.getStartOffset()) {
        return this.getEndOffset() - other.getEndOffset();
      }
      return this.getStartOffset() - other.getStartOffset();
    }


    public boolean equals(Object object) {
      if (object == null) {
        return false;
      } else if (this == object) {
        return true;
      } else if (object instanceof XmlRunElement) {
        XmlRunElement other = (XmlRunElement)object;
        // Two distinct runs over the same offsets are equal.
        return this.getStartOffset() == other.getStartOffset() && this.getEndOffset() == other.getEndOffset();
      } else {
        return false;
      }
    }
  }



  /**
   * Editability checks, for a range, for one offset and by default, all report false.
   */
  protected boolean isContentEditableRange(int data, int size) {
    return false;
  }


  protected boolean isContentEditableAt(int offset) {
    return false;
  }


  public void setAsynchronousLoadPriority(int i) {
    // The argument is ignored; the priority is always -1.
    super.setAsynchronousLoadPriority(-1);
  }


  public boolean isDefaultContentEditable() {
    return false;
  }
}
