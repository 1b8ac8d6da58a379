package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.ColorMenuItem;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;
import com.lorvoria.editlive.java2.editor.actionhandler.JMenuCallback;
import com.lorvoria.editlive.java2.editor.actionhandler.ToggleButtonCallback;

import java.awt.event.InputEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * Menu bar built from the menuBar section of the editor configuration.
 */
public class EditorMenuBar extends JMenuBar implements ActionMenu.MenuPopulator
{

    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.EMenuBar");
    /**
     * True while the last thing added to the current menu is a separator. It is reset for each
     * menu and after every item that is added.
     */
    private boolean separatorAdded = false;
    private EditorCommandHandler commandHandler;
    private ActionHandler actions;
    private boolean lazy = true;

    /**
     * Create the MenuBar. The menus are built on the event dispatch thread
     * when lazy, otherwise straight away.
     */
    public EditorMenuBar(EditorCommandHandler ech, ActionHandler actions, boolean lazy)
    {
        super();
        commandHandler = ech;
        this.actions = actions;
        this.lazy = lazy;

        // placeholder, removed again once all menus are built
        add(new JMenu(" "));
        // Every built menu is inserted at getMenuCount() - 1, in front of the placeholder, so the
        // menus keep their configuration order. The placeholder is removed once all menus are
        // built.
        Runnable lazyRun = new Runnable()
        {
            public void run()
            {
                buildMenus();
            }
        };
        // When lazy, the constructor returns before any menu exists.
        if (lazy)
        {
            runOnEdt(lazyRun);
        }
        else
        {

            lazyRun.run();
        }
    }

