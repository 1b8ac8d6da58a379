/*
 * Shows XML validation errors in a table, one row per error, and links the selected row back to
 * the editor. The panel registers itself as a view with the command handler. Event type 213 adds
 * an error unless one for the same related node is already listed, and 214 empties the table.
 * Selecting a row dispatches event 208 with that error's node id. ErrorTableModel keeps a list of
 * errors parallel to its rows, and addError and clearErrors change both together so that row i and
 * getError(i) match.
 */
package com.lorvoria.editlive.java2.editor.xml.ui;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.java2.editor.xml.validation.XmlValidationError;
import com.lorvoria.editlive.languages.Languages;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class XmlErrorPanel extends JComponent
  implements EventHandler, ListSelectionListener
{
  private EditorCommandHandler commandHandler;
  private ErrorTableModel errorModel;
  private JTable errorTable;

  public XmlErrorPanel(EditorCommandHandler commandHandler)
  {
    errorModel = new ErrorTableModel(this);
    errorTable = new JTable(errorModel);

    this.commandHandler = commandHandler;
    setLayout(new GridLayout(1, 1));
    // 22 and 30 are the Swing constants for an always-shown vertical scrollbar and a horizontal
    // one shown only as needed.
    add(new JScrollPane(errorTable, 22, 30));
    this.commandHandler.addView(this);
    errorTable.setCellSelectionEnabled(false);
    errorTable.setRowSelectionAllowed(true);
    errorTable.setColumnSelectionAllowed(false);
    errorTable.getSelectionModel().addListSelectionListener(this);
    // Mode 0 is single selection, so getSelectedRow names the one chosen row; auto-resize mode 3
    // lets only the last column absorb width changes.
    errorTable.setSelectionMode(0);
    errorTable.setAutoResizeMode(3);
    errorTable.setShowGrid(true);
    errorTable.setShowHorizontalLines(false);
    errorTable.setShowVerticalLines(true);
    errorTable.setOpaque(true);
    errorTable.getTableHeader().setReorderingAllowed(false);
    // The icon column is capped at 16 pixels and the node-name column at 100, neither resizable,
    // leaving the message column the remaining width.
    errorTable.getColumnModel().getColumn(0).setMaxWidth(16);
    errorTable.getColumnModel().getColumn(0).setResizable(false);
    errorTable.getColumnModel().getColumn(1).setPreferredWidth(100);
    errorTable.getColumnModel().getColumn(1).setMaxWidth(100);
    errorTable.getColumnModel().getColumn(1).setResizable(false);
  }

  public void handleEvent(EditorEvent event)
  {
    switch (event.getType())
    {
      case 213:
        addErrorRow(event.getData());
        break;

      case 214:
        errorModel.clearErrors();
        break;
    }

  }

  protected void addErrorRow(Object eventData)
  {
    // Duplicates are found by a linear scan comparing related nodes by identity. Only the first
    // error reported for a node is shown, and two errors with null nodes also count as duplicates.
    XmlValidationError validationError = (XmlValidationError)eventData;
    for (int i = 0; i < errorModel.getRowCount(); i++)
    {
      XmlValidationError testError = errorModel.getError(i);
      if (validationError.getRelatedNode() == testError.getRelatedNode())
        return;
    }

    errorModel.addError(validationError);
  }

  public void valueChanged(ListSelectionEvent listSelectionEvent)
  {
    // Selection events with no selected row, such as the one from clearSelection, report -1 and
    // are ignored.
    if ((errorTable.getSelectedRow() >= 0) && (errorTable.getSelectedRow() < errorModel.getRowCount()))
    {
      XmlValidationError error = errorModel.getError(errorTable.getSelectedRow());
      if (error != null)
      {
        String nodeId = XmlFilter.getNodeId(error.getRelatedNode());
        commandHandler.dispatchEvent(new EditorEvent(this, 208, nodeId, -1));
      }
    }
  }

  protected static class ErrorTableModel extends DefaultTableModel
  {
    private Icon icon;
    private List errors;
    private final XmlErrorPanel owner;

    public ErrorTableModel(XmlErrorPanel xmlErrorPanel)
    {
      // An icon column with a blank header followed by two localized headers; the table starts
      // with no rows.
      super(new String[] { " ", Languages.getString(876), Languages.getString(56) }, 0);

      owner = xmlErrorPanel;
      icon = new ImageIcon(getClass().getResource("error16.gif"));
      errors = new ArrayList();
    }

    public void addError(XmlValidationError error)
    {
      errors.add(error);
      addRow(new Object[] { icon, error.getNodeName(), error.getMessageText() });
    }

    public XmlValidationError getError(int row)
    {
      return (XmlValidationError)errors.get(row);
    }

    /**
     * Declaring column 0 as ImageIcon makes JTable render the icon rather than its text.
     */
    public Class getColumnClass(int columnNo)
    {
      switch (columnNo)
      {
        case 0:
          return ImageIcon.class;
      }

      return String.class;
    }

    public void clearErrors()
    {
      // Clearing the selection first means the selection events raised while rows are removed see
      // no selected row and dispatch nothing.
      owner.errorTable.clearSelection();
      while (getRowCount() > 0)
        removeRow(0);

      errors.clear();
    }

    public boolean isCellEditable(int i, int j)
    {
      return false;
    }
  }

}
