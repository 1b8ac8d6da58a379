/*
 * Thumbnail accessory for a JFileChooser. It listens for selected-file changes, keeps the new
 * file, and loads and paints a preview image centered in a 100x50 preferred area. When no icon is
 * cached yet, the image is loaded at paint time.
 */
package com.lorvoria.editlive.common;

import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

public class ImagePreviewPanel extends JComponent implements PropertyChangeListener  {
   ImageIcon icon = null;

   File file = null;

   public ImagePreviewPanel(JFileChooser fc)  {
      setPreferredSize(new Dimension(100, 50));
      fc.addPropertyChangeListener(this);
   }

   public void loadIcon() {
      if (file == null)  {
         return;
      }
      ImageIcon tmpIcon = new ImageIcon(file.getPath());
      // Images wider than 90 pixels are scaled to width 90, and height -1 keeps the aspect ratio,
      // so 180x120 becomes 90x60.
      if (tmpIcon.getIconWidth() > 90)   {
        icon = new ImageIcon(tmpIcon.getImage().getScaledInstance(90, -1,
          java.awt.Image.SCALE_DEFAULT ));
      } else   {
        icon = tmpIcon;
      }
    }

   public void propertyChange(PropertyChangeEvent e) {
      String prop = e.getPropertyName();
      if (prop.equals("SelectedFileChangedProperty"))  {
        file = (File)e.getNewValue();
        // While the panel is hidden, only the file is recorded; paintComponent loads the icon
        // later if none is cached.
        if (isShowing())   {
          loadIcon();
          repaint();
        }
     }
   }

   public void paintComponent(final Graphics g) {
      if (icon == null)   {
         loadIcon();
      }
      if (icon != null)   {
            int x = getWidth()/2 - icon.getIconWidth()/2;
            int y = getHeight()/2 - icon.getIconHeight()/2;
            // Clamps the position so a tall image starts at the top and a wide one keeps a 5-pixel
            // left margin; a 90-wide icon in a 100-wide panel gives x = 5.
            if (y < 0)   {
              y = 0;
            }
            if (x < 5)   {
              x = 5;
            }
            icon.paintIcon(this, g, x, y);
     }
   }
}
