package com.lorvoria.editlive.java2.editor.xml.ui;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.java2.editor.xml.validation.NodeNamer;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * The document navigator: a row of buttons for the current node and its ancestors, the root
 * first. Clicking one asks the editor to select that node.
 */
public class NodePathPanel extends JComponent
  implements EventHandler
{
  private EditorCommandHandler commandHandler;
  private NodeNamer namer;

  public NodePathPanel(EditorCommandHandler commandHandler)
  {
    this.commandHandler = commandHandler;
    namer = new NodeNamer(commandHandler);
    setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
    this.commandHandler.addView(this);
  }

  public void handleEvent(EditorEvent event)
  {
    switch (event.getType())
    {
      // Event 207 names the current node.
      case 207:
        showPath(event.getStringData());
        break;
    }
  }

  protected void showPath(String id)
  {
    LinkedList path = new LinkedList();
    Node node = null;
    if (id != null && commandHandler.getXmlDocument() != null)
    {
      node = commandHandler.getXmlDocument().getNode(id);
      // a text id that is not indexed is tried as its element
      if (node == null && id.indexOf("#") >= 0)
        node = commandHandler.getXmlDocument().getNode(id.substring(0, id.indexOf("#")));
    }

    while (node != null && node.getNodeType() != Node.DOCUMENT_NODE)
    {
      path.addFirst(node);
      // an attribute has no parent node, so the climb goes through its owner element
      if (node.getNodeType() == Node.ATTRIBUTE_NODE)
        node = ((Attr)node).getOwnerElement();
      else
        node = node.getParentNode();
    }

    removeAll();
    for (int i = 0; i < path.size(); i++)
    {
      if (i > 0)
        add(new JLabel(UIManager.getIcon("Tree.collapsedIcon")));
      add(createButton((Node)path.get(i)));
    }
    revalidate();
    repaint();
  }

  protected JButton createButton(final Node node)
  {
    JButton button = new JButton(namer.getNodeName(node));
    button.setMargin(new Insets(0, 2, 0, 2));
    button.setBorderPainted(false);
    button.setContentAreaFilled(false);
    button.setFocusable(false);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        commandHandler.dispatchEvent(new EditorEvent(NodePathPanel.this, 208, XmlFilter.getNodeId(node), -1));
      }
    });
    return button;
  }
}
