/*
 * Hand-built XSLTC translet that walks a source DOM and writes it to a serialization handler,
 * copying most node types and dropping or reducing some. transform adapts the DOM, runs the empty
 * pre and post hooks, then brackets traverseNodes with startDocument and endDocument.
 * traverseNodes switches on each node's expanded type id. The copy methods shallow-copy a node and
 * feed a union of axis iterators from it back into traverseNodes, so the walk recurses depth
 * first. Any Throwable is rethrown unchanged through sneakyThrow.
 */
package com.lorvoria.editlive.java2.editor.xml;

import org.apache.xalan.xsltc.DOM;
import org.apache.xalan.xsltc.TransletException;
import org.apache.xalan.xsltc.dom.ForwardPositionIterator;
import org.apache.xalan.xsltc.dom.UnionIterator;
import org.apache.xalan.xsltc.runtime.AbstractTranslet;
import org.apache.xalan.xsltc.runtime.BasisLibrary;
import org.apache.xml.dtm.DTMAxisIterator;
import org.apache.xml.serializer.SerializationHandler;

/**
 * A translet that copies the source tree to the output, node by node.
 */
public class XmlCopyTranslet extends AbstractTranslet {
  /**
   * Set by each transform call and used for the whole walk.
   */
  public DOM adaptedDom;


  public void preTransform(DOM dom,
      DTMAxisIterator docIterator, SerializationHandler serializationHandler)
      throws org.apache.xalan.xsltc.TransletException {
    int i = 0;
  }


  public void postTransform(DOM dom, DTMAxisIterator arg0,
      SerializationHandler arg1, int arg2)
      throws TransletException {
  }


  public void transform(DOM dom, DTMAxisIterator docIterator,
      SerializationHandler serializationHandler)
      throws TransletException {
    try {
      // The type ids tested in traverseNodes come from this adapter, which is built from the
      // arrays set in the constructor.
      this.adaptedDom = makeDOMAdapter(dom);
      int startNode = 0;
      // Output settings are copied onto the handler before startDocument so they apply to the
      // whole document.
      transferOutputSettings(serializationHandler);
      this.preTransform(adaptedDom, docIterator, serializationHandler);
      postTransform(this.adaptedDom, docIterator, serializationHandler, startNode);
      serializationHandler.startDocument();
      traverseNodes(adaptedDom, docIterator, serializationHandler);
      serializationHandler.endDocument();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }


  public void transform(DOM dom, SerializationHandler[] handlers) throws TransletException {
    // Only the first handler is used; any others are ignored.
    transform(dom, handlers[0]);
  }


  public XmlCopyTranslet() {
    // These arrays feed makeDOMAdapter in transform, so changing their order or contents changes
    // which type ids traverseNodes sees.
    this.namesArray = new String[]{"@ephoxid", "ephoxid"};
    this.namespaceArray = new String[0];
  }



  public void copyElement(DOM dom, DTMAxisIterator arg1,
      SerializationHandler handler, int startNode) {
    try {
      String elementName;
      // A null name skips the node and everything under it; an empty name copies its content
      // without writing an end element.
      if ((elementName = dom.shallowCopy(startNode, handler)) != null) {
        int endElement = 0;
        if (elementName.length() != 0) {
          endElement = 1;
        }
        // One untyped and four typed axis iterators, started at this node, are merged and walked
        // through traverseNodes, which recurses.
        UnionIterator filteredIterator = (new UnionIterator(dom).
            addIterator(dom.getAxisIterator(2))).
            addIterator(dom.getTypedAxisIterator(3, 1)).
            addIterator(dom.getTypedAxisIterator(3, 7)).
            addIterator(dom.getTypedAxisIterator(3, 3)).
            addIterator(dom.getTypedAxisIterator(3, 8));
        this.traverseNodes(dom, new ForwardPositionIterator(filteredIterator).setStartNode(startNode), handler);
        if (endElement != 0) {
          handler.endElement(elementName);
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }



  public void copyElementIfNotExcluded(DOM dom, DTMAxisIterator arg1,
      SerializationHandler handler, int startNode) {
    try {
      String elementName;
      // The node is copied only when BasisLibrary.compare of a typed-axis node set from it against
      // its own name is false; otherwise nothing is written for it or its subtree.
      if (!BasisLibrary.compare(dom.getTypedAxisIterator(3, 15).setStartNode(startNode),
          dom.getNodeNameX(startNode), 0, dom) &&
          ((elementName = dom.shallowCopy(startNode, handler)) != null)) {
        int endElement = 0;
        if (elementName.length() != 0) {
          endElement = 1;
        }
        UnionIterator filteredIterator = (new UnionIterator(dom).
            addIterator(dom.getAxisIterator(2))).
            addIterator(dom.getTypedAxisIterator(3, 1)).
            addIterator(dom.getTypedAxisIterator(3, 7)).
            addIterator(dom.getTypedAxisIterator(3, 3)).
            addIterator(dom.getTypedAxisIterator(3, 8));
        this.traverseNodes(dom, new ForwardPositionIterator(filteredIterator).setStartNode(startNode), handler);
        if (endElement != 0) {
          handler.endElement(elementName);
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }



  /**
   * Nodes dispatched here produce no output.
   */
  public void handleComment(DOM arg0, DTMAxisIterator arg1,
      SerializationHandler arg2, int arg3) {
  }


  public final void traverseNodes(DOM dom, DTMAxisIterator docIterator,
      SerializationHandler serializationHandler)
      throws org.apache.xalan.xsltc.TransletException {
    int currentNode;
    while ((currentNode = docIterator.next()) >= 0) {
      // Ids 0 and 9 only recurse, ids 1, 3, 7, 8 and 15 are copied, 14 goes to the empty
      // handleComment, and 2 becomes text or a checked copy; any other id is skipped along with
      // its subtree.
      switch (dom.getExpandedTypeID(currentNode)) {
        case 0:
        case 9:
          traverseNodes(dom, dom.getChildren(currentNode), serializationHandler);
          break;
        case 1:
        case 3:
        case 7:
        case 8:
        case 15:
          copyElement(dom, docIterator, serializationHandler, currentNode);
          break;
        case 14:
          handleComment(dom, docIterator, serializationHandler, currentNode);
          break;
        case 2:
          // If a typed-axis iterator from the node yields anything, only the node's character
          // content is written; otherwise it goes through the exclusion check.
          if ((dom.getTypedAxisIterator(2, 14).setStartNode(currentNode).next()) >= 0) {
            dom.characters(currentNode, serializationHandler);
          } else {
            copyElementIfNotExcluded(dom, docIterator, serializationHandler, currentNode);
          }
          break;
      }
    }
  }


  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the throwable leaves unchanged; the declared return
    // type lets callers write throw sneakyThrow(...) and satisfy the compiler.
    throw (T)thrown;
  }
}
