/*
 * Builds a Swing popup menu from item descriptions that the document source returns under a menu
 * key, turning each one into a menu item. Each description is a Hashtable that the ActionHandler
 * resolves into an action and registers under an action key. Flags in the action choose a submenu,
 * checkbox, list submenu or plain item. The key becomes the item's action command, routing clicks
 * back to the ActionHandler, and the item is stored against that key. The constructor must set
 * both fields before buildItems runs, since populate reads the ActionHandler.
 */
package com.lorvoria.editlive.java2.editor.context;

import com.lorvoria.editlive.common.ColorMenuItem;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.ActionMenu;
import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;
import com.lorvoria.editlive.java2.editor.actionhandler.JMenuCallback;
import com.lorvoria.editlive.java2.editor.actionhandler.ToggleButtonCallback;
import com.lorvoria.editlive.java2.URLUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class ContextPopupMenu extends JPopupMenu
    implements ActionMenu.MenuPopulator
{
    private static final Log log =
        LogFactory.getLog("com.lorvoria.editlive.java2.editor.context.ContextPopupMenu");
    private EditorCommandHandler handler;
    private ActionHandler actions;

    /**
     * The ActionHandler is taken from the handler before buildItems, because each populate call
     * resolves and registers actions through it.
     */
    public ContextPopupMenu(EditorCommandHandler handler)
    {
        this.handler = handler;
        actions = handler.getEditorStateView();
        buildItems();
    }

    protected void buildItems()
    {
        Enumeration items = handler.getDocumentSource().getElements(getMenuKey()).elements();
        while (items.hasMoreElements())
        {
            Hashtable item = (Hashtable) items.nextElement();
            String menuTitle = (String) item.get("name");
            if (menuTitle != null) {
              // Looks up a node under the menu key plus ".submenu", e.g.
              // "shortcutMenu.shrtMenu.submenu", by the entry's name; when found it is stored in
              // the entry under "node" before populate sees it.
              Node node = handler.getDocumentSource().findNode(new StringBuffer().append(getMenuKey()).append(".submenu").toString(), menuTitle);
              if (node != null)
                item.put("node", node);
            }
            // The result is ignored, so an entry that cannot be resolved or has no text and no
            // icon is silently skipped.
            populate(item, this);
        }
    }

    /**
     * Subclasses override this to build their menu from a different set of entries.
     */
    protected String getMenuKey()
    {
        return "shortcutMenu.shrtMenu";
    }

    /**
     * Returns true when a separator entry was handled or an item was added to submenu; returns
     * false when the action does not resolve or the finished item has neither text nor an icon.
     */
    public boolean populate(Hashtable item, JComponent submenu)
    {
        if ("shrtMenuSeparator".equalsIgnoreCase(((String) item.get("XMLID")))) {
            // A separator is added only after some component and never straight after another
            // separator, so leading and doubled separators are dropped.
            if (getComponentCount() > 0) {
                if (!(getComponent(getComponentCount() - 1) instanceof JSeparator)) {
                    addSeparator();
                }
            }
            return true;
        }

        Hashtable action = actions.resolveAction(item);

        if (action == null) {
            return false;
        }

        JMenuItem mItem;
        // The action is registered before its item kind is chosen, because list entries give the
        // same key to every child item.
        String actionKey = actions.registerAction(action);

        if ("true".equals(action.get("isSubMenu"))) { // Sub menu
            // The ActionMenu gets this object as its populator for its own entries.
            mItem = new ActionMenu(actions, this);

        } else if ("true".equalsIgnoreCase((String) action.get("isToggle"))){

            mItem = new JCheckBoxMenuItem();

            if ("true".equalsIgnoreCase((String) action.get("selected")))
                mItem.setSelected(true);

        } else if ("true".equalsIgnoreCase(
            (String) action.get("islist"))) {

            boolean isColor = false;

            if ("true".equalsIgnoreCase(
                (String) action.get("iscolor"))) {
                isColor = true;
            }

            mItem = new JMenu();
            // Setting the list callback here keeps the default toggle callback below from being
            // applied.
            action.put("callback", JMenuCallback.getInstance());

            List comboItems = actions.getComboItems(action);

            // Grouping the children makes them mutually exclusive: selecting one clears the rest.
            ButtonGroup group = new ButtonGroup();

            for (Iterator i = comboItems.iterator(); i.hasNext(); ) {
                // Index 1 of each combo row is used as the child's label.
                String[] cItem = (String[]) i.next();
                JMenuItem mi;

                if (isColor) {
                    mi = new ColorMenuItem(cItem[1]);
                }
                else {
                    mi = new JCheckBoxMenuItem(cItem[1]);
                }
                group.add(mi);
                // Every child carries the parent's action key, so the children differ only in
                // their labels.
                mi.setActionCommand(actionKey);
                mi.addActionListener(actions);
                ( (JMenu) mItem).add(mi);

            }
        } else {
            mItem = new JMenuItem();
        }

        if (action.get("callback") == null) { // default: toggle button
            action.put("callback", ToggleButtonCallback.getInstance());
        }

        if ("false".equalsIgnoreCase((String) action.get("enabled"))) {
            mItem.setEnabled(false);
        }

        String menuItemText = (String) action.get("text");

        // A plain JMenuItem is never selected, so any "offText" it has always replaces "text".
        if (!mItem.isSelected() && action.get("offText") != null)
            menuItemText = (String) action.get("offText");

        if (menuItemText != null) {
            char mnem = 0;
            // The character after the first "&" becomes the mnemonic and the "&" is removed, e.g.
            // "&Copy" gives text "Copy" with mnemonic 'C'.
            if(menuItemText.indexOf("&") > -1) {
                mnem =  menuItemText.charAt(menuItemText.indexOf("&") + 1);
                menuItemText = new StringBuffer().append(menuItemText.substring(0, menuItemText.indexOf("&"))).append( menuItemText.substring(menuItemText.indexOf("&") + 1, menuItemText.length())).toString();
            }
            mItem.setText(menuItemText);
            // A whitespace character after the "&" sets no mnemonic.
            if (!Character.isWhitespace(mnem)) {
                mItem.setMnemonic(mnem);
            }
        }

        String imageURL = (String) action.get("imageURL");

        // Image URLs without a colon are resolved against the page URL

        if (imageURL != null && !imageURL.equals("") &&
            ( (imageURL.toLowerCase().indexOf(":")) < 0)) {
          imageURL = URLUtils.resolveUrl(handler.getPageUrl().toExternalForm(),
                                      imageURL);
        }

        if ( (imageURL != null) && (!imageURL.equals("")))
        {
          try
          {
            java.net.URL url = new java.net.URL(imageURL);
            mItem.setIcon(new ImageIcon(url));
          }
          catch (Exception e)
          {
            // A bad URL or failed load is logged, and the item is still built, without an icon.
            log.error("Failed to retrieve toolbar button image: " +
                             imageURL, e);
          }
        }

        mItem.setActionCommand(actionKey);

        mItem.addActionListener(actions);

        // The listener is attached even when the item is then rejected here for lacking both text
        // and icon.
        if ( ( (mItem.getText() != null) && !mItem.getText().equals("")) ||
            mItem.getIcon() != null) {
            submenu.add(mItem);
            // Records the item against its action key in the ActionHandler.
            actions.putValue(actionKey, mItem);
            return true;
        }

        return false;
    }
}
