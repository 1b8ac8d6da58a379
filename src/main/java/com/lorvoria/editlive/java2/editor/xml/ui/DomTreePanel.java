package com.lorvoria.editlive.java2.editor.xml.ui;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.java2.editor.xml.validation.NodeNamer;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tree of the XML document's elements and text, fed by editor events. It follows the current node,
 * and selecting a tree node asks the editor to select that node.
 */
public class DomTreePanel extends JComponent
  implements EventHandler, TreeSelectionListener
{
  private EditorCommandHandler commandHandler;
  private NodeNamer namer;
  private JTree tree;
  private DefaultTreeModel treeModel;
  /**
   * DOM node to its tree node, rebuilt by reloadDocument.
   */
  private Map treeNodes = new HashMap();
  private String currentId;
  /**
   * Set while the tree follows the editor, so that selection is not sent back as a request.
   */
  private boolean following = false;

  public DomTreePanel(EditorCommandHandler commandHandler)
  {
    this.commandHandler = commandHandler;
    namer = new NodeNamer(commandHandler);
    treeModel = new DefaultTreeModel(null);
    tree = new JTree(treeModel);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.addTreeSelectionListener(this);

    // The caller puts the panel in a scroll pane, so the tree is added without one.
    setLayout(new GridLayout(1, 1));
    add(tree);
    this.commandHandler.addView(this);
  }

  /**
   * Builds the tree again from the XML document, keeping the expanded nodes and the selection.
   */
  public void reloadDocument()
  {
    List expanded = new ArrayList();
    if (treeModel.getRoot() != null)
    {
      Enumeration paths = tree.getExpandedDescendants(new TreePath(treeModel.getRoot()));
      while (paths != null && paths.hasMoreElements())
        expanded.add(((DefaultMutableTreeNode)((TreePath)paths.nextElement()).getLastPathComponent()).getUserObject());
    }

    treeNodes.clear();
    Document document = commandHandler.getXmlDocument() == null ? null : commandHandler.getXmlDocument().getDocument();
    DefaultMutableTreeNode root = null;
    if (document != null && document.getDocumentElement() != null)
      root = createTreeNode(document.getDocumentElement());

    following = true;
    treeModel.setRoot(root);
    for (int i = 0; i < expanded.size(); i++)
    {
      DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treeNodes.get(expanded.get(i));
      if (treeNode != null)
        tree.expandPath(new TreePath(treeNode.getPath()));
    }
    following = false;
    showNode(currentId);
  }

  /**
   * Elements and text that is not only whitespace are shown; attributes are shown by the attribute
   * pane.
   */
  protected DefaultMutableTreeNode createTreeNode(Node node)
  {
    DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node) {
      public String toString()
      {
        return namer.getNodeName((Node)getUserObject());
      }
    };
    treeNodes.put(node, treeNode);

    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE ||
          (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() > 0))
        treeNode.add(createTreeNode(child));
    }
    return treeNode;
  }

  /**
   * Selects and shows the tree node of the given id, or of the nearest shown node above it.
   */
  protected void showNode(String id)
  {
    Node node = null;
    if (id != null && commandHandler.getXmlDocument() != null)
    {
      node = commandHandler.getXmlDocument().getNode(id);
      // a text id that is not indexed is tried as its element
      if (node == null && id.indexOf("#") >= 0)
        node = commandHandler.getXmlDocument().getNode(id.substring(0, id.indexOf("#")));
    }

    DefaultMutableTreeNode treeNode = null;
    while (node != null && treeNode == null)
    {
      treeNode = (DefaultMutableTreeNode)treeNodes.get(node);
      // an attribute has no parent node, so the climb goes through its owner element
      if (node.getNodeType() == Node.ATTRIBUTE_NODE)
        node = ((Attr)node).getOwnerElement();
      else
        node = node.getParentNode();
    }

    following = true;
    if (treeNode != null)
    {
      TreePath path = new TreePath(treeNode.getPath());
      tree.setSelectionPath(path);
      tree.scrollPathToVisible(path);
    }
    else
      tree.clearSelection();
    following = false;
  }

  public void handleEvent(EditorEvent event)
  {
    switch (event.getType())
    {
      // Event 207 names the current node.
      case 207:
        currentId = event.getStringData();
        showNode(currentId);
        break;

      // Event 226 ends each validation, which follows every load and change of the document.
      case 226:
        reloadDocument();
        break;
    }
  }

  public void valueChanged(TreeSelectionEvent treeSelectionEvent)
  {
    if (following || tree.getSelectionPath() == null)
      return;
    Node node = (Node)((DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent()).getUserObject();
    commandHandler.dispatchEvent(new EditorEvent(this, 208, XmlFilter.getNodeId(node), -1));
  }
}
