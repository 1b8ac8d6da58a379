/*
 * Declares an item source that accepts ItemHandle listeners, transforms a Map and supplies a
 * label, icon and component.
 */
package com.lorvoria.editlive.item;

import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public interface ItemProvider {
  public void addListener(ItemHandle listener);
  public Map transform(Map in);
  public String getLabel();
  public ImageIcon getIcon();
  public JComponent getComponent();
}
