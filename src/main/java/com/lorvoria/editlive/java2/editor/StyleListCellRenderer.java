/*
 * Builds one reused panel per list cell, showing the style name at the left and a paragraph or
 * character icon at the right, coloured to match the list's selection state.
 */
package com.lorvoria.editlive.java2.editor;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

public class StyleListCellRenderer extends JPanel implements ListCellRenderer {
   Icon paragraphIcon;
   Icon characterIcon;
             
   public StyleListCellRenderer() {
      setOpaque(true);
      setLayout(new BorderLayout());
      // Both icons are looked up as resources relative to this class's package.
      paragraphIcon = new ImageIcon(this.getClass().getResource("images/para12.gif"));
      characterIcon = new ImageIcon(this.getClass().getResource("images/char12.gif"));
      setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
   }  
   
   
   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // The same panel is returned for every cell, so the labels added for the previous cell must
      // be cleared first.
      removeAll();
      if (value == null) {
         // A null entry is shown as the "Normal" style.
         value = new String("Normal");
      }
      JLabel name = null;
      if (value.toString().toLowerCase().startsWith("span.")) {
         // Only the leading "span" is dropped and the original case is kept, so "SPAN.Note" shows
         // as ".Note".
         name = new JLabel(value.toString().substring("span".length()));
      }
      else {
         name = new JLabel(value.toString());
      }
      
      name.setHorizontalTextPosition(SwingConstants.LEFT);
      name.setHorizontalAlignment(SwingConstants.LEFT);
      JLabel icon = null;
      
      // A negative index, as a combo box passes for its closed display, gets an empty label and so
      // no icon.
      if (index >= 0) {
         if (value.toString().toLowerCase().startsWith("span")) {
            icon = new JLabel(characterIcon);
         }
         else {
            icon = new JLabel(paragraphIcon);
         }
      }
      else {
         icon = new JLabel();
      }
      icon.setHorizontalAlignment(SwingConstants.RIGHT);
      
      // Colours are set on the panel and both labels so the whole row shows the same selected or
      // plain look.
      if (isSelected) {
         setBackground(list.getSelectionBackground());
         setForeground(list.getSelectionForeground());
         name.setBackground(list.getSelectionBackground());
         name.setForeground(list.getSelectionForeground());
         icon.setBackground(list.getSelectionBackground());
         icon.setForeground(list.getSelectionForeground());
      }
      else {
         setBackground(list.getBackground());
         setForeground(list.getForeground());
         name.setBackground(list.getBackground());
         name.setForeground(list.getForeground());
         icon.setBackground(list.getBackground());
         icon.setForeground(list.getForeground());
      }
      add(name, BorderLayout.WEST); 
      add(icon, BorderLayout.EAST); 
      
      return this;
   }
}