    /**
     * Run a runnable on the edt: straight away when already on it,
     * otherwise queued.
     *
     * @param run is the runnable to execute.
     */
    protected void runOnEdt(Runnable run)
    {
        // invokeLater runs tasks in the order they were queued. A menu add queued before the
        // placeholder removal therefore always runs first.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(run);
        }
        else
        {
            run.run();
        }
    }

    /**
     * Build all of the menus in the document.
     */
    protected void buildMenus()
    {
        boolean includeAboutInline = true;
        // Only a value of "false", in any case, hides the about menu; a missing value shows it.
        String configVal = commandHandler.getDocumentSource().getValue("menubar.showAboutMenu");
        if ("false".equalsIgnoreCase(configVal))
            includeAboutInline = false;
        if (includeAboutInline)
        {
            final JMenu iconMenu = new JMenu();
            try
            {
                URL iconUrl = new URL(actions.getImageURL("small_logo.gif"));
                iconMenu.setIcon(new ImageIcon(iconUrl));
                iconMenu.setName("aboutMenu");
            }
            catch (Exception e)
            {
                // On failure the menu is still added, just without an icon.
                System.err.println("Error Loading EditLive! Icon");
                e.printStackTrace();
            }
            Hashtable hashtable = new Hashtable();
            hashtable.put("XMLID", "menu");
            hashtable.put("name", "eljAboutELJ");
            populate(hashtable, iconMenu);
            runOnEdt(new Runnable()
            {
                public void run()
                {
                    // Index 0 keeps the about menu in front of all configured menus.
                    add(iconMenu, 0);
                }
            });

        }

        com.lorvoria.editlive.java2.xmlconfig.XMLConfig conf = commandHandler.getDocumentSource();
        //Get all of the menu bar menus
        Enumeration etag = conf.getElements("menuBar").elements();
        while (etag.hasMoreElements())
        {
            Hashtable topMenuElements = (Hashtable) etag.nextElement();
            for (Enumeration names = topMenuElements.keys(); names.hasMoreElements();)
            {
                String key = (String) names.nextElement();
                if (key.equalsIgnoreCase("name"))
                {
                    String menuName = (String) topMenuElements.get(key);
                    addMenu(conf.getElementsMatching("menuBar.menu", menuName), menuName);
                }

            }
        }
        // remove the placeholder menu
        runOnEdt(new Runnable()
        {
            public void run()
            {
                // The last menu is the placeholder, because every other menu was inserted before
                // it or at index 0.
                remove(getMenu(getMenuCount() - 1));
                invalidate();
                repaint();
            }
        });

    }

    /**
     * Iterate through the passed vector of menu elements and add the correct
     * menu entries to a new menu with the given name. We control the
     * "separators" in terms of repetition, it is not up to the creating
     * class to ensure this.
     */
    protected void addMenu(Vector elements, String menuName)
    {
        String title = menuName;
        char mnem = (char) 0;

        // Only the first '&' is handled. For example, "&File" becomes "File" with mnemonic 'F'.
        if (menuName.indexOf("&") > -1)
        {
            mnem = menuName.charAt(menuName.indexOf("&") + 1);
            menuName = menuName.substring(0, menuName.indexOf("&")) +
                    menuName.substring(menuName.indexOf("&") + 1, menuName.length());
        }

        final JMenu currentMenu = new JMenu(menuName);
        separatorAdded = false;

        if (!Character.isWhitespace(mnem))
        {
            currentMenu.setMnemonic(mnem);
        }

        boolean isEmpty = true;
        for (int index = 0; index < elements.size(); index++)
        {
            Hashtable menuEntry = (Hashtable) elements.get(index);

            // look up the menuElements params
            String name = (String) menuEntry.get("name");
            if (name != null)
            {
                // title still holds the '&', so the configuration lookup uses the raw menu name.
                Node configNode = commandHandler.getDocumentSource().findNode("menuBar." + title + ".submenu", name);
                if (configNode != null)
                {
                    menuEntry.put("node", configNode);
                }
            }

            // Passing isEmpty makes separators at the start of a menu get dropped.
            if (addMenuEntry(menuEntry, currentMenu, isEmpty))
            {
                isEmpty = false;
            }
        }

        // Remove unnecessary menu separators from the end...
        if ((!isEmpty) && separatorAdded)
        {
            runOnEdt(new Runnable()
            {
                public void run()
                {
                    currentMenu.remove(currentMenu.getItemCount() - 1);
                }
            });
        }

        // A menu with no added entries is never put on the bar.
        if (!isEmpty)
        {
            runOnEdt(new Runnable()
            {
                public void run()
                {
                    add(currentMenu, getMenuCount() - 1);
                    invalidate();
                    if (getParent() != null)
                    {
                        getParent().invalidate();
                        getParent().validate();
                        getParent().repaint();
                    }
                }
            });
        }
    }

    /**
     * This we use for all menu entries except "menuItemGroup"s, whose
     * items are added to the parent menu one by one.
     * return true if something was added.
     */
    protected boolean addMenuEntry(Hashtable menuElement, final JMenu parentMenu, boolean isEmpty)
    {
        // A separator is only added when the menu isn't empty and the
        // previous entry wasn't a separator
        String xmlid = menuElement.get("XMLID").toString();
        if (xmlid.equalsIgnoreCase("menuSeparator"))
        {
            if (!isEmpty && !separatorAdded)
            {
                runOnEdt(new Runnable()
                {
                    public void run()
                    {
                        parentMenu.addSeparator();
                    }
                });
                // Set straight away even though the actual add may still be queued, so the next
                // entry sees it.
                separatorAdded = true;
                return true;
            }
            return false;
        }

        if (xmlid.equalsIgnoreCase("menuItemGroup"))
        {
            return addMenuItemGroup(menuElement, parentMenu);
        }

        // non-separators...
        return populate(menuElement, parentMenu);
    }

    /**
     * Add a group of menu items to the menu bar.
     * @param menuElement the menu element that represents this menu.
     * @param parentMenu the Menu to add the menu elements to.
     * @return boolean dictating if any item of the group was added.
     *
     */
    protected boolean addMenuItemGroup(Hashtable menuElement, final JMenu parentMenu)
    {
        // The group counts as added if at least one of its items was added.
        boolean isEmpty = true;
        // iterate through the array and add each item
        Iterator elements = actions.getGroupActions((String) menuElement.get("name"));

        while (elements.hasNext())
        {
            Hashtable menuEntry = (Hashtable) elements.next();
            if (populate(menuEntry, parentMenu))
            {
                isEmpty = false;
            }
        }
        return (!isEmpty);
    }

    /**
     * Create and add the correct menu element to the menu bar.
     * @param menuElement the menu element that represents this menu.
     * @param parentMenu the Menu to add the menu elements to.
     * @return boolean dictating if the component was in fact added, which
     * happens only when it has a text or an icon.
     *
     */
    public boolean populate(Hashtable menuElement, final JComponent parentMenu)
    {
        //Resolve from references and action name
        menuElement = actions.resolveAction(menuElement);
        // An entry that cannot be resolved adds nothing.
        if (menuElement == null)
        {
            return false;
        }

        // ensure menu names have mnu at the front
        String name = (String) menuElement.get("name");
        if (name != null)
        {
            // The check ignores case, so "Bold" becomes "mnuBold" but "MNUBold" stays as it is.
            if (!name.toLowerCase().startsWith("mnu"))
            {
                name = "mnu" + name;
                menuElement.put("name", name);
            }
        }

        // retrieve the action command
        String menuAction = actions.registerAction(menuElement);

        final JMenuItem addedItem;

        // The checks run in order: isSubMenu, isToggle, islist, then a plain item. Only the first
        // match applies.
        if ("true".equalsIgnoreCase((String) menuElement.get("isSubMenu")))
        {
            // add a sub-menu
            addedItem = new ActionMenu(actions, this);
        }
        else if ("true".equalsIgnoreCase((String) menuElement.get("isToggle")))
        {
            // toggle button
            addedItem = new JCheckBoxMenuItem();
            if ("true".equalsIgnoreCase((String) menuElement.get("selected")))
            {
                addedItem.setSelected(true);
            }
        }

        // list entries become a sub-menu of colour or check box items
        else if ("true".equalsIgnoreCase((String) menuElement.get("islist")))
        {
            addedItem = new JMenu();
            boolean isColour = false;
            if ("true".equalsIgnoreCase((String) menuElement.get("iscolor")))
                isColour = true;

            List pairs = actions.getComboItems(menuElement);
            for (Iterator itr = pairs.iterator(); itr.hasNext();)
            {
                String[] nameValuePair = (String[]) itr.next();

                JMenuItem menuItem;
                if (isColour)
                    menuItem = new ColorMenuItem(nameValuePair[1]);
                else
                    menuItem = new JCheckBoxMenuItem(nameValuePair[1]);

                menuItem.setActionCommand(menuAction);
                menuItem.addActionListener(actions);
                ((JMenu) addedItem).add(menuItem);
            }
            menuElement.put("callback", JMenuCallback.getInstance());

        }
        else
        {
            //Just a standard JMenuItem
            addedItem = new JMenuItem();
        }

        // May have just been set via islist above...
        if ((menuElement.get("callback") == null))
        {
            // Any entry that has no callback yet gets the toggle button callback, not just toggle
            // entries.
            menuElement.put("callback", ToggleButtonCallback.getInstance());
        }

        // add button caption
        String buttonText = (String) menuElement.get("text");

        // Only toggles can be selected here, so offText replaces the text for every other kind of
        // item as well.
        if (addedItem.isSelected() == false && menuElement.get("offText") != null)
        {
            buttonText = (String) menuElement.get("offText");
        }

        //if we have set enabled = false, then do so.
        if ("false".equalsIgnoreCase((String) menuElement.get("enabled")))
        {
            addedItem.setEnabled(false);
        }

        if (buttonText != null)
        {
            // the character after '&' becomes the mnemonic
            char mnem = (char) 0;

            if (buttonText.indexOf("&") > -1)
            {
                mnem = buttonText.charAt(buttonText.indexOf("&") + 1);
                buttonText = buttonText.substring(0, buttonText.indexOf("&")) +
                        buttonText.substring(buttonText.indexOf("&") + 1, buttonText.length());
            }


            addedItem.setText(buttonText);

            if (!Character.isWhitespace(mnem))
            {
                addedItem.setMnemonic(mnem);
            }
        }

        // Can have mnemonic set separately (and specified as having priority over the above)
        if (menuElement.get("mnemonic") != null)
        {
            // Only the first character of the mnemonic entry is used, and it overrides any '&'
            // mnemonic.
            addedItem.setMnemonic(menuElement.get("mnemonic").toString().charAt(0));
        }

        // Various alternative ways for retrieving the accelerator / shortcut for the menu item
        Object shortcut = menuElement.get("shortcut");
        if (shortcut != null)
        {
            if (shortcut instanceof KeyStroke)
            {
                KeyStroke stroke = (KeyStroke) shortcut;
                // Ctrl is always added to the modifiers of a KeyStroke entry. A string entry that
                // KeyStroke cannot parse gives null, which leaves the item with no accelerator.
                addedItem.setAccelerator(KeyStroke.getKeyStroke(stroke.getKeyCode(),
                        stroke.getModifiers() | InputEvent.CTRL_MASK));
            }
            else
            {
                addedItem.setAccelerator(KeyStroke.getKeyStroke(shortcut.toString()));
            }
        }

        // retrieve the icon if available
        String imageHREF = (String) menuElement.get("imageURL");

        // A value with no ':' is taken as relative and resolved against the page URL. For example,
        // "icons/b.gif" is resolved that way, while anything containing a colon is used as is.
        if (imageHREF != null && imageHREF.toLowerCase().indexOf(":") < 0 && !imageHREF.equals(""))
        {
            // resolve the relative href against the page url
            imageHREF = URLUtils.resolveUrl(commandHandler.getPageUrl().toExternalForm(), imageHREF);
        }

        if (imageHREF != null && !imageHREF.equals(""))
        {
            URL imageURL;
            try
            {
                imageURL = new URL(imageHREF);
                addedItem.setIcon(new ImageIcon(imageURL));
            }
            catch (Exception e)
            {
                // The item is still added, just without an icon.
                log.error("Failed to retrieve toolbar button image: " + imageHREF, e);
            }
        }

        // add the correct action command
        addedItem.setActionCommand(menuAction);
        // add the action Listener
        addedItem.addActionListener(actions);


        // An item with neither text nor an icon is not added or registered, and separatorAdded
        // stays as it was.
        if ((addedItem.getText() == null || addedItem.getText().equals("")) && addedItem.getIcon() == null)
        {
            // nothing to show, so the item is not added
            return false;
        }
        else
        {
            runOnEdt(new Runnable()
            {
                public void run()
                {
                    parentMenu.add(addedItem);
                    parentMenu.invalidate();
                    parentMenu.repaint();
                }
            });
            // The item is registered under its action command. Clearing separatorAdded allows the
            // next separator.
            actions.putValue(menuAction, addedItem);
            separatorAdded = false;
        }
        return true;
    }
}
