/*
 * Keeps a Swing menu of options in step with the editor, using the action handler's combo items,
 * each a String pair of stored value then display text. A click goes through lookupValue or
 * getOptions, which map the clicked item's text back to a value or an action table. updateMenu
 * runs the other way: it checks the item for the current value, or for the index if the value is
 * not listed. If neither matches, it appends a temporary checked item. The shared singleton
 * records that item so the next update removes it first.
 */
package com.lorvoria.editlive.java2.editor.actionhandler;

import com.lorvoria.editlive.common.WeakValueMap;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JMenuCallback implements MenuCallback
{
    private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.actionhandler.JMenuCallback");
    private static final JMenuCallback INSTANCE = new JMenuCallback();
    /**
     * Each menu is weakly keyed to the key of the extra item added for it, so a menu dropped
     * elsewhere does not stay reachable through this map.
     */
    private Map keysByMenu = new WeakHashMap();
    /**
     * Maps that key to the extra item, so updateMenu can find and remove it again.
     */
    private Map itemsByKey = new WeakValueMap();
    private JMenuCallback()
    {
    }

    public static JMenuCallback getInstance()
    {
        return INSTANCE;
    }

    /**
     * Matches the clicked button's text to a combo item's display text, ignoring case, and returns
     * that item's value; for item {"3", "Heading 3"} a click on "heading 3" returns "3" and sets
     * selIndex[0] to 3. Returns null if the source is not a button or no text matches.
     */
    public String lookupValue(java.awt.event.ActionEvent e, ActionHandler handler, int[] selIndex)
    {
        if(e.getSource() != null && e.getSource() instanceof javax.swing.AbstractButton)
        {
            List comboItems = handler.getComboItems(handler.resolveActionByKey(e.getActionCommand()));
            String itemText = ((javax.swing.AbstractButton) e.getSource()).getText();
            for(int i = 0; i < comboItems.size(); i++)
            {
                String[] item = (String[]) comboItems.get(i);
                if(item[1].equalsIgnoreCase(itemText))
                {
                    try
                    {
                        // A value that is not a number, such as a font name, leaves selIndex
                        // unchanged but is still returned.
                        selIndex[0] = Integer.parseInt(item[0]);
                    }
                    catch(NumberFormatException nfe)
                    {
                        LOG.trace("Could not parse value: " + item[0], nfe);
                    }
                    return item[0];
                }
            }
            LOG.debug("Return null");
        }

        return null;
    }

    public void updateMenu(Object value,                 // Current font/format/whatever name
                           int selIndex,
                           ActionHandler actionHandler,
                           Object component,             // the JMenu to update
                           Hashtable actionProperties)   // options listing the menu items
    {
        if(component != null)
        {
            JMenu jmenu = (JMenu) component;

            // Clears every check first, so an item checked by the last update does not stay
            // checked when nothing matches now.
            for(int i = 0; i < jmenu.getItemCount(); i++)
            {
                jmenu.getItem(i).setSelected(false);
            }

            // Drops the fallback item left by the previous update before matching, so at most one
            // such item exists per menu.
            if (keysByMenu.containsKey(jmenu))
            {
                Object key = keysByMenu.get(jmenu);
                jmenu.remove((JMenuItem) itemsByKey.get(key));
                keysByMenu.remove(jmenu);
                itemsByKey.remove(key);
            }

            //update by value, and then by index if that fails.
            boolean matchFound = selectMatchingItems(value, actionHandler, jmenu, actionProperties);
            // Falls back to the index as text, so a value of "7" is not listed but selIndex 2
            // still checks the item whose value is "2".
            if (!matchFound) matchFound = selectMatchingItems("" + selIndex, actionHandler, jmenu, actionProperties);

            if (!matchFound)
            {
                JMenuItem newSelectedItem = new JCheckBoxMenuItem(value + "");
                newSelectedItem.setSelected(true);
                jmenu.add(newSelectedItem);

                // A new anonymous object for each fallback item; it does not override equals, so
                // each key is distinct and only the same object finds the item again.
                Comparable key = new Comparable()
                {
                    public int compareTo(Object obj)
                    {
                        return hashCode() - obj.hashCode();
                    }

                };
                keysByMenu.put(jmenu, key);
                itemsByKey.put(key, newSelectedItem);
            }
        }
    }

    /**
     * For each combo item whose value equals the given value, ignoring case, checks the menu items
     * whose text equals its display text exactly (case matters here) and unchecks the rest.
     * Returns false at once for a null value.
     */
    private boolean selectMatchingItems(Object value, ActionHandler actionHandler, JMenu jmenu, Hashtable actionProperties)
    {
        boolean matchFound = false;
        if (value != null)
        {
            List comboItems = actionHandler.getComboItems(actionProperties);
            for(int i = 0; i < comboItems.size(); i++)
            {
                String[] item = (String[]) comboItems.get(i);
                if(item[0].toString().equalsIgnoreCase(value.toString()))
                {
                    for(int j = 0; j < jmenu.getItemCount(); j++)
                    {
                        JMenuItem menuItem = jmenu.getItem(j);

                        if(menuItem.getText().equals(item[1]))
                        {
                            menuItem.setSelected(true);
                            matchFound = true;
                        }
                        else
                        {
                            menuItem.setSelected(false);
                        }
                    }
                }
            }
        }

        return matchFound;
    }

    /**
     * The component must be a JMenu, or the cast throws.
     */
    public void setEnabled(boolean enable, Object component, java.util.Hashtable actionProperties, ActionHandler actionHandler)
    {
        ((javax.swing.JMenu) component).setEnabled(enable);
    }

    /**
     * Finds the clicked item's combo entry as lookupValue does, then returns the action keyed by
     * that entry's value, or else the action keyed by the event's own command. Returns null if no
     * text matches.
     */
    public Hashtable getOptions(java.awt.event.ActionEvent e, ActionHandler actionHandler)
    {
        if(e.getSource() != null && e.getSource() instanceof javax.swing.AbstractButton)
        {
            List comboItems = actionHandler.getComboItems(actionHandler.resolveActionByKey(e.getActionCommand()));
            for(int i = 0; i < comboItems.size(); i++)
            {
                String[] item = (String[]) comboItems.get(i);
                if(item[1].equalsIgnoreCase(((javax.swing.AbstractButton) e.getSource()).getText()))
                {
                    Hashtable action = actionHandler.getActionByKey(item[0]);
                    if(action == null)
                    {
                        action = actionHandler.getActionByKey(e.getActionCommand());
                    }
                    return action;
                }
            }
            LOG.debug("Return null");
        }
        return null;

    }
}
