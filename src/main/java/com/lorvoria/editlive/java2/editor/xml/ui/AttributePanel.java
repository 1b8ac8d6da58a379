package com.lorvoria.editlive.java2.editor.xml.ui;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.languages.Languages;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Table of the current element's attributes, fed by editor events. Selecting a row asks the editor
 * to select that attribute; a value edited in the table is written to the XML document and the
 * view is refreshed.
 */
public class AttributePanel extends JComponent
  implements EventHandler, ListSelectionListener
{
  private EditorCommandHandler commandHandler;
  private AttributeTableModel attributeModel;
  private JTable attributeTable;
  private String currentId;

  public AttributePanel(EditorCommandHandler commandHandler)
  {
    this.commandHandler = commandHandler;
    attributeModel = new AttributeTableModel(this);
    attributeTable = new JTable(attributeModel);
    attributeTable.getTableHeader().setReorderingAllowed(false);
    attributeTable.setSelectionMode(0);
    attributeTable.getSelectionModel().addListSelectionListener(this);

    setLayout(new GridLayout(1, 1));
    add(new JScrollPane(attributeTable));
    this.commandHandler.addView(this);
  }

  public void handleEvent(EditorEvent event)
  {
    switch (event.getType())
    {
      // Event 207 names the current node; for a text or attribute node its element is shown. The
      // table is kept while that is the element shown, as when one of its attributes is selected.
      case 207:
        currentId = event.getStringData();
        if (findElement() != attributeModel.getElement())
          showAttributes();
        break;

      // Event 226 ends each validation, which follows every load and change of the document.
      case 226:
        showAttributes();
        break;
    }
  }

  protected void showAttributes()
  {
    if (attributeTable.isEditing())
      attributeTable.getCellEditor().cancelCellEditing();
    // with no selection, the rows are replaced without selection events
    attributeTable.clearSelection();
    attributeModel.setElement(findElement());
  }

  protected Element findElement()
  {
    Node node = null;
    if (currentId != null && commandHandler.getXmlDocument() != null)
      node = commandHandler.getXmlDocument().getNode(currentId);
    // a text node's or attribute's element; an attribute has no parent node but an owner element
    while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
    {
      if (node.getNodeType() == Node.ATTRIBUTE_NODE)
        node = ((Attr)node).getOwnerElement();
      else
        node = node.getParentNode();
    }
    return (Element)node;
  }

  public void valueChanged(ListSelectionEvent listSelectionEvent)
  {
    int row = attributeTable.getSelectedRow();
    if (!listSelectionEvent.getValueIsAdjusting() && row >= 0 && row < attributeModel.getRowCount())
      commandHandler.dispatchEvent(new EditorEvent(this, 208, XmlFilter.getNodeId(attributeModel.getAttribute(row)), -1));
  }

  /**
   * Writes a value edited in the table to the attribute, then refreshes the view (event 210) so
   * that the form shows it.
   */
  protected void setAttributeValue(Attr attr, String value)
  {
    commandHandler.getXmlDocument().setNodeValue(XmlFilter.getNodeId(attr), value);
    commandHandler.dispatchEvent(new EditorEvent(this, 210, null, -1));
  }

  /**
   * The attributes list runs parallel to the table rows. The editor's own id attribute and
   * namespace declarations are not listed.
   */
  protected static class AttributeTableModel extends DefaultTableModel
  {
    private List attributes = new ArrayList();
    private Element element;
    private final AttributePanel owner;

    public AttributeTableModel(AttributePanel attributePanel)
    {
      super(new String[] { Languages.getString(82), Languages.getString(877) }, 0);
      owner = attributePanel;
    }

    public Element getElement()
    {
      return element;
    }

    public Attr getAttribute(int row)
    {
      return (Attr)attributes.get(row);
    }

    public void setElement(Element element)
    {
      this.element = element;
      while (getRowCount() > 0)
        removeRow(0);
      attributes.clear();

      if (element != null)
      {
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++)
        {
          Attr attr = (Attr)map.item(i);
          if (attr.getName().equals("ephoxid") || attr.getName().equals("xmlns") || attr.getName().startsWith("xmlns:"))
            continue;
          attributes.add(attr);
          addRow(new Object[] { attr.getName(), attr.getValue() });
        }
      }
    }

    public boolean isCellEditable(int row, int column)
    {
      return column == 1;
    }

    public void setValueAt(Object value, int row, int column)
    {
      super.setValueAt(value, row, column);
      Attr attr = getAttribute(row);
      String text = (value == null) ? "" : value.toString();
      if (!text.equals(attr.getValue()))
        owner.setAttributeValue(attr, text);
    }
  }
}
