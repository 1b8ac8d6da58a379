/*
 * Declares a pluggable item that registers with an ItemContext, transforms a Map and supplies a
 * label, icon, component and enabled state.
 */
package com.lorvoria.editlive.item;

import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public interface ExtendedItem {

  public void register(ItemContext context);

  public Map transform(Map in);
  
  public String getLabel();
  
  public ImageIcon getIcon();
  
  public JComponent getComponent();
  
  public void setEnabled(boolean b);
    
}
