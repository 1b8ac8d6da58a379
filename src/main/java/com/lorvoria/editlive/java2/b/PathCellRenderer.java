package com.lorvoria.editlive.java2.b;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * ListCellRenderer which can indicate virtual path names
 *
 */
public class PathCellRenderer extends JLabel implements ListCellRenderer, TableCellRenderer {

	private boolean treeMode = false;
	private Border defaultBorder;

	/**
	 * Opaque so selection backgrounds actually paint. Without a look-and-feel border, an
	 * EmptyBorder from the current insets gives the indentation insets to copy.
	 */
	public PathCellRenderer(boolean treeMode) {
		this.treeMode = treeMode;
		setOpaque(true);
		defaultBorder = getBorder();
		if (defaultBorder == null) {
			defaultBorder = new EmptyBorder(getInsets());
		}
	}

	/**
	 * Render a cell in the list.
	 */
	public Component getListCellRendererComponent(
		JList list,
		Object value,            // value to display
		int index,               // cell index
		boolean isSelected,      // is the cell selected
		boolean cellHasFocus)    // the list and the cell have the focus
	{

		if (value == null && (list == null || list.getModel().getSize()<=0)) {
			setText("");
			setIcon(null);

		} else {
			// A null value in a non-empty model shows the first element.
			if (value == null && list.getModel().getSize()>0) {
				value = list.getModel().getElementAt(0);
			}

			String labelText = String.valueOf(value);

			if (value instanceof PathItem) {
				PathItem item = (PathItem)value;
				labelText = item.getLabel();
			}

			Icon icon = UIManager.getIcon("FileView.fileIcon");

			if (treeMode) {
				// In tree mode, depth 0 or row 0 gets the computer icon and every other row a
				// directory icon.
				if (value instanceof PathItem && ((PathItem)value).getDepth() == 0 || index == 0) {
					icon = UIManager.getIcon("FileView.computerIcon");
				} else {
					icon = UIManager.getIcon("FileView.directoryIcon");
				}
			} else if (labelText.length() > 0 && labelText.charAt(labelText.length() - 1) == '/') {
				// A trailing slash marks a directory. It is stripped for display.
				labelText = labelText.substring(0, labelText.length() - 1);
				icon = UIManager.getIcon("FileView.directoryIcon");
			}

			setText(labelText);
			// A missing look-and-feel icon leaves the icon from the previous cell, since this
			// label is reused.
			if (icon != null) {
				setIcon(icon);
			}
		}

	/** This comes from the default list cell renderer. */

	if (list != null) {
        	// list is null when called from the table renderer, so colours are then set there
        	// instead.
        	if (isSelected) {
            	setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		}
		else {
			setBackground(list.getBackground());
            	setForeground(list.getForeground());
                }
         	setEnabled(list.isEnabled());
          setFont(list.getFont());
      }

		// The indent is depth times the icon width, or 16 without an icon: depth 2 with a 16-pixel
		// icon gives a 32-pixel left inset. Index -1 is never indented.
		if (treeMode && value instanceof PathItem && index >= 0) {
			int iconIndent = 16;
			if (getIcon() != null) {
				iconIndent = getIcon().getIconWidth();
			}
			Insets borderInsets = defaultBorder.getBorderInsets(this);
			setBorder(new EmptyBorder(
				borderInsets.top,
				((PathItem)value).getDepth() * iconIndent,
				borderInsets.bottom,
				borderInsets.right));
		} else {
			setBorder(defaultBorder);
		}
		return this;
	}

	// This methods implements the TableCellRenderer interface
	public Component getTableCellRendererComponent(
		JTable table,
		Object value,              // value to display
		boolean isSelected,        // is the cell selected
		boolean hasFocus,          // the table and the cell have the focus
		int row,                   // row of the cell to render
		int column)                // column of the cell to render
	{
		// Reuses list rendering with no list and the row as index. Table colours and font are then
		// applied on top.
		getListCellRendererComponent(null, value, row, isSelected, hasFocus);

		// This comes from the default table cell renderer
		   if (table != null) {
			   if (isSelected) {
                   setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			}
			else {
				setBackground(table.getBackground());
				setForeground(table.getForeground());
			}

		        setEnabled(table.isEnabled());
	        	setFont(table.getFont());
	       }

		return this;
	}
}
