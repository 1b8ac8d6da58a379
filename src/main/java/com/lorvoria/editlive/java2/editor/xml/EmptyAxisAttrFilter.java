/*
 * test keeps a node only when adaptedDom's typed axis iterator for axis 13 and type 15, started at
 * that node, returns a negative value, meaning no node.
 */
package com.lorvoria.editlive.java2.editor.xml;

import org.apache.xalan.xsltc.dom.CurrentNodeListFilter;
import org.apache.xalan.xsltc.runtime.AbstractTranslet;
import org.apache.xml.dtm.DTMAxisIterator;

public class EmptyAxisAttrFilter implements CurrentNodeListFilter
{
  public final boolean test(int node48, int position, int last, int current, AbstractTranslet translet, DTMAxisIterator parent)
  {
    return ((EditLiveXmlTranslet) translet).adaptedDom.getTypedAxisIterator(13, 15).setStartNode(node48).next() < 0;
  }
}
