/*
 * Builds a menu whose items are rebuilt each time its popup is about to show. Commands of the
 * previous items are unregistered from the action handler and the items removed. Each Hashtable in
 * the handler's toolbar item list for this menu's action command then goes to the populator, which
 * adds items to this menu.
 */
package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;
import com.lorvoria.editlive.languages.Languages;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ActionMenu extends JMenu {
   private ActionHandler actions;
   private MenuPopulator handler;
   public interface MenuPopulator {
      boolean populate(Hashtable hTable, JComponent menu);   
   }
   public ActionMenu(ActionHandler actions, MenuPopulator handler) {
      this.actions = actions;
      this.handler = handler;
   }
   public void setPopupMenuVisible(boolean popup) {
      if (popup) {
         for (int i = 0; i < getItemCount(); i++) {
             actions.unregisterAction(getItem(i).getActionCommand());
         }

         removeAll();
         Iterator items = ((List) actions.getToolbarItems(getActionCommand())).iterator();
         while (items.hasNext()) {
            handler.populate((Hashtable)items.next(), this);
         }        
 
         // If the populator added nothing, one disabled item is shown so the popup never opens
         // empty.
         if (getItemCount() == 0) {
            JMenuItem item = new JMenuItem(Languages.getString(852));
            item.setEnabled(false);
            add(item);
         }         
      }
      super.setPopupMenuVisible(popup);
   }
}
