/*
 * Filter test for the translet: returns false only for a node whose local name is "param" and
 * whose namespace URI in adaptedDom equals the string value of the translet's xslNsDom; every
 * other node passes.
 */
package com.lorvoria.editlive.java2.editor.xml;

import org.apache.xalan.xsltc.DOM;
import org.apache.xalan.xsltc.dom.CurrentNodeListFilter;
import org.apache.xalan.xsltc.runtime.AbstractTranslet;
import org.apache.xalan.xsltc.runtime.BasisLibrary;
import org.apache.xml.dtm.DTMAxisIterator;

public class ParamNameFilter implements CurrentNodeListFilter
{
  public final boolean test(int node48, int position, int last, int current, AbstractTranslet translet, DTMAxisIterator parent)
  {
    EditLiveXmlTranslet eTranslet = ((EditLiveXmlTranslet) translet);
    DOM dom = eTranslet.adaptedDom;
    if ( !(BasisLibrary.getLocalName(dom.getNodeName(node48)).equals("param")) || !(eTranslet.xslNsDom.getStringValue().equals(dom.getNamespaceName(node48))) )
    {
      return true;
    }
    return false;
  }
}
