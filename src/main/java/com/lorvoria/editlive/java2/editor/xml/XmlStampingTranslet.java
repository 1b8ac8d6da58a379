/*
 * A translet that copies the input DOM to the output and adds a LORVORIA_ID_ATTRIBUTE attribute,
 * holding the generated id, to each node copied through stampElement. transform adapts the DOM,
 * opens the output document and feeds the iterator to processChildren. processChildren descends
 * through type IDs 0 and 9 and sends IDs 1, 2, 3, 7 and 8 to stampElement, which copies the node
 * and feeds its axis iterators back to processChildren. Any Throwable is rethrown unchanged
 * through sneakyThrow.
 */
package com.lorvoria.editlive.java2.editor.xml;

import org.apache.xalan.xsltc.DOM;
import org.apache.xalan.xsltc.TransletException;
import org.apache.xalan.xsltc.dom.ForwardPositionIterator;
import org.apache.xalan.xsltc.dom.UnionIterator;
import org.apache.xalan.xsltc.runtime.AbstractTranslet;
import org.apache.xalan.xsltc.runtime.BasisLibrary;
import org.apache.xalan.xsltc.runtime.StringValueHandler;
import org.apache.xml.dtm.DTMAxisIterator;
import org.apache.xml.serializer.SerializationHandler;

public class XmlStampingTranslet extends AbstractTranslet
{
  public DOM domAdapter;
  private final static String LORVORIA_ID_ATTRIBUTE = "ephoxid";

  public void init(org.apache.xalan.xsltc.DOM document, org.apache.xml.dtm.DTMAxisIterator iterator, org.apache.xml.serializer.SerializationHandler handler)
          throws org.apache.xalan.xsltc.TransletException
  {
  }

  public void processNode(org.apache.xalan.xsltc.DOM document, org.apache.xml.dtm.DTMAxisIterator iterator, org.apache.xml.serializer.SerializationHandler handler, int node48)
          throws org.apache.xalan.xsltc.TransletException
  {
  }

  /**
   * Output settings reach the handler before startDocument; init and processNode are empty, so all
   * output comes from processChildren between startDocument and endDocument.
   */
  public void transform(org.apache.xalan.xsltc.DOM document, org.apache.xml.dtm.DTMAxisIterator iterator, org.apache.xml.serializer.SerializationHandler out)
          throws org.apache.xalan.xsltc.TransletException
  {
    try
    {
      domAdapter = makeDOMAdapter(document);
      int current = 0;
      transferOutputSettings(out);
      init(domAdapter, iterator, out);
      processNode(domAdapter, iterator, out, 0);
      out.startDocument();
      processChildren(domAdapter, iterator, out);
      out.endDocument();
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Only the first handler is used; an empty array fails at index 0.
   */
  public void transform(DOM document, SerializationHandler[] handlers)
          throws TransletException
  {
    transform(document, handlers[0]);
  }

  public void stampElement(org.apache.xalan.xsltc.DOM document, org.apache.xml.dtm.DTMAxisIterator iterator, org.apache.xml.serializer.SerializationHandler handler, int node48)
  {
    try
    {
      String qName;
      // A null name from shallowCopy ends the method with nothing stamped; an empty name is copied
      // but gets no endElement below.
      if ((qName = document.shallowCopy(node48, handler)) == null)
      {
        return;
      }
      final int i1 = qName.length();
      // ID Stamp
      StringValueHandler buffer = stringValueHandler;
      // generate_idF writes the node's id into the shared stringValueHandler, whose value becomes
      // the stamp attribute.
      characters(BasisLibrary.generate_idF(node48), buffer);
      handler.addAttribute(LORVORIA_ID_ATTRIBUTE, buffer.getValue());
      SerializationHandler out = handler;
      {
        // Each node from axis 9 is shallow-copied, and any non-empty name it returns is ended at
        // once.
        DTMAxisIterator nsIter = new ForwardPositionIterator(document.getAxisIterator(9)).setStartNode(node48);
        int j;
        while ((j = nsIter.next()) > 0)
        {
          String nsName = document.shallowCopy(j, out);
          if (nsName != null && nsName.length() != 0)
          {
            out.endElement(nsName);
          }
        }
      }
      // Axis 2 and four typed iterators on axis 3 are merged and started at the node, so what they
      // return passes through the same type switch.
      DTMAxisIterator iter = new UnionIterator(document).addIterator(document.getAxisIterator(2)).addIterator(document.getTypedAxisIterator(3, 1)).addIterator(document.getTypedAxisIterator(3, 7)).addIterator(document.getTypedAxisIterator(3, 3)).addIterator(document.getTypedAxisIterator(3, 8));
      {
        processChildren(document, new ForwardPositionIterator(iter).setStartNode(node48), out);
      }
      if (i1 != 0)
      {
        handler.endElement(qName);
      }
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Reads until next() returns a negative end value; nodes whose type ID is not listed produce no
   * output.
   */
  public final void processChildren(org.apache.xalan.xsltc.DOM document, org.apache.xml.dtm.DTMAxisIterator iterator, org.apache.xml.serializer.SerializationHandler handler)
          throws org.apache.xalan.xsltc.TransletException
  {
    int node48;
    while ((node48 = iterator.next()) >= 0)
    {
      // container nodes recurse into their children, the others are copied with an id stamp
      switch (document.getExpandedTypeID(node48))
      {
        case 0:
        case 9:
          processChildren(document, document.getChildren(node48), handler);
          break;
        case 1:
        case 2:
        case 3:
        case 7:
        case 8:
          stampElement(document, iterator, handler, node48);
          break;
      }
    }
  }

  /**
   * No names or namespaces are registered; output method is xml with no doctype.
   */
  public XmlStampingTranslet()
  {
    namesArray = new String[0];
    namespaceArray = new String[0];
    _method = "xml";
    _doctypeSystem = null;
    _doctypePublic = null;
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // T is erased, so the cast is unchecked and the original Throwable leaves as it is; the method
    // never returns, and the RuntimeException return type only lets callers write throw
    // sneakyThrow(...).
    throw (T) thrown;
  }
}
