/*
 * Node-list filter: test keeps a node only when its namespace URI, read from the translet's
 * adaptedDom, equals the fixed editor namespace string; the translet must be an
 * EditLiveXmlTranslet.
 */
package com.lorvoria.editlive.java2.editor.xml;

import org.apache.xalan.xsltc.dom.CurrentNodeListFilter;
import org.apache.xalan.xsltc.runtime.AbstractTranslet;
import org.apache.xml.dtm.DTMAxisIterator;

public class EditLiveNamespaceAttrFilter implements CurrentNodeListFilter
{
  public final boolean test(int node48, int position, int last, int current, AbstractTranslet translet, DTMAxisIterator parent)
  {
    return ((EditLiveXmlTranslet) translet).adaptedDom.getNamespaceName(node48).equals("http://www.lorvoria.com/product/editliveforxml/1.0");
  }
}
