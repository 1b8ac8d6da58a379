/*
 * Builds a Swing panel of toolbars from the XML configuration held by the command handler, with
 * one non-floatable JToolBar per "toolbars" element stacked in a single column. ToolbarLoader
 * reads each toolbar's items and passes them to addToolbarItem, which turns each one into a
 * separator, a group of items, a toggle, a plain button, a color popup button, a combo box or a
 * lookup combo. Each component is registered with the ActionHandler under its command ID and added
 * to its bar through the event queue, and a bar that ends up with no items is removed again. The
 * panel is also the MenuCallback for its list items: lookupValue and getOptions turn a combo
 * selection into a value or an action, while updateMenu and setEnabled push editor state back into
 * the combos and color buttons. Mouse and focus listeners switch border painting on hover, focus
 * and selection.
 */
package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.TwoToneBorder;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;
import com.lorvoria.editlive.java2.editor.actionhandler.JMenuCallback;
import com.lorvoria.editlive.java2.editor.actionhandler.MenuCallback;
import com.lorvoria.editlive.java2.editor.actionhandler.ToggleButtonCallback;
import com.lorvoria.editlive.java2.editor.color.ColorPopupMenu;
import com.lorvoria.editlive.java2.xmlconfig.XMLConfig;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class EditorToolbar extends JPanel implements MouseListener, FocusListener, MenuCallback
{
    /**
     * Applied as the minimum, maximum and preferred size of every AbstractButton built in
     * addToolbarItem; combo boxes keep their own sizes.
     */
    private static final Dimension buttonSize = new Dimension(22, 22);
    /**
     * Size of the etched separator that addEtchedSeparator places between 2-pixel gaps.
     */
    private static final Dimension separatorSize = new Dimension(2, 23);

    // Normal logging
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.EToolbar");

    // Instance variables
    private EditorCommandHandler commandHandler;
    /**
     * Registers and resolves the configured actions, listens to every button and combo except
     * color buttons, and stores each added component by command ID.
     */
    private ActionHandler toolbarModel;
    /**
     * Maps the name of each entry under a customToolbarComboBox to the command ID registered for
     * it; getOptions uses it to return the selected entry's own action instead of the combo's
     * action.
     */
    private Map comboValues =  new HashMap();
    /**
     * True at the start of each toolbar and right after a separator, and cleared once an item is
     * added, so addToolbarItem never puts a separator first on a bar or two separators in a row.
     */
    private boolean separatorPending =  false;
    private boolean deferLoad = true;
    /**
     * Per combo, the extra item that updateMenu appended for an unmatched value, so the next
     * update can remove it first; each combo holds at most one such item.
     */
    private Map selectedComboValues =  new HashMap();

    public EditorToolbar(EditorCommandHandler commandHandler, ActionHandler toolbarModel, boolean deferLoad)
    {
        this.commandHandler = commandHandler;
        this.toolbarModel = toolbarModel;
        this.deferLoad = deferLoad;

        // Zero rows with one column lets any number of toolbars stack as full-width rows, in the
        // order they are added.
        setLayout(new GridLayout(0, 1));

        setBorder(null);
        Insets insets = getInsets();

        insets.top = 0;
        insets.bottom = 0;
        insets.left = 0;
        insets.right = 0;

        // Deferred loading hands the loader to a pooled worker. Otherwise the
        // whole toolbar is built inside the constructor.
        if (deferLoad)
            commandHandler.getStateHolder().acquire().execute(new ToolbarLoader());
        else
            new ToolbarLoader().run();
    }

    /**
     * For each "toolbars" element the bar is created with the toolbar's name as its title and
     * added to the panel before it is filled; because the add is queued ahead of the remove in
     * populateToolbar, an empty bar is added and then taken away, in that order, on the event
     * thread.
     */
    protected class ToolbarLoader implements Runnable
    {
        public void run()
        {
            XMLConfig cfg = commandHandler.getDocumentSource();
            Vector toolbars = cfg.getElements("toolbars");
            for (int i = 0; i < toolbars.size(); i++)
            {
                Hashtable toolbar = (Hashtable) toolbars.get(i);

                final JToolBar bar = new JToolBar((String) toolbar.get("name"));
                bar.setFloatable(false);
                bar.setBorder(new TwoToneBorder());

                Runnable runnable = new Runnable()
                {
                    public void run()
                    {
                        add(bar);
                    }
                };

                // When loading already runs on the event thread the add happens at once; from a
                // worker thread the panel must be changed through the event queue.
                if (SwingUtilities.isEventDispatchThread())
                {
                    runnable.run();
                }
                else
                {
                    SwingUtilities.invokeLater(runnable);
                }

                populateToolbar(toolbar, cfg, bar);
            }
        }

        /**
         * Example: a toolbar named "Tables" is matched under "toolbars.toolbar", and its combo
         * nodes are then looked up under "toolbars.Tables.toolbarComboBox"; formatToolbar instead
         * gets an empty name, so it is matched under "toolbars.formatToolbar" and its combo nodes
         * under "toolbars.formatToolbar.toolbarComboBox".
         */
        private void populateToolbar(Hashtable toolbar, XMLConfig cfg, JToolBar bar)
        {
            String populatePrefix = new String("toolbars.toolbar");

            if (((String)toolbar.get("XMLID")).equalsIgnoreCase("formatToolbar") || ((String)toolbar.get("XMLID")).equalsIgnoreCase("commandToolbar"))
            {
                // This blanks the name in the shared config hashtable, so every later path
                // concatenation for this toolbar uses the empty name; the JToolBar already took
                // the original name as its title.
                toolbar.put("name", "");
                populatePrefix = new String("toolbars." + (String) toolbar.get("XMLID"));
            }

            Vector items = cfg.getElementsMatching(populatePrefix, (String) toolbar.get("name"));

            // After matching, the prefix is cut back to "toolbars." so that prefix plus name gives
            // the path of the toolbar's own element.
            if (populatePrefix.equals("toolbars.toolbar"))
                populatePrefix = new String("toolbars.");

            boolean buttonAdded =  false;
            // Reset for each toolbar so a separator at the top of this toolbar is dropped,
            // whatever state the previous toolbar left behind.
            separatorPending = true;

            for (int j = 0; j < items.size(); j++)
            {
                Hashtable item = (Hashtable) items.get(j);

                String itemID = (String) item.get("name");
                // Named items get their toolbarComboBox config node attached under "node" when a
                // node is found.
                if (itemID != null)
                {
                    Node itemNode = commandHandler.getDocumentSource().findNode(populatePrefix + (String)toolbar.get("name") + ".toolbarComboBox", itemID);
                    if(itemNode != null)
                        item.put("node", itemNode);
                }

                // Each entry of a custom combo is registered as its own action and recorded in
                // comboValues by name; the node found under customToolbarComboBox replaces any
                // node attached above.
                if ("customToolbarComboBox".equalsIgnoreCase((String) item.get("XMLID")))
                {
                    item.put("islist", "true");
                    Vector comboItems = commandHandler.getDocumentSource().getElementsMatching(populatePrefix + (String) toolbar.get("name") + ".customToolbarComboBox", itemID);

                    for (int i = 0; i < comboItems.size(); i++)
                    {
                        Hashtable comboItem = (Hashtable) comboItems.get(i);
                        String actionID = toolbarModel.registerAction(comboItem);
                        comboValues.put(comboItem.get("name"), actionID);
                    }
                    Node itemNode = commandHandler.getDocumentSource().findNode(populatePrefix + (String)toolbar.get("name") + ".customToolbarComboBox", itemID);

                    if(itemNode != null)
                        item.put("node", itemNode);
                }

                // The call comes before the || so it runs for every item; written the other way
                // round, short-circuiting would skip each item after the first one that was added.
                buttonAdded = addToolbarItem(item, bar) || buttonAdded;
            }

            // Nothing was added to this bar, so it is taken off the panel again on the event
            // thread.
            if (!buttonAdded)
            {
                Runnable runnable = new Runnable()
                {
                    public void run()
                    {
                        remove(bar);
                    }
                };

                if (SwingUtilities.isEventDispatchThread())
                {
                    runnable.run();
                }
                else
                {
                    SwingUtilities.invokeLater(runnable);
                }
            }
        }
    }

    /**
     * Expands the group name into its member entries and adds each one through addToolbarItem, so
     * separators inside a group follow the same rules; returns true if any member was added.
     */
    protected boolean addButtonGroup(Hashtable hash, JToolBar bar)
    {
        boolean buttonAdded =  false;
        Iterator groupMembers = toolbarModel.getGroupActions((String) hash.get("name"));

        while (groupMembers.hasNext())
        {
            Hashtable guts = (Hashtable) groupMembers.next();
            buttonAdded = addToolbarItem(guts, bar) || buttonAdded;
        }

        return buttonAdded;
    }

    /**
     * Returns true when a component or separator was queued for the bar, and populateToolbar uses
     * that result to decide whether the bar is kept. The kind of component is chosen by the
     * resolved action's flags, tested in order: isToggle, then islist (a color popup button if
     * iscolor is set, otherwise a combo), then isSubMenu (a lookup combo), otherwise a plain
     * button; the first match wins.
     */
    protected boolean addToolbarItem(Hashtable hash, final JToolBar bar)
    {
        // separator
        if ("toolbarSeparator".equalsIgnoreCase((String) hash.get("XMLID")))
        {
            // A separator is added only after an item has been added since the start of the bar or
            // the last separator. It is queued with invokeLater behind the items already queued,
            // which keeps the configured order.
            if (!separatorPending)
            {
                separatorPending = true;
                SwingUtilities.invokeLater(new Runnable()
                {

                    public void run()
                    {
                        addEtchedSeparator(bar);
                    }
                });
                return true;
            }

            return false;
        }

        // buttongroup
        if ("toolbarButtonGroup".equalsIgnoreCase((String) hash.get("XMLID")))
        {
            return addButtonGroup(hash, bar);
        }

        // simple button
        Hashtable action = toolbarModel.resolveAction(hash);

        // Entries that cannot be resolved are skipped and count as not added.
        if (action == null)
        {
            return false;
        }

        String actionName = (String) action.get("name");
        // Names that do not already start with "tlb" in any case get the prefix in place, e.g.
        // "bold" becomes "tlbbold" while "TLBItalic" is kept.
        if (actionName != null && !actionName.toLowerCase().startsWith("tlb"))
        {
            actionName = "tlb" + actionName;
            action.put("name", actionName);
        }

        String commandID = toolbarModel.registerAction(action);    // getting the button to link back to its hash so that  it can be enabled/disabled
        // the color button opens its popup menu instead of firing the action
        boolean isColorButton = false;
        String tooltip = (String) action.get("text");

        // Only an action with tooltip text starts out as added; combos and a successfully loaded
        // icon set the flag later, so a plain button with neither is built but never registered or
        // shown.
        boolean buttonAdded = tooltip != null;

        JComponent button = null;

        // A toggle that is preselected shows its border, and offText replaces the tooltip only
        // when the toggle is not selected at build time.
        if ("true".equalsIgnoreCase((String) action.get("isToggle")))
        {
            JToggleButton toggle = new ToggleToolbarButton(this);
            if ("true".equalsIgnoreCase((String) action.get("selected")))
            {
                toggle.setSelected(true);
                toggle.setBorderPainted(true);
            }
            else if (action.get("offText") != null)
            {
                tooltip = (String) action.get("offText");
            }

            button = toggle;
        }
        else if ("true".equalsIgnoreCase((String) action.get("islist")))
        {
            // Each combo entry is an array whose index 0 is the value and index 1 the display
            // text.
            List comboItems =  toolbarModel.getComboItems(action);

            if ("true".equalsIgnoreCase((String) action.get("iscolor")))
            {
                // The color button shows its popup just below itself (y equals the button height).
                // The popup is stored as a client property keyed by this panel so updateMenu can
                // reach it, and isColorButton keeps the action listener off, so a click only opens
                // the popup.
                final JButton btn = new JButton();
                final ColorPopupMenu menu = new ColorPopupMenu(toolbarModel, comboItems, commandID);


                btn.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        menu.show(btn, 0, btn.getHeight());
                    }
                });
                btn.putClientProperty(this, menu);
                button = btn;

                action.put("callback", this);
                isColorButton = true;
            }
            else
            {
                // The listener is attached only after the items are filled in, because adding the
                // first item to an empty JComboBox selects it and fires an action event.
                JComboBox combo = new JComboBox();

                action.put("callback", this);

                for (Iterator li = comboItems.iterator(); li.hasNext();)
                {
                    Object[] item = (Object[])li.next();
                    combo.addItem(item[1]);
                }

                UIUtils.setComboPrefSize(combo);
                
                combo.addActionListener(toolbarModel);
                // lookupValue, getOptions and updateMenu resolve the combo's action from this
                // command ID.
                combo.setActionCommand(commandID);

                button = combo;
            }

            buttonAdded = true;
        }
        else if ("true".equalsIgnoreCase((String) action.get("isSubMenu")))
        {
            LookupComboBox combo = new LookupComboBox(toolbarModel, commandID);

            UIUtils.setComboPrefSize(combo);

            // custom renderer, and on Windows (outside the Mac JVM) a popup sized to the widest item
            if ((EditorCommandHandler.javaMinorVersion >= 4) || EditorCommandHandler.javaMajorVersion > 1)
            {
                combo.setRenderer(new StyleListCellRenderer());
                if ((System.getProperty("mrj.version") == null) && (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0))
                {
                    combo.setUI(new PopupComboBoxUI(this, combo));
                }
            }

            combo.addActionListener(toolbarModel);
            combo.setActionCommand(commandID);
            action.put("callback", this);

            UIUtils.setPrefSize(combo, null, new Dimension(100, 1), true, false);

            button = combo;
            buttonAdded = true;
        }
        else
        {
            button = new JButton();
        }

        button.setToolTipText(tooltip);
        // Items are enabled unless the config sets enabled to "false".
        button.setEnabled(!"false".equalsIgnoreCase((String) action.get("enabled")));

        if (button instanceof AbstractButton)
        {

            // Color buttons already have this panel as their callback; other buttons and toggles
            // get the shared ToggleButtonCallback.
            if (action.get("callback") == null)
            {
                action.put("callback", ToggleButtonCallback.getInstance());
            }

            AbstractButton bb = (AbstractButton) button;
            String imgUrl = (String) action.get("imageURL");
            // A URL with no ':' counts as relative and is resolved against the page URL, e.g.
            // "images/bold.gif"; a malformed URL is logged, and the button is still added if it
            // has tooltip text.
            if (imgUrl != null && imgUrl.indexOf(":") < 0)
            {
                imgUrl = URLUtils.resolveUrl(commandHandler.getPageUrl().toExternalForm(), imgUrl);
            }

            if (imgUrl != null)
            {
                try
                {
                    URL url = new URL(imgUrl);
                    bb.setIcon(new ImageIcon(url));
                    buttonAdded = true;
                }
                catch (Exception e)
                {
                    log.error("Failed to retrieve toolbar button image: " + imgUrl, e);
                }
            }

            bb.setActionCommand(commandID);

            if (System.getProperty("os.name").toLowerCase().startsWith("sunos"))
            {
                bb.setMargin(new Insets(0, 0, 0, 0));
            }

            // At the start only selected toggles show a border; the mouse and focus handlers
            // change it afterwards.
            bb.setBorderPainted(bb.isSelected());

            if(!isColorButton)
                bb.addActionListener(toolbarModel);

            button.setMinimumSize(buttonSize);
            button.setMaximumSize(buttonSize);
            button.setPreferredSize(buttonSize);
            button.addMouseListener(this);
            button.addFocusListener(this);
        }

        // The component is stored under its command ID before being queued for the bar, and
        // clearing separatorPending allows the next separator.
        if (buttonAdded)
        {
            toolbarModel.putValue(commandID, button);

            final JComponent fButton = button;

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    bar.add(fButton);
                }
            });

            separatorPending = false;
        }

        return buttonAdded;
    }

    /**
     * Each separator is three components: a 2-pixel gap, an etched separator and another 2-pixel
     * gap.
     */
    protected void addEtchedSeparator(JToolBar bar)
    {
        bar.addSeparator(new Dimension(2, 0));
        JToolBar.Separator separator = new JToolBar.Separator(separatorSize);
        separator.setBorder(BorderFactory.createEtchedBorder());
        bar.add(separator);
        bar.addSeparator(new Dimension(2, 0));
    }

    public void focusGained(FocusEvent e)
    {
        // The cast holds because addToolbarItem attaches this listener only to AbstractButtons.
        AbstractButton button = (AbstractButton) e.getSource();
        button.setBorderPainted(true);
    }

    public void focusLost(FocusEvent e)
    {
        AbstractButton button = (AbstractButton) e.getSource();
        // A selected toggle keeps its border when focus leaves.
        if (!button.isSelected())
        {
            button.setBorderPainted(false);
        }
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    /**
     * JToggleButton is not a JButton, so the two branches are distinct; a selected toggle already
     * shows its border, and disabled items get no hover border.
     */
    public void mouseEntered(MouseEvent e)
    {
        if(e.getComponent() instanceof JButton)
        {
            JButton button = (JButton)e.getComponent();
            if(button.isEnabled())
                button.setBorderPainted(true);
        }
        else if(e.getComponent() instanceof JToggleButton)
        {
            JToggleButton toggle = (JToggleButton)e.getComponent();
            if(!toggle.isSelected() && toggle.isEnabled())
                toggle.setBorderPainted(true);
        }
    }

    public void mouseExited(MouseEvent e)
    {
        // A plain button loses its border on exit even while it has focus; a toggle keeps its
        // border while selected, and a disabled toggle is left as it is.
        if(e.getComponent() instanceof JButton)
        {
            ((JButton)e.getComponent()).setBorderPainted(false);
        }
        else if(e.getComponent() instanceof JToggleButton)
        {
            JToggleButton button = (JToggleButton)e.getComponent();
            if(!button.isSelected() && button.isEnabled())
            {
                if(!button.isSelected())
                    button.setBorderPainted(false);
            }
        }
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    /**
     * For combos, the action is resolved from the action command. Lookup combos return the "value"
     * of the toolbar item at the selected index; other combos return index 0 of the selected
     * entry, which is also stored in fontSize[0] when it parses as an int, e.g. "3" gives 3 while
     * "Arial" only logs a trace. A selected index at or past the list end, such as the extra item
     * appended by updateMenu, gives null. Other event sources are handled by the shared
     * JMenuCallback.
     */
    public String lookupValue(ActionEvent e, ActionHandler toolbarModel, int[] fontSize)
    {
        if (e.getSource() instanceof JComboBox)
        {
            JComboBox combo = (JComboBox) e.getSource();
            Hashtable hashtable =  toolbarModel.resolveActionByKey(e.getActionCommand());
            if(hashtable.get("isSubMenu") != null)
            {
                List li =  (List) toolbarModel.getToolbarItems((String)hashtable.get("actionkey"));
                if (combo.getSelectedIndex() < li.size())
                {
                    String value = ((String)((Hashtable)li.get(combo.getSelectedIndex())).get("value"));
                    return value;
                }
                return null;
            }
            else
            {
                List li = (List) toolbarModel.getComboItems(hashtable);
                if (combo.getSelectedIndex() < li.size())
                {
                    String[] item = (String[]) li.get(combo.getSelectedIndex());
                    try
                    {
                        fontSize[0] = Integer.parseInt(item[0]);
                    }
                    catch (NumberFormatException ex)
                    {
                        log.trace("Could not parse value: " + item[0], ex);
                    }
                    return item[0];    // value
                }
                return null;
            }
        }
        else
        {
            return JMenuCallback.getInstance().lookupValue(e, toolbarModel, fontSize);
        }
    }

    /**
     * The listener is detached so selecting an item in code does not fire the action. Calls are
     * serialized: a page script updates from its own thread while the editor does from the event
     * thread, and two interleaved updates would leave the listener attached twice.
     */
    public synchronized void updateMenu(Object value, int numberValue, ActionHandler toolbarModel, Object menuUI, java.util.Hashtable action)
    {
        if(menuUI != null && menuUI instanceof JComboBox)
        {
            JComboBox combo = (JComboBox) menuUI;

            combo.removeActionListener(toolbarModel);

            // The extra item from the previous update is removed before matching, so a combo never
            // collects stale values.
            if(selectedComboValues.containsKey(combo))
            {
                combo.removeItem(selectedComboValues.get(combo));
                selectedComboValues.remove(combo);
            }

            // Matching tries the value itself, then numberValue as a string, then the seven CSS
            // size keywords mapped in order to 1 through 7; e.g. "large" with no other match tries
            // "5".
            boolean itemFound = selectMatchingItem(value, toolbarModel, action, combo);

            if(!itemFound)
                itemFound = selectMatchingItem(String.valueOf(numberValue), toolbarModel, action, combo);

            if (!itemFound && value != null)
            {
                if (value.toString().equalsIgnoreCase("xx-small"))
                    itemFound = selectMatchingItem(String.valueOf(1), toolbarModel, action, combo);
                else if (value.toString().equalsIgnoreCase("x-small"))
                    itemFound = selectMatchingItem(String.valueOf(2), toolbarModel, action, combo);
                else if (value.toString().equalsIgnoreCase("small"))
                    itemFound = selectMatchingItem(String.valueOf(3), toolbarModel, action, combo);
                else if (value.toString().equalsIgnoreCase("medium"))
                    itemFound = selectMatchingItem(String.valueOf(4), toolbarModel, action, combo);
                else if (value.toString().equalsIgnoreCase("large"))
                    itemFound = selectMatchingItem(String.valueOf(5), toolbarModel, action, combo);
                else if (value.toString().equalsIgnoreCase("x-large"))
                    itemFound = selectMatchingItem(String.valueOf(6), toolbarModel, action, combo);
                else if (value.toString().equalsIgnoreCase("xx-large"))
                    itemFound = selectMatchingItem(String.valueOf(7), toolbarModel, action, combo);
            }
            // With no match, the value is appended, selected and remembered, so the next call can
            // remove it again.
            if (!itemFound)
            {
                combo.addItem(value);
                combo.setSelectedItem(value);
                selectedComboValues.put(combo, value);
            }

            combo.addActionListener(toolbarModel);
        }
        else if(menuUI != null && menuUI instanceof JButton)
        {
            // For a color button, the popup stored as its client property is updated through
            // JMenuCallback.
            Object ui = ((JButton)menuUI).getClientProperty(this);
            JMenuCallback.getInstance().updateMenu(value, numberValue, toolbarModel, ui, action);
        }
    }

    /**
     * Lookup combos compare the value with each toolbar item's "value" and select its "text";
     * other combos compare it with index 0 of each entry and select the display text at index 1. A
     * null value or no match returns false and leaves the selection unchanged.
     */
    private boolean selectMatchingItem(Object value, ActionHandler toolbarModel, java.util.Hashtable action, JComboBox combo)
    {
        if (value != null)
        {
            if(action.get("isSubMenu") != null)
            {
                List li = toolbarModel.getToolbarItems((String)action.get("actionkey"));
                for (Iterator it = li.iterator(); it.hasNext();)
                {
                        Hashtable hash = (Hashtable) it.next();

                        if (((String)value).equalsIgnoreCase((String)hash.get("value")))
                        {
                            combo.setSelectedItem(hash.get("text"));
                            return true;
                        }
                }
            }
            else
            {
                List items = toolbarModel.getComboItems(action);
                for (Iterator it = items.iterator(); it.hasNext();)
                {
                    String[] item = (String[])it.next();
                    if (item[0].toString().equalsIgnoreCase(value.toString()))
                    {
                        combo.setSelectedItem(item[1]);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only combo boxes and plain JButtons are switched; toggles, other objects and null are
     * ignored.
     */
    public void setEnabled(boolean enabled, Object callBackObject, java.util.Hashtable action, ActionHandler toolbar)
    {
        if (callBackObject != null)
        {
            if (callBackObject instanceof JComboBox)
            {
                ((JComboBox) callBackObject).setEnabled(enabled);
            }
            else if (callBackObject instanceof JButton)
            {
                ((JButton) callBackObject).setEnabled(enabled);
            }
        }
    }

    /**
     * Index 0 of the selected entry is looked up in comboValues, so an entry registered from a
     * custom combo returns its own action; otherwise, or if that key has no action, the combo's
     * action is returned. A selected index past the list end gives null, and other event sources
     * go to JMenuCallback.
     */
    public Hashtable getOptions(ActionEvent e, ActionHandler toolbarModel)
    {
        if (e.getSource() instanceof JComboBox)
        {
            JComboBox combo = (JComboBox) e.getSource();
            List items =  toolbarModel.getComboItems(toolbarModel.resolveActionByKey(e.getActionCommand()));

            if (combo.getSelectedIndex() < items.size())
            {
                String[] item = (String[]) items.get(combo.getSelectedIndex());

                Hashtable newAction = null;
                String key = (String) comboValues.get(item[0]);
                if (key != null)
                {
                    newAction = toolbarModel.getActionByKey(key);
                }

                if (newAction == null)
                {
                    newAction = toolbarModel.getActionByKey(e.getActionCommand());
                }
                return newAction;
            }
        }
        else
        {
            return JMenuCallback.getInstance().getOptions(e, toolbarModel);
        }
            return null;
    }
}
