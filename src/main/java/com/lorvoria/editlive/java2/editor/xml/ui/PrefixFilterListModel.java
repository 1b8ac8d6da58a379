/*
 * List model holding the items of a fixed collection whose text starts with a prefix, ignoring
 * case; the constructor fills it with every item.
 */
package com.lorvoria.editlive.java2.editor.xml.ui;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.DefaultListModel;

public class PrefixFilterListModel extends DefaultListModel
{
  private String prefix = null;
  private Collection items;

  public PrefixFilterListModel(Collection items)
  {
    this.items = items;
    filterByPrefix("");
  }

  public void filterByPrefix(String prefix)
  {
    if (prefix == null)
      prefix = "";

    if (this.prefix != null && prefix.equalsIgnoreCase(this.prefix))
      return;

    // Without a stored prefix, or when the new one doesn't extend it, the list is rebuilt from the
    // whole collection.
    if (this.prefix == null || !prefix.startsWith(this.prefix))
    {
      removeAllElements();

      Iterator i = items.iterator();
      while(i.hasNext())
      {
        Object item = i.next();
        if (item.toString().toLowerCase().startsWith(prefix.toLowerCase()))
          addElement(item);
      }
    }
    else
    {
      // Narrowing walks backwards so each remove leaves the indices still to visit unchanged.
      for (int itemNum = getSize() - 1; itemNum >= 0; itemNum--)
      {
        if (!getElementAt(itemNum).toString().toLowerCase().startsWith(prefix.toLowerCase()))
          remove(itemNum);
      }
    }
  }
}
