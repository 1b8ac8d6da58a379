/*
 * Static factories that build the parts of the XML editing UI for one EditorCommandHandler: the
 * editor pane, the tree, node path, validation and attribute panels, and the action handler.
 * createFilter installs an XmlFilter as the owner's XML document. Each panel factory gives its
 * component a fixed name, such as "treeView" or "attrPane", before returning it. The tree panel
 * also has reloadDocument called on it before it is handed back.
 */
package com.lorvoria.editlive.java2.editor.xml;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.actionhandler.XMLActionHandler;
import com.lorvoria.editlive.java2.editor.xml.handlers.SetXslt;
import com.lorvoria.editlive.java2.editor.xml.ui.AttributePanel;
import com.lorvoria.editlive.java2.editor.xml.ui.DomTreePanel;
import com.lorvoria.editlive.java2.editor.xml.ui.NodePathPanel;
import com.lorvoria.editlive.java2.editor.xml.ui.XmlErrorPanel;
import com.lorvoria.editlive.java2.editor.xml.ui.XmlEditorPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ELXLoader
{

  private final static Log log = LogFactory.getLog(ELXLoader.class.getName());

  /**
   * Private, so the class is used only through its static methods.
   */
  private ELXLoader()
  {
  }

  public static XmlEditorPane createXMLPane(EditorCommandHandler owner)
  {
    // Only when pending action 0 exists, a SetXslt built from it is run before the pane is
    // constructed; the call's return value is not used.
    if (owner.getPendingAction(0) != null) {
      new SetXslt(owner.getPendingAction(0)).isEnabledFor(null, owner, null);
    }

    log.debug("Creating epane");
    final XmlEditorPane ep = new XmlEditorPane(owner);
    return ep;

  }

  public static void createFilter(EditorCommandHandler owner) throws Exception
  {
    // Replaces the owner's XML document; any exception from building the filter reaches the
    // caller.
    owner.setXmlDocument(new XmlFilter(owner));
  }

  public static DomTreePanel createTreeView(EditorCommandHandler owner)
  {
    DomTreePanel tp = new DomTreePanel(owner);
    tp.reloadDocument();
    tp.setName("treeView");
    return tp;
  }

  public static NodePathPanel createAddressBar(EditorCommandHandler owner)
  {
    NodePathPanel np = new NodePathPanel(owner);
    np.setName("docNav");
    return np;
  }

  public static XmlErrorPanel createValidationPane(EditorCommandHandler owner)
  {
    XmlErrorPanel validationPane = new XmlErrorPanel(owner);
    validationPane.setName("validationPane");
    return validationPane;
  }

  public static AttributePanel createAttributeEditPane(EditorCommandHandler owner)
  {
    AttributePanel ap = new AttributePanel(owner);
    ap.setName("attrPane");
    return ap;
  }

  public static XMLActionHandler createActionHandler(final EditorCommandHandler owner)
  {
    XMLActionHandler delegate = new XMLActionHandler(owner);
    return delegate;
  }
}
