/*
 * Keeps the editor's GUI actions as property tables and links them to editor events in both
 * directions. At construction a fixed set of named templates is built. Widgets then register their
 * own tables with registerAction, which gives each a generated key and files it under the signal
 * numbers it carries, and they attach per-key values with putValue. When a widget fires,
 * actionPerformed finds the table by key, lets a toggle or menu callback supply the value and
 * flag, fills gaps from the matching template through resolveAction and dispatches an EditorEvent.
 * Events coming back from the editor reach handleEvent, which switches callbacks on, off, enabled
 * or disabled, refreshes menus and caches parsed style lists for the combo item builders.
 */
package com.lorvoria.editlive.java2.editor.actionhandler;

import com.lorvoria.editlive.common.CaseInsensitiveMap;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.common.MapValueUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Action Handler class which handles the processing of events to hooks in
 * any GUI widgets given events and actions.
 */
public class ActionHandler implements ActionListener, EventHandler {
    /**
     * Shared by every instance. It records the debug entry when the davSaveAs default cannot be
     * built and the error when actionPerformed ends without an event command.
     */
    private static final Log log = LogFactory.getLog(ActionHandler.class.getName());

    /**
     * Map of all the registered actions keyed by the key
     * generated in the register methods.
     */
    private Map actionsByKey = new HashMap();

    /**
     * Map of all the registered actions keyed by action name
     */
    private Map actionsByName = new HashMap();

    /**
     * Map all all the actions by groups. A list of hashtables contained as the
     * values of the map.
     */
    private Map actionsByGroup = new HashMap();

    /**
     * Map of all the registered actions grouped by signal.
     * Each key is the event type and the match a Set of
     * hashtables which contain all the actions associated
     * with that event type.
     */
    private Map actionsBySignal = new HashMap();

    /**
     * Map of values associated by key.
     */
    private Map valuesByKey = new HashMap();

    /**
     * Map of all action values keyed by action group.
     */
    private Map groupMembers = new HashMap();

    /**
     * The default command handler given on construction.
     */
    private EditorCommandHandler commandHandler;

    /**
     * The active overriding command handler.
     */
    private EditorCommandHandler overrideHandler;

    /**
     * Internal counter used to generate unique keys
     * in the register action method.
     */
    private int keyCounter = 0;

    /**
     * Cache for style lookups so we don't have to
     * do lists over and over.
     */
    private CaseInsensitiveMap styleCache = new CaseInsensitiveMap();

    /**
     * commandHandler is assigned before registerDefaultActions runs because the about action's
     * text calls commandHandler.getProductName(). The templates exist in actionsByName before
     * addView, so any event delivered to handleEvent after that can already resolve against them.
     * Only the default handler is given this view here; setOverrideHandler later adds it to an
     * override handler without removing it from this one.
     */
    public ActionHandler(EditorCommandHandler commandHandler) {
        this.commandHandler = commandHandler;
        registerDefaultActions();

        // register the action handler for all the events that come from the editor
        this.commandHandler.addView(this);
    }

    /**
     * Registers an action with the handler and returns the unique key associated
     * with the action.
     * @param data The hastable of properties with the action.
     * @return Unique key generated and associated with the action
     */
    public synchronized String registerAction(Hashtable data) {
        // add it to our map
        String key = nextActionKey();
        // actionsByKey is written only here. Only tables passed to registerAction can be found by
        // getActionByKey, fired by actionPerformed or visited by the view and merge loops of
        // handleEvent. Templates built by createAction live in actionsByName alone. The caller's
        // table is stored by reference and changed below, so the caller sees every entry added
        // here.
        actionsByKey.put(key, data);

        // keep a copy of the key
        data.put("actionkey", key);

        // add to the env signal map
        // set up some items that are unique to enableintag components
        // passing the string with a leading and ending space to avoid
        // matching partial words ie. br vs. h2br
        if (data.get("enableintag") != null) {
            // The tag is trimmed before padding, so an enableintag of "br" or " br" both give
            // enablesubstring " br ". That padded form is what matchesEvent searches for in the
            // event data.
            String intag = (String)data.get("enableintag");
            data.put("enablesubstring", " " + intag.trim() + " ");
            // Enable and disable share one signal, so a single event of that type settles the
            // state either way. In the signal loop, handleEvent first tries the enable test with
            // the padded tag. If the data lacks it, handleEvent falls to the disable test. Unless
            // the caller supplied disablevalue or disablesubstring, that test has neither, and
            // matchesEvent counts it as a match. For tag "br", data containing " br " enables the
            // action and any other data disables it.
            data.put("enablesignal", new Integer(194));
            data.put("disablesignal", new Integer(194));
            // These puts overwrite any enablesignal, disablesignal or enabled entry the caller
            // gave. The value gains the tag after a colon, so a value "x" with tag "br" becomes
            // "x:br".
            data.put("enabled", "false");
            data.put("value", data.get("value") + ":" + intag);
        }

        // One branch files the table, chosen in this order: a toggle goes under its on and off
        // signals, a list or submenu under its update signal, anything else under its enable and
        // disable signals. A toggle that also has enable or disable signals is never reached by
        // those. Signals are read from this table, not from the template, so a table holding only
        // a name is filed under no signal.
        if ("true".equalsIgnoreCase((String)data.get("isToggle"))) {
            if (data.get("onSignal") != null) {
                // The signal is stored under String.valueOf, so an Integer 28 and a String "28"
                // land under the same key "28". handleEvent uses that same form when it looks up
                // an event type.
                MapValueUtils.addToSet(String.valueOf(data.get("onSignal")), data, actionsBySignal);
            }
            if (data.get("offSignal") != null) {
                // For toggles whose on and off signals are the same number, as with gridlines at
                // 98, the table goes under that one key. handleEvent then tells on from off by the
                // event value.
                MapValueUtils.addToSet(String.valueOf(data.get("offSignal")), data, actionsBySignal);
            }
        }
        else if ("true".equalsIgnoreCase((String)data.get("islist")) ||
                "true".equalsIgnoreCase((String)data.get("isSubMenu"))) {
            if (data.get("updatesignal") != null) {
                // List and submenu tables are refreshed only through updatesignal. Any enable or
                // disable signals they carry are not filed.
                MapValueUtils.addToSet(String.valueOf(data.get("updatesignal")), data, actionsBySignal);
            }
        }
        else if (data.get("enablesignal") != null || data.get("disablesignal") != null) {
            // An enableintag table reaches this branch unless it is also marked as a toggle, list
            // or submenu, because the puts above give it both signals.
            if (data.get("enablesignal") != null) {
                MapValueUtils.addToSet(String.valueOf(data.get("enablesignal")), data, actionsBySignal);
            }
            if (data.get("disablesignal") != null) {
                MapValueUtils.addToSet(String.valueOf(data.get("disablesignal")), data, actionsBySignal);
            }
        }

        // The returned key is the handle for getActionByKey, putValue, getValue,
        // resolveActionByKey and unregisterAction. actionPerformed expects the same key as the
        // ActionEvent's action command.
        return key;
    }

    /**
     * Generates the next unique key.
     * @return Unique key generated for this actionhandler.
     */
    protected String nextActionKey() {
        // This method is not synchronized itself; registerAction holds the instance lock while
        // calling it, so keys from that path do not repeat. The counter starts at 0, so the first
        // key is "actionHandlerKey1" and the next "actionHandlerKey2". A key is not handed out
        // again after unregisterAction.
        keyCounter++;
        return "actionHandlerKey" + keyCounter;
    }

    public void unregisterAction(String key) {
        // The table is removed from the key map and from actionsBySignal, and its value from
        // valuesByKey and any group member list, so handleEvent no longer reaches its callback.
        Hashtable data = (Hashtable)actionsByKey.remove(key);
        // The value is taken out together with the table so that getValue returns null for the key
        // from now on.
        Object value = valuesByKey.remove(key);
        // An unknown or already removed key stops here after the two removals, so a second call
        // for the same key changes nothing more.
        if (data == null) {
            return;
        }
        Iterator sets = actionsBySignal.values().iterator();
        while (sets.hasNext()) {
            Iterator members = ((Collection)sets.next()).iterator();
            while (members.hasNext()) {
                // Members are matched by identity, not equals. Hashtable.equals compares contents,
                // so equals would also remove another registration that holds the same entries.
                if (members.next() == data) {
                    members.remove();
                }
            }
        }
        // The group is read from the registered table, the same entry putValue used to choose the
        // list, so the value is taken from the list it went into. Every occurrence of that value
        // object is removed, which covers putValue having added it more than once.
        Object group = data.get("group");
        List values = (group != null) ? (List)groupMembers.get(group) : null;
        if (values != null && value != null) {
            Iterator itr = values.iterator();
            while (itr.hasNext()) {
                if (itr.next() == value) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Returns the action having the given <code>actionName</code>.
     * <p>
     *  If the given name starts with a collection prefix (shrt, mnu or tlb), the prefix is
     *  removed before the lookup. Therefore, if <code>mnuSuperscript</code> is requested it will
     *  be located <code>superscript</code>, etc.</p>
     *  <p>
     *  Casing is ignored for this method.</p>
     * @param actionName the name of the action to retrieve.
     * @return a <code>Hashtable</code> containing the action if it exists, <code>null</code>
     *  otherwise or if <code>actionName</code> is <code>null</code>.
     */
    public Hashtable getActionByName(String actionName) {
        if (actionName == null) return null;

        // The prefix test runs on the lower-cased name. "ShrtBold", "shrtbold" and "MNUBold" all
        // reduce to "bold", and "tlbAlignLeft" reduces to "alignleft". At most one prefix is
        // removed, so "mnutlbBold" becomes "tlbbold".
        String lowerCased = actionName.toLowerCase();
        if (lowerCased.startsWith("shrt")) {
            lowerCased = lowerCased.substring("shrt".length());
        } else if (lowerCased.startsWith("mnu") || lowerCased.startsWith("tlb")) {
            lowerCased = lowerCased.substring(3);
        }

        // actionsByName keys are lower-cased by storeAction, which is what makes this lookup
        // ignore case.
        return (Hashtable)actionsByName.get(lowerCased.toLowerCase());
    }

    /**
     * Returns the action having the given <code>actionKey</code>.
     * <p>
     * If <code>actionKey</code> is <code>null</code> then retrieval will not be attempted
     * and <code>null</code> will be returned.</p>
     * <p>
     * Casing is <b>not</b> ignored for this method.</p>
     * @param actionKey the key of the action to retrieve, can be <code>null</code>.
     * @return a <code>Hashtable</code> containing the action if it exists, <code>null</code>
     *  if <code>actionKey</code> is <code>null</code> or it's corresponding action does not exist.
     */
    public synchronized Hashtable getActionByKey(String actionKey) {
        if (actionKey == null) return null;

        // Keys are compared exactly as generated, so "ActionHandlerKey1" does not find
        // "actionHandlerKey1".
        return (Hashtable)actionsByKey.get(actionKey);
    }

    /**
     * @return Iterator of all the action names supported.
     */
    public Iterator actionNameIterator() {
        // Names are the lower-cased forms stored by storeAction. The iterator walks the key set
        // view of actionsByName, so adding templates while iterating can raise
        // ConcurrentModificationException.
        return actionsByName.keySet().iterator();
    }

    /**
     * @return Iterator of all action hashtables.
     */
    protected Iterator actionIterator() {
        // Walks only the registered tables, not the templates. The iterator is over the values
        // view of actionsByKey, so registering or unregistering during iteration can raise
        // ConcurrentModificationException.
        return actionsByKey.values().iterator();
    }

    /**
     * Registers all the default framework actions.
     */
    protected void registerDefaultActions() {
        // Every default goes into actionsByName only, as a template that resolveAction merges into
        // registered tables with the same name or action entry. actionPerformed and handleEvent
        // read keys back exactly as written here, such as "isToggle", "onSignal" and
        // "eventCommand". The shortcuts are KeyStrokes with modifier 0 except SaveAs, which uses
        // Event.SHIFT_MASK. Spelling uses the string "F7", so anything reading "shortcut" gets
        // either a KeyStroke or a String.
        createAction(new Object[][] {
            new Object[] { "name", "bold" },
            new Object[] {"isToggle", "true"},
            new Object[] {"eventCommand", new Integer(40)},
            new Object[] {"onSignal", new Integer(28)},
            new Object[] {"offSignal", new Integer(27)},
            new Object[] {"imageURL", getImageURL("Bold16.gif")},
            new Object[] {"text", Languages.getString(282)},
            new Object[] {"mnemonic", "b"},
            new Object[] {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_B, 0)},
        });

        // Italic follows the bold pattern: a toggle with separate on and off signals and no
        // onValue or offValue. Any data on those signals switches it.
        createAction(new Object[][] {
            new Object[] { "name", "italic" },
            new Object[] {"isToggle", "true"},
            new Object[] {"text", Languages.getString(283)},
            new Object[] {"imageURL", getImageURL("Italic16.gif")},
            new Object[] {"onSignal", new Integer(26)},
            new Object[] {"offSignal", new Integer(25)},
            new Object[] {"eventCommand", new Integer(39)},
            new Object[] {"mnemonic", "i"},
            new Object[] {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_I, 0)},
        });

        createAction(new Object[][] {
            new Object[] {"name", "underline"},
            new Object[] {"isToggle", "true"},
            new Object[] {"text", Languages.getString(284)},
            new Object[] {"imageURL", getImageURL("Underline16.gif")},
            new Object[] {"onSignal", new Integer(24)},
            new Object[] {"offSignal", new Integer(23)},
            new Object[] {"eventCommand", new Integer(38)},
            new Object[] {"mnemonic", "u"},
            new Object[] {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_U, 0)},
        });

        // On and off share signal 98 and are told apart by value. A registered toggle gets setOn
        // when the event data, or its flags as a decimal string, equals "true", and setOff when it
        // equals "false". An event 98 carrying "true" therefore turns gridlines on.
        createAction(new Object[][] {
                new Object[] {"name", "gridlines"},
                new Object[] {"isToggle", "true"},
                new Object[] {"text", Languages.getString(73)},
                new Object[] {"offText", Languages.getString(226)},
                new Object[] {"eventCommand", new Integer(98)},
                new Object[] {"value", "eljSelected"},
                new Object[] {"onSignal", new Integer(98)},
                new Object[] {"onValue", "true"},
                new Object[] {"offSignal", new Integer(98)},
                new Object[] {"offValue", "false"},
                new Object[] {"imageURL", getImageURL("Gridlines16.gif")},
                new Object[] {"mnemonic", "G"},
                new Object[] {"selected", "true"}
        });

        // The three align members share offSignal 16, which is also alignnone's only signal. One
        // event of type 16 reaches all four registered copies: each member's setOff is called and
        // alignnone's setOn. registerGroupedAction stores "align" in each table's group entry.
        registerGroupedAction(new Object[][] {
            new Object[] { "name", "alignleft" },
            new Object[] {"isToggle", "true"},
            new Object[] { "text", Languages.getString(285) },
            new Object[] { "imageURL", getImageURL("AlignLeft16.gif") },
            new Object[] {"eventCommand", new Integer(36)},
            new Object[] {"onSignal", new Integer(17)},
            new Object[] {"offSignal", new Integer(16)},
            new Object[] {"mnemonic", "l"},
            new Object[] {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_L, 0)},
        }, "align");

        registerGroupedAction(new Object[][] {
            new Object[] {"name", "aligncenter"},
            new Object[] {"isToggle", "true"},
            new Object[] {"text", Languages.getString(286)},
            new Object[] {"imageURL", getImageURL("AlignCenter16.gif")},
            new Object[] {"eventCommand", new Integer(37)},
            new Object[] {"onSignal", new Integer(18)},
            new Object[] {"offSignal", new Integer(16)},
            new Object[] {"mnemonic", "c"},
            new Object[] {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_E, 0)},
        }, "align");

        registerGroupedAction(new Object[][] {
            new Object[] {"name", "alignright"},
            new Object[] {"isToggle", "true"},
            new Object[] {"text", Languages.getString(287)},
            new Object[] {"imageURL", getImageURL("AlignRight16.gif")},
            new Object[] {"eventCommand", new Integer(35)},
            new Object[] {"onSignal", new Integer(19)},
            new Object[] {"offSignal", new Integer(16)},
            new Object[] {"mnemonic", "r"},
            new Object[] {"shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_R, 0)},
        }, "align");

        registerGroupedAction(new Object[][] {
                new Object[] {"name", "alignnone"},
                new Object[] {"isToggle", "true"},
                new Object[] {"onSignal", new Integer(16)}
        }, "align");

        // The list group repeats the align pattern: both list buttons go off on 13, where nonelist
        // goes on.
        registerGroupedAction(new Object[][] {
            new Object[] {"name", "unorderedlist"},
            new Object[] {"isToggle", "true"},
            new Object[] {"text", Languages.getString(289)},
            new Object[] {"imageURL", getImageURL("UnorderedList16.gif")},
            new Object[] {"eventCommand", new Integer(65)},
            new Object[] {"onSignal", new Integer(15)},
            new Object[] {"offSignal", new Integer(13)},
            new Object[] {"mnemonic", "t"},
        }, "list");

        registerGroupedAction(new Object[][] {
            new Object[] {"name", "orderedlist"},
            new Object[] {"isToggle", "true"},
            new Object[] {"text", Languages.getString(288)},
            new Object[] {"imageURL", getImageURL("OrderedList16.gif")},
            new Object[] {"eventCommand", new Integer(64)},
            new Object[] {"onSignal", new Integer(14)},
            new Object[] {"offSignal", new Integer(13)},
            new Object[] {"mnemonic", "o"},
        }, "list");

        registerGroupedAction(new Object[][] {
                new Object[] {"name", "nonelist"},
                new Object[] {"isToggle", "true"},
                new Object[] {"onSignal", new Integer(13)}
            }, "list");

        // The table-editing defaults share enablesignal 12 and disablesignal 11 and start with
        // enabled "false". A single event of type 12 can enable every registered copy together,
        // and 11 disables them together.
        createAction(new Object[][] {
            new Object[] {"name", "delcol"},
            new Object[] {"text", Languages.getString(54)},
            new Object[] {"imageURL", getImageURL("DelCol16.gif")},
            new Object[] {"enablesignal", new Integer(12)},
            new Object[] {"disablesignal", new Integer(11)},
            new Object[] {"enabled", "false"},
            new Object[] {"eventCommand", new Integer(56)},
            new Object[] {"mnemonic", "c"},
        });

        createAction(new Object[][] {
            new Object[] {"name", "delrow"},
            new Object[] {"text", Languages.getString(55)},
            new Object[] {"imageURL", getImageURL("DelRow16.gif")},
            new Object[] {"enablesignal", new Integer(12)},
            new Object[] {"disablesignal", new Integer(11)},
            new Object[] {"enabled", "false"},
            new Object[] {"eventCommand", new Integer(55)},
            new Object[] {"mnemonic", "d"},
        });

        createAction(new Object[][] {
            new Object[] { "name", "delcell"},
            new Object[] { "text", Languages.getString(53)},
            new Object[] {"enablesignal", new Integer(12)},
            new Object[] {"disablesignal", new Integer(11)},
            new Object[] {"enabled", "false"},
            new Object[] {"eventCommand", new Integer(54)},
            new Object[] {"mnemonic", "l"},
        });

        // inscell has the same text and eventCommand 52 as the first inscol template a few entries
        // down. Firing either sends the same command.
        createAction(new Object[][] {
            new Object[] {"name", "inscell"},
            new Object[] {"text", Languages.getString(89)},
            new Object[] {"enablesignal", new Integer(12)},
            new Object[] {"disablesignal", new Integer(11)},
            new Object[] {"enabled", "false"},
            new Object[] {"eventCommand", new Integer(52)},
            new Object[] {"mnemonic", "c"},
       });

        createAction(new Object[][] {
            new Object[] { "name", "insrowcol"},
            new Object[] { "text", Languages.getString(92)},
            new Object[] { "enablesignal", new Integer(12)},
            new Object[] { "disablesignal", new Integer(11)},
            new Object[] { "enabled", "false"},
            new Object[] { "eventCommand", new Integer(53)},
            new Object[] { "mnemonic", "r"},
        });

        createAction(new Object[][] {
            new Object[] {"name", "inscol"},
            new Object[] {"text", Languages.getString(89)},
            new Object[] {"enablesignal", new Integer(12)},
            new Object[] {"disablesignal", new Integer(11)},
            new Object[] {"enabled", "false"},
            new Object[] {"eventCommand", new Integer(52)},
        });

        createAction(new Object[][] {
            new Object[] { "name", "insrow"},
            new Object[] { "text", Languages.getString(291)},
            new Object[] { "imageURL", getImageURL("InsRow16.gif")},
            new Object[] { "enablesignal", new Integer(12)},
            new Object[] { "disablesignal", new Integer(11)},
            new Object[] { "enabled", "false"},
            new Object[] { "eventCommand", new Integer(51)},
        });

        // This second template is also named "inscol". storeAction files it under the same key, so
        // it replaces the earlier inscol table, and lookups of "inscol" get eventCommand 50 with
        // this text and image.
        createAction(new Object[][] {
            new Object[] { "name", "inscol"},
            new Object[] { "text", Languages.getString(292)},
            new Object[] { "imageURL", getImageURL("InsCol16.gif")},
            new Object[] { "enablesignal", new Integer(12)},
            new Object[] { "disablesignal", new Integer(11)},
            new Object[] { "enabled", "false"},
            new Object[] { "eventCommand", new Integer(50)},
        });

        // The color template has islist but no updatesignal, so a registered copy holding only a
        // name is filed under no signal. Its choices come from getComboItems, whose test for a
        // name containing "color" supplies the fixed palette.
        createAction(new Object[][] {
            new Object[] { "name", "color"},
            new Object[] {"islist", "true"},
            new Object[] { "text", Languages.getString(290)},
            new Object[] { "imageURL", getImageURL("JColorChooserColor16.gif")},
            new Object[] { "iscolor", "true"},
            new Object[] {"eventCommand", new Integer(70)},
            new Object[] { "mnemonic", "c"},
        });

        createAction(new Object[][] {
            new Object[] { "name", "highlightcolor"},
            new Object[] {"islist", "true"},
            new Object[] { "text", Languages.getString(345)},
            new Object[] { "imageURL", getImageURL("Hightlighter16.gif")},
            new Object[] { "iscolor", "true"},
            new Object[] {"eventCommand", new Integer(110)},
            new Object[] { "mnemonic", "c"},
        });

        // The text is built from the command handler's product name. That is why the constructor
        // sets commandHandler before this method runs.
        createAction(new Object[][] {
            new Object[] { "name", "eljAboutELJ"},
            new Object[] {"text", Languages.getString(274, commandHandler.getProductName())},
            new Object[] {"imageURL", getImageURL("small_logo.gif")},
            new Object[] {"eventCommand", new Integer(84)},
            new Object[] {"enableinsourceview", "true"},
        });
        // enableinsourceview "true" keeps an action enabled when handleEvent sees event 30, the
        // non-design view. This only applies if the registered table carries the same flag,
        // because that branch reads the registered tables directly.
        createAction(new Object[][] {
                new Object[] { "name", "New"},
                new Object[] { "text", Languages.getString(115)},
                new Object[] { "imageURL", getImageURL("NewDocument16.gif")},
                new Object[] { "eventCommand", new Integer(79)},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "n"},
                new Object[] { "shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_N, 0)},
            });
        createAction(new Object[][] {
                new Object[] { "name", "Open"},
                new Object[] { "text", Languages.getString(201)},
                new Object[] { "imageURL", getImageURL("OpenDocument16.gif")},
                new Object[] { "eventCommand", new Integer(78)},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "o"},
                new Object[] { "shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_O, 0)},
            });
        createAction(new Object[][] {
                new Object[] { "name", "davOpen"},
                new Object[] { "text", Languages.getString(1098)},
                new Object[] { "imageURL", getImageURL("OpenDocument16.gif")},
                new Object[] { "eventCommand", new Integer(192)},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "p"}
            });
        createAction(new Object[][] {
                new Object[] { "name", "davSave"},
                new Object[] { "text", Languages.getString(1113)},
                new Object[] { "imageURL", getImageURL("SaveDocument16.gif")},
                new Object[] { "eventCommand", new Integer(190)},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "v"}
            });
        // Any exception while building this one default is logged at debug level and skipped. The
        // remaining defaults, and the constructor, still complete.
        try {
            createAction(new Object[][] {
                    new Object[] { "name", "davSaveAs"},
                    new Object[] { "text", Languages.getString(1128)},
                    new Object[] { "imageURL", getImageURL("SaveDocument16.gif")},
                    new Object[] { "eventCommand", new Integer(191)},
                    new Object[] { "enableinsourceview", "true"}
                });
        } catch (Exception e) {
            log.debug("Failed to add davSaveAs action.", e);
        }

        createAction(new Object[][] {
                new Object[] { "name", "Save"},
                new Object[] { "text", Languages.getString(218)},
                new Object[] { "imageURL", getImageURL("SaveDocument16.gif")},
                new Object[] { "eventCommand", new Integer(80)},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "s"},
                new Object[] { "shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_S, 0)},
            });
        createAction(new Object[][] {
                new Object[] { "name", "SaveAs"},
                new Object[] { "text", Languages.getString(219)},
                new Object[] { "eventCommand", new Integer(81)},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "a"},
                new Object[] { "shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.SHIFT_MASK)},
        });
        // Enable and disable share signal 1 and differ by value. A registered Undo is enabled when
        // the event data or flags string equals "true" and disabled when it equals "false"; other
        // data changes nothing. Redo follows the same rule on signal 0.
        createAction(new Object[][] {
                new Object[] { "name", "Undo"},
                new Object[] { "text", Languages.getString(250)},
                new Object[] { "imageURL", getImageURL("Undo16.gif")},
                new Object[] { "enablesignal", new Integer(1)},
                new Object[] { "enablevalue", "true"},
                new Object[] { "disablesignal", new Integer(1)},
                new Object[] { "disablevalue", "false"},
                new Object[] { "enabled", "false"},
                new Object[] { "eventCommand", new Integer(3)},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "u"},
                new Object[] { "shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_Z, 0)},
            });
        createAction(new Object[][] {
                new Object[] { "name", "Redo"},
                new Object[] { "text", Languages.getString(211)},
                new Object[] { "imageURL", getImageURL("Redo16.gif")},
                new Object[] { "enabled", "false"},
                new Object[] { "enablesignal", new Integer(0)},
                new Object[] { "enablevalue", "true"},
                new Object[] { "disablesignal", new Integer(0)},
                new Object[] { "disablevalue", "false"},
                new Object[] { "eventCommand", new Integer(2)},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "r"},
                new Object[] { "shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_Y, 0)},
            });
        createAction(new Object[][] {
            new Object[] { "name", "Cut"},
            new Object[] { "text", Languages.getString(50)},
            new Object[] { "imageURL", getImageURL("Cut16.gif")},
            new Object[] { "eventCommand", new Integer(31)},
            new Object[] { "enableinsourceview", "true"},
            new Object[] { "mnemonic", "t"},
            new Object[] { "shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_X, 0)},
        });
        createAction(new Object[][] {
            new Object[] { "name", "copy"},
            new Object[] { "text", Languages.getString(48)},
            new Object[] { "imageURL", getImageURL("Copy16.gif")},
            new Object[] { "eventCommand", new Integer(32)},
            new Object[] { "enableinsourceview", "true"},
            new Object[] { "mnemonic", "c"},
                new Object[] { "shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_C, 0)},
            });
        createAction(new Object[][] {
            new Object[] { "name", "Paste"},
            new Object[] { "text", Languages.getString(206)},
            new Object[] { "imageURL", getImageURL("Paste16.gif")},
            new Object[] { "eventCommand", new Integer(33)},
            new Object[] { "enableinsourceview", "true"},
            new Object[] { "mnemonic", "p"},
            new Object[] { "shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_V, 0)},
        });
        createAction(new Object[][] {
                new Object[] { "name", "SelectAll"},
                new Object[] { "text", Languages.getString(223)},
                new Object[] { "eventCommand", new Integer(34)},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "l"},
                new Object[] { "shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_A, 0)},
        });
        createAction(new Object[][] {
                new Object[] { "name", "Find"},
                new Object[] { "text", Languages.getString(70)},
                new Object[] { "imageURL", getImageURL("Find16.gif")},
                new Object[] { "eventCommand", new Integer(77)},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "f"},
                new Object[] { "shortcut", KeyStroke.getKeyStroke(KeyEvent.VK_F, 0)},
        });
        createAction(new Object[][] {
                new Object[] { "name", "wordCount"},
                new Object[] { "imageURL", getImageURL("WordCount16.gif")},
                new Object[] { "text", Languages.getString(261)},
                new Object[] { "eventCommand", new Integer(45)},
                new Object[] { "mnemonic", "w"},
        });
        // Here the shortcut is the string "F7" rather than a KeyStroke.
        createAction(new Object[][] {
                new Object[] { "name", "spelling"},
                new Object[] { "text", Languages.getString(231)},
                new Object[] { "imageURL", getImageURL("Spell16.gif")},
                new Object[] { "eventCommand", new Integer(46)},
                new Object[] { "mnemonic", "s"},
                new Object[] { "shortcut", "F7"},
        });
        // The two source view templates mirror each other. designView turns on at 29 with value
        // "true" and off at 30 with "false"; htmlView does the reverse with the values swapped. An
        // event 30 carrying "false" turns designView off and htmlView on. Events 29 and 30 also
        // drive the view branch at the top of handleEvent, which treats 29 as the design view
        // being shown.
        registerGroupedAction(new Object[][] {
                new Object[] { "name", "designView"},
                new Object[] {"isToggle", "true"},
                new Object[] { "text", Languages.getString(276)},
                new Object[] { "eventCommand", new Integer(29)},
                new Object[] { "value", "true"},
                new Object[] { "onSignal", new Integer(29)},
                new Object[] { "offSignal", new Integer(30)},
                new Object[] { "onValue", "true"},
                new Object[] { "offValue", "false"},
                new Object[] { "selected", "true"},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "d"},
            }, "sourceView");
        registerGroupedAction(new Object[][] {
                new Object[] { "name", "htmlView"},
                new Object[] {"isToggle", "true"},
                new Object[] { "text", Languages.getString(275)},
                new Object[] { "eventCommand", new Integer(30)},
                new Object[] { "value", "false"},
                new Object[] { "onSignal", new Integer(30)},
                new Object[] { "offSignal", new Integer(29)},
                new Object[] { "onValue", "false"},
                new Object[] { "offValue", "true"},
                new Object[] { "enableinsourceview", "true"},
                new Object[] { "mnemonic", "h"},
            }, "sourceView");

        // browserView and windowView swap on 5 and 4 with no values set. matchesEvent treats a
        // missing value as a match, so any data on those events switches them.
        registerGroupedAction(new Object[][] {
            new Object[] { "name", "browserView"},
            new Object[] {"isToggle", "true"},
            new Object[] { "text", Languages.getString(277)},
            new Object[] { "eventCommand", new Integer(5)},
            new Object[] { "onSignal", new Integer(5)},
            new Object[] { "offSignal", new Integer(4)},
            new Object[] { "selected", "true"},
            new Object[] { "enableinsourceview", "true"},
            new Object[] { "mnemonic", "b"},
        }, "frameView");
        registerGroupedAction(new Object[][] {
            new Object[] { "name", "windowView"},
            new Object[] {"isToggle", "true"},
            new Object[] { "text", Languages.getString(278)},
            new Object[] { "eventCommand", new Integer(4)},
            new Object[] { "onSignal", new Integer(4)},
            new Object[] { "offSignal", new Integer(5)},
            new Object[] { "enableinsourceview", "true"},
            new Object[] { "mnemonic", "w"},
        }, "frameView");

        // size and fontsize share eventCommand 74 and updatesignal 20, so registered copies of
        // either are refreshed by the same events through the menu callback. getComboItems fills
        // both from a tlbSize node because both names contain "size".
        createAction(new Object[][] {
                new Object[] {"name", "size"},
                new Object[] { "text", Languages.getString(227)},
                new Object[] {"islist", "true"},
                new Object[] {"eventCommand", new Integer(74)},
                new Object[] {"updatesignal", new Integer(20)},
                new Object[] { "mnemonic", "s"},
            });
        createAction(new Object[][] {
                new Object[] {"name", "fontsize"},
                new Object[] { "text", Languages.getString(227)},
                new Object[] {"islist", "true"},
                new Object[] {"eventCommand", new Integer(74)},
                new Object[] {"updatesignal", new Integer(20)},
                new Object[] { "mnemonic", "s"},
            });
        // Because style has isSubMenu, registerAction files a copy under updatesignal 21 when the
        // copy carries that signal itself. handleEvent also copies this template for every dotted
        // style name it parses from event 8.
        createAction(new Object[][] {
                new Object[] {"name", "style"},
                new Object[] { "text", Languages.getString(305)},
                new Object[] {"isSubMenu", "true"},
                new Object[] {"eventCommand", new Integer(76)},
                new Object[] {"updatesignal", new Integer(21)},
                new Object[] {"isMenuStyle", "true"},
                new Object[] { "mnemonic", "t"},
            });
        // face and fontface mirror size and fontsize: same command 75 and updatesignal 22. Both
        // names contain "face", so getComboItems draws their items from a tlbFace node.
        createAction(new Object[][] {
            new Object[] {"name", "face"},
            new Object[] { "text", Languages.getString(306)},
            new Object[] {"islist", "true"},
            new Object[] {"eventCommand", new Integer(75)},
            new Object[] {"updatesignal", new Integer(22)},
            new Object[] { "mnemonic", "f"},
        });
        createAction(new Object[][] {
            new Object[] {"name", "fontface"},
            new Object[] { "text", Languages.getString(306)},
            new Object[] {"islist", "true"},
            new Object[] {"eventCommand", new Integer(75)},
            new Object[] {"updatesignal", new Integer(22)},
            new Object[] { "mnemonic", "f"},
        });
        createAction(new Object[][] {
                new Object[] {"name", "bookmark"},
                new Object[] { "text", Languages.getString(88)},
                new Object[] { "imageURL", getImageURL("InsBookmark16.gif")},
                new Object[] { "eventCommand", new Integer(69)},
                new Object[] { "mnemonic", "k"},
            });
        createAction(new Object[][] {
            new Object[] {"name", "hrule"},
            new Object[] { "text", Languages.getString(281)},
            new Object[] { "imageURL", getImageURL("InsertHR16.gif")},
            new Object[] { "eventCommand", new Integer(67)},
            new Object[] { "mnemonic", "l"},
        });
        // hlink and hyperlink send the same eventCommand 68. Only hyperlink starts disabled and is
        // switched by signals 87 and 88.
        createAction(new Object[][] {
            new Object[] { "name", "hlink"},
            new Object[] { "text", Languages.getString(271)},
            new Object[] { "imageURL", getImageURL("HyperLink16.gif")},
            new Object[] { "eventCommand", new Integer(68)},
            new Object[] { "mnemonic", "h"},
        });
        createAction(new Object[][] {
            new Object[] { "name", "hyperlink"},
            new Object[] { "text", Languages.getString(76)},
            new Object[] { "imageURL", getImageURL("HyperLink16.gif")},
            new Object[] { "eventCommand", new Integer(68)},
            new Object[] { "enablesignal", new Integer(87)},
            new Object[] { "disablesignal", new Integer(88)},
            new Object[] { "enabled", "false"},
            new Object[] { "mnemonic", "h"},
        });
        // The property dialog defaults start disabled. They wait for their own enable signal, 89
        // here, 12 for the table ones below, before a registered copy can be used.
        createAction(new Object[][] {
            new Object[] { "name", "propimage"},
            new Object[] { "text", Languages.getString(83) + "..."},
            new Object[] { "eventCommand", new Integer(63)},
            new Object[] { "enablesignal", new Integer(89)},
            new Object[] { "disablesignal", new Integer(90)},
            new Object[] { "enabled", "false"},
        });
        createAction(new Object[][] {
            new Object[] { "name", "proptable"},
            new Object[] { "text", Languages.getString(240) + "..."},
            new Object[] { "eventCommand", new Integer(58)},
            new Object[] { "enablesignal", new Integer(12)},
            new Object[] { "disablesignal", new Integer(11)},
            new Object[] { "enabled", "false"},
        });
        createAction(new Object[][] {
            new Object[] { "name", "propcell"},
            new Object[] { "text", Languages.getString(32) + "..."},
            new Object[] { "eventCommand", new Integer(57)},
            new Object[] { "enablesignal", new Integer(12)},
            new Object[] { "disablesignal", new Integer(11)},
            new Object[] { "enabled", "false"},
        });
        createAction(new Object[][] {
            new Object[] { "name", "proprow"},
            new Object[] { "text", Languages.getString(871) + "..."},
            new Object[] { "eventCommand", new Integer(198)},
            new Object[] { "enablesignal", new Integer(12)},
            new Object[] { "disablesignal", new Integer(11)},
            new Object[] { "enabled", "false"},
        });
        createAction(new Object[][] {
            new Object[] { "name", "propcol"},
            new Object[] { "text", Languages.getString(872) + "..."},
            new Object[] { "eventCommand", new Integer(197)},
            new Object[] { "enablesignal", new Integer(12)},
            new Object[] { "disablesignal", new Integer(11)},
            new Object[] { "enabled", "false"},
        });

        createAction(new Object[][] {
                new Object[] { "name", "editbookmark"},
                new Object[] { "text", Languages.getString(329)},
                new Object[] { "imageURL", getImageURL("InsBookmark16.gif")},
                new Object[] { "eventCommand", new Integer(69)},
                new Object[] { "enablesignal", new Integer(93)},
                new Object[] { "disablesignal", new Integer(94)},
                new Object[] { "enabled", "false"},
            });
        createAction(new Object[][] {
                new Object[] { "name", "edittag"},
                new Object[] { "text", Languages.getString(60)},
                new Object[] { "eventCommand", new Integer(62)},
                new Object[] { "enablesignal", new Integer(91)},
                new Object[] { "disablesignal", new Integer(92)},
                new Object[] { "enabled", "false"},
            });
        createAction(new Object[][] {
            new Object[] { "name", "insertcomment"},
            new Object[] { "text", Languages.getString(1116)},
            new Object[] { "eventCommand", new Integer(235)},
        });
        createAction(new Object[][] {
                new Object[] { "name", "editequation"},
                new Object[] { "text", Languages.getString(316) + "..."},
                new Object[] { "eventCommand", new Integer(44)},
        });
        createAction(new Object[][] {
            new Object[] { "name", "instable"},
            new Object[] { "text", Languages.getString(94)},
            new Object[] { "imageURL", getImageURL("InsTable16.gif")},
            new Object[] { "eventCommand", new Integer(59)},
            new Object[] { "mnemonic", "i"},
        });
        createAction(new Object[][] {
            new Object[] {"name", "imagelocal"},
            new Object[] { "text", Languages.getString(105)},
            new Object[] { "eventCommand", new Integer(61)},
            new Object[] { "mnemonic", "m"},
        });
        createAction(new Object[][] {
            new Object[] {"name", "imageserver"},
            new Object[] { "text", Languages.getString(90)},
            new Object[] { "imageURL", getImageURL("InsertImage16.gif")},
            new Object[] { "eventCommand", new Integer(60)},
            new Object[] { "mnemonic", "i"},
        });
        createAction(new Object[][] {
            new Object[] { "name", "symbol"},
            new Object[] { "text", Languages.getString(93)},
            new Object[] { "imageURL", getImageURL("InsSymbol16.gif")},
            new Object[] { "eventCommand", new Integer(47)},
            new Object[] { "mnemonic", "s"},
        });
        createAction(new Object[][] {
            new Object[] { "name", "increaseindent"},
            new Object[] { "text", Languages.getString(294)},
            new Object[] { "imageURL", getImageURL("Indent16.gif")},
            new Object[] { "eventCommand", new Integer(72)},
            new Object[] { "mnemonic", "n"},
        });
        createAction(new Object[][] {
            new Object[] { "name", "decreaseindent"},
            new Object[] { "text", Languages.getString(295)},
            new Object[] { "imageURL", getImageURL("Outdent16.gif")},
            new Object[] { "eventCommand", new Integer(73)},
            new Object[] { "mnemonic", "d"},
        });
        // Split carries disableintableselection, so the merge branch of handleEvent enables it on
        // 195 and disables it on 196. Its enablevalue "false" means signal 12 enables it only when
        // the event data or flags string equals "false". Signal 11 has no value, so it disables
        // split for any data.
        createAction(new Object[][] {
                new Object[] { "name", "split"},
                new Object[] { "text", Languages.getString(297)},
                new Object[] { "imageURL", getImageURL("Split16.gif")},
                new Object[] { "eventCommand", new Integer(48)},
                new Object[] { "enabled", "false"},
                new Object[] { "enablesignal", new Integer(12)},
                new Object[] { "enablevalue", "false"},
                new Object[] { "disablesignal", new Integer(11)},
                new Object[] { "disableintableselection", "true"},
                new Object[] { "mnemonic", "s"},
        });
        // Merge is switched by the signal loop, enabled on 196 and disabled on 195. That is the
        // opposite of split in the merge branch.
        createAction(new Object[][] {
            new Object[] { "name", "merge"},
            new Object[] { "text", Languages.getString(298)},
            new Object[] { "imageURL", getImageURL("Merge16.gif")},
            new Object[] { "eventCommand", new Integer(49)},
            new Object[] { "enabled", "false"},
            new Object[] { "enablesignal", new Integer(196)},
            new Object[] { "disablesignal", new Integer(195)},
            new Object[] { "mnemonic", "m"},
        });
        createAction(new Object[][] {
            new Object[] { "name", "insertequation"},
            new Object[] { "text", Languages.getString(317)},
            new Object[] { "imageURL", getImageURL("Equation16.gif")},
            new Object[] { "eventCommand", new Integer(43)},
            new Object[] { "mnemonic", "e"},
        });

        // These defaults share eventCommand 82 and differ only in intvalue. actionPerformed parses
        // intvalue into the event flag and replaces any flag a callback set, so getdocument sends
        // command 82 with flag 3 and setbody sends 82 with flag 7.
        createAction(new Object[][] {
                new Object[] { "name", "inserthtmlatcursor"},
                new Object[] { "eventCommand", new Integer(82)},
                new Object[] { "intvalue", new Integer(2)}
            });
        createAction(new Object[][] {
                new Object[] { "name", "inserthyperlinkatcursor"},
                new Object[] { "eventCommand", new Integer(82)},
                new Object[] { "intvalue", new Integer(1)}
            });
        createAction(new Object[][] {
                new Object[] { "name", "raiseevent"},
                new Object[] { "eventCommand", new Integer(82)},
                new Object[] { "intvalue", new Integer(0)}
            });
        createAction(new Object[][] {
                new Object[] { "name", "getdocument"},
                new Object[] { "eventCommand", new Integer(82)},
                new Object[] { "intvalue", new Integer(3)}
            });
        createAction(new Object[][] {
                new Object[] { "name", "getstyles"},
                new Object[] { "eventCommand", new Integer(82)},
                new Object[] { "intvalue", new Integer(5)}
            });
        createAction(new Object[][] {
                new Object[] { "name", "getbody"},
                new Object[] { "eventCommand", new Integer(82)},
                new Object[] { "intvalue", new Integer(4)}
            });
        createAction(new Object[][] {
                new Object[] { "name", "setbody"},
                new Object[] { "eventCommand", new Integer(82)},
                new Object[] { "intvalue", new Integer(7)}
            });
        createAction(new Object[][] {
                new Object[] { "name", "setdocument"},
                new Object[] { "eventCommand", new Integer(82)},
                new Object[] { "intvalue", new Integer(6)}
            });
        createAction(new Object[][] {
                new Object[] { "name", "custompropertiesdialog"},
                new Object[] { "eventCommand", new Integer(82)},
                new Object[] { "intvalue", new Integer(11)}
        });
        createAction(new Object[][] {
                new Object[] { "name", "getwordcount"},
                new Object[] { "eventCommand", new Integer(82)},
                new Object[] { "intvalue", new Integer(8)}
            });
        createAction(new Object[][] {
                new Object[] { "name", "getcharactercount"},
                new Object[] { "eventCommand", new Integer(82)},
                new Object[] { "intvalue", new Integer(9)}
            });

        createAction(new Object[][] {
            new Object[] { "name", "postdocument"},
            new Object[] { "eventCommand", new Integer(82)},
            new Object[] { "intvalue", new Integer(16)}
        });

        // group the script actions
        registerGroupedAction(new Object[][] {
            new Object[] { "name", "superScript"},
            new Object[] {"isToggle", "true"},
            new Object[] { "text", Languages.getString(330)},
            new Object[] { "imageURL", getImageURL("Sup16.gif")},
            new Object[] { "eventCommand", new Integer(99)},
            new Object[] { "onSignal", new Integer(102)},
            new Object[] { "offSignal", new Integer(101)},
            new Object[] { "enableinsourceview", "false"},
            new Object[] { "mnemonic", "s"},
        }, "script");

        registerGroupedAction(new Object[][] {
            new Object[] { "name", "subScript"},
            new Object[] {"isToggle", "true"},
            new Object[] { "text", Languages.getString(331)},
            new Object[] { "imageURL", getImageURL("Sub16.gif")},
            new Object[] { "eventCommand", new Integer(100)},
            new Object[] { "onSignal", new Integer(103)},
            new Object[] { "offSignal", new Integer(101)},
            new Object[] { "enableinsourceview", "false"},
            new Object[] { "mnemonic", "s"},
        }, "script");

        registerGroupedAction(new Object[][] {
                new Object[] { "name", "scriptNone"},
                new Object[] {"isToggle", "true"},
                new Object[] { "onSignal", new Integer(101)}
            }, "script");

        createAction(new Object[][] {
            new Object[] { "name", "RemoveFormatting"},
            new Object[] { "text", Languages.getString(333)},
            new Object[] { "imageURL", getImageURL("RemoveFormatting16.gif")},
            new Object[] { "eventCommand", new Integer(104)},
            new Object[] { "enableinsourceview", "false"},
            new Object[] { "mnemonic", "r"},
        });
        // With disableinhtmlview and enableinsourceview both "true", the usual view rule is
        // inverted. A registered copy carrying these flags is disabled at 29 and enabled at 30.
        createAction(new Object[][] {
            new Object[] { "name", "reformat"},
            new Object[] { "text", Languages.getString(1058)},
            new Object[] { "eventCommand", new Integer(229)},
            new Object[] { "enableinsourceview", "true"},
            new Object[] { "disableinhtmlview", "true"},
            new Object[] { "enabled", "false"},
        });
        // The disablesignal 13 is the same event that turns the list buttons off and nonelist on.
        createAction(new Object[][] {
            new Object[] { "name", "proplist"},
            new Object[] { "text", Languages.getString(338) + "..."},
            new Object[] { "eventCommand", new Integer(105)},
            new Object[] { "enablesignal", new Integer(106)},
            new Object[] { "disablesignal", new Integer(13)},
            new Object[] { "enabled", "false"},
        });
        createAction(new Object[][] {
            new Object[] { "name", "strike"},
            new Object[] {"isToggle", "true"},
            new Object[] { "eventCommand", new Integer(109)},
            new Object[] { "onSignal", new Integer(107)},
            new Object[] { "offSignal", new Integer(108)},
            new Object[] { "imageURL", getImageURL("Strike16.gif")},
            new Object[] { "text", Languages.getString(344)},
            new Object[] { "mnemonic", "s"},
        });
    }

    /**
     * Creates a hashtable with the one or more passed key-value pairs and registers
     * it by name.
     *
     * @param data An associative array specifying the key-value pairs for the action
     *             properties.
     * @return The action data hashtable constructed.
     * @throws NullPointerException if <code>data</code> is <code>null</code>.
     */
    protected Hashtable createAction(Object[][] data) {
        // Each inner array must hold a key at index 0 and its value at index 1; a repeated key
        // keeps the last value. The table is returned after being stored by name so that
        // registerGroupedAction can add its group entry.
        Hashtable actionData = new CaseInsensitiveMap();
        for (int i = 0; i < data.length; i++) {
            actionData.put(data[i][0], data[i][1]);
        }
        storeAction(actionData);
        return actionData;
    }


    /**
     * Places the action hashtable into the collection by name.
     *
     * @param actionData The hashtable containing action property values.
     * @throws NullPointerException if <code>actionData</code> is <code>null</code>.
     */
    protected void storeAction(Hashtable actionData) {
        // The name entry is required and lower-cased. A later template whose name matches an
        // earlier one, ignoring case, replaces it in actionsByName.
        actionsByName.put(((String)actionData.get("name")).toLowerCase(), actionData);
    }

    /**
     * Creates the action data hashtable using the given properties and register
     * it under the given group name.
     * @param data An associative array specifying the key-value pairs for the action
     *             properties.
     *  @throws NullPointerException if <code>data</code> is <code>null</code>.
     */
    protected void registerGroupedAction(Object[][] data, String groupName) {
        // The template is stored by name first, and the same table object then gets its group
        // entry. Lookups by name therefore also see the group.
        Hashtable actionData = (Hashtable)createAction(data);
        // The group is lower-cased both in the table and in actionsByGroup, so "sourceView" is
        // stored and found as "sourceview".
        actionData.put("group", groupName.toLowerCase());
        MapValueUtils.addToList(groupName.toLowerCase(), actionData, actionsByGroup);
    }

    /**
     * Unregisters all actions under the given group name.
     * @param groupName The name of the group. This function does not care about
     * casing.
     *  @throws NullPointerException if <code>groupName</code> is <code>null</code>.
     */
    protected void removeGroup(String groupName) {
        // Only the group index is cleared. The templates stay in actionsByName with their group
        // entries, and groupMembers keeps any values already stored for the group.
        actionsByGroup.remove(groupName.toLowerCase());
    }

    /**
     * Returns an iterator of actions under the given group name.
     * If no actions are registered under the group a new and valid iterator is
     * returned which contains no elements.
     * @param groupName The name of the group.
     * @return An iterator of actions under a given group.
     */
    public Iterator getGroupActions(String groupName) {
        // Unlike getActionByName, this prefix test runs before lower-casing. "mnuAlign" becomes
        // "align", but "MnuAlign" keeps its prefix and finds nothing. A null group name fails with
        // NullPointerException here.
        if (groupName.startsWith("shrt")) {
            groupName = groupName.substring("shrt".length());
        } else if (groupName.startsWith("mnu") || groupName.startsWith("tlb")) {
            groupName = groupName.substring(3);
        }

        List l = (List)actionsByGroup.get(groupName.toLowerCase());
        if (l == null) {
            // An unknown group gets an iterator over a fresh empty list. A known group gets an
            // iterator over the stored list itself, in registration order.
            return new LinkedList().iterator();
        } else {
            return l.iterator();
        }
    }

    /**
     * The event's action command must be a key returned by registerAction. For a list action, the
     * MenuCallback's getOptions first picks the table for the chosen option, which replaces the
     * registered one for the rest of the method. If that gives null, an empty table is used;
     * having no name, it resolves to itself without an eventCommand, so the error branch logs a
     * null name.
     */
    public void actionPerformed(ActionEvent e) {
        Hashtable action = (Hashtable)actionsByKey.get(e.getActionCommand());
        if ("true".equalsIgnoreCase((String)action.get("islist"))) {
            action = ((MenuCallback)action.get("callback")).getOptions(e, this);
        }

        if (action == null) {
            action = new Hashtable();
        }
        // The value is read before resolveAction, so a value held only by the template is not
        // sent. Callbacks below can still replace it.
        Object actionValue = action.get("value");

        // hold the flag value
        int[] flag = new int[1];

        // determine if it is a toggled button
        if ("true".equalsIgnoreCase((String)action.get("islist")) ||
            "true".equalsIgnoreCase((String)action.get("isSubMenu"))) {
            // flag is a one-element array so that lookupValue and toggle can hand back an int
            // beside the returned value; it starts at 0. Lists and submenus are tested before
            // toggles, so a table marked as both uses the menu callback.
            Object callback = action.get("callback");
            if (callback != null && callback instanceof MenuCallback) {
                actionValue = ((MenuCallback)callback).lookupValue(e, this, flag);
            }
        }
        else if ("true".equalsIgnoreCase((String)action.get("isToggle"))) {
            Object callback = action.get("callback");
            if (callback != null && callback instanceof ToggleCallback) {
                // For toggles, the callback's return value becomes the event value even when the
                // table has its own value entry.
                actionValue = ((ToggleCallback)callback).toggle(e, this, flag);
            }
        }

        // Resolution fills eventCommand and intvalue from the template named by the table's action
        // or name entry. A registered table holding just the name "bold" still sends command 40.
        Hashtable finalAction = resolveAction(action);

        // if we have a valid command
        if (finalAction != null && finalAction.get("eventCommand") != null) {
            // dispatch it down the viewchain
            int command = ((Integer)finalAction.get("eventCommand")).intValue();
            // intvalue may be an Integer or any value whose toString parses as an int, and it
            // overrides the flag returned by a callback.
            if (finalAction.get("intvalue") != null) {
                flag[0] = Integer.parseInt(finalAction.get("intvalue").toString());
            }
            // The event names this handler as its source and goes to the override handler if one
            // is set, otherwise to the default.
            dispatchCommand(new EditorEvent(this, command, actionValue, flag[0]));
        }
        else { // we have an invalid action
            // The name is read from the unresolved table, so an action whose name only appears
            // after resolution is logged under its own entry.
            log.error("Invalid command: " + action.get("name"));
        }
    }

    /**
     * Dispatches the event to the override handler if one is set, otherwise
     * to the default command handler.
     * @param event Event to dispatch down one of the viewchains.
     */
    protected void dispatchCommand(EditorEvent event) {
        // The handler is chosen per event, so after setOverrideHandler(null) commands go to the
        // default handler again.
        if (overrideHandler != null) {
            overrideHandler.dispatchEvent(event);
        }
        else {
            commandHandler.dispatchEvent(event);
        }
    }

    /**
     * @param actionData The hashtable containing the action properties.
     * @return Resultant hashtable constructed by filling in all missing values
     * from the action entry in the <code>action</code> property.
     */
    public Hashtable resolveAction(Hashtable actionData) {
        if (actionData == null) return null;

        // The action entry is checked before name. A table named "myBold" with action "bold"
        // resolves against the bold template.
        String actionName = (String)actionData.get("action");
        if (actionName == null) {
            actionName = (String)actionData.get("name");
        }

        // The name goes through getActionByName, so prefixes such as "tlb" or "shrt" are stripped
        // and case is ignored.
        Hashtable action = getActionByName(actionName);
        if (action == null) {
            // With no matching template, the given table itself is returned rather than a new one.
            // Callers that change the result then change the registered table.
            return actionData;
        } else {
            Hashtable finalAction = new CaseInsensitiveMap(actionData);
            Enumeration keys = action.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                // Only the template's keys are visited. A key missing from the data takes the
                // template's value. An empty string is removed only for keys the template also
                // has; for other keys it stays, so a table with text "" and name "bold" loses the
                // text while an empty key unknown to bold is kept.
                if (finalAction.get(key) == null && action.get(key) != null) {
                    finalAction.put(key, action.get(key));
                }
                else if (finalAction.get(key) != null && finalAction.get(key).equals("")) {
                    // an empty string value in the action data removes the attribute even if it exists in the action
                    finalAction.remove(key);
                }
            }
            // Keys that exist only in the given table carry over unchanged, so a registered
            // callback or node entry survives resolution.
            return finalAction;
        }
    }

    public Hashtable resolveActionByKey(String key) {
        // A key that was never registered, or was unregistered, gives resolveAction a null table,
        // so the result is null as well.
        if (key == null) return null;
        return resolveAction((Hashtable)actionsByKey.get(key));
    }

    /**
     * The key must come from registerAction; for an unknown key getActionByKey returns null and
     * this call throws NullPointerException. The group is read from the registered table, not the
     * resolved one, so only tables that carry a group entry themselves feed groupMembers. Each
     * call appends to the group list, so two calls for one key list both values while valuesByKey
     * keeps only the later one.
     */
    public void putValue(String key, Object value) {
        Object group = getActionByKey(key).get("group");
        if (group != null) {
            List values = (List)groupMembers.get(group);
            if (values == null) {
                values = new ArrayList();
                groupMembers.put(group, values);
            }
            values.add(value);
        }

        // unregisterAction and the getValue calls in handleEvent read values stored here.
        valuesByKey.put(key, value);
    }

    /**
     * Returns the group members related to the given group key.
     * If no group keys are associated with the given group key, a
     * new and valid list which is empty is returned (instead of <code>null</code>).
     * @param key
     * @return by group key
     */
    public List getGroupMembers(Object key) {
        // The list returned for a known key is the stored list, so changes made by a caller are
        // seen by later calls. The empty list for an unknown key is not stored. Keys are group
        // entry values, which registerGroupedAction lower-cases.
        List keys = (List)groupMembers.get(key);
        if (keys == null) {
            keys = new ArrayList();
        }
        return keys;
    }

    /**
     * Returns null for a key with no stored value, which includes keys removed by
     * unregisterAction.
     */
    public Object getValue(String key) {
        return valuesByKey.get(key);
    }

    /**
     * Each event passes through three independent steps: a view or merge branch, the style parse
     * for event 8, and the signal lookup. The signal lookup runs even when one of the earlier
     * steps already handled the event, so events 29 and 30 reach the view branch and then every
     * table filed under signal 29 or 30.
     */
    public void handleEvent(EditorEvent event) {
        // if the event is a view toggle, reenable or disable actions
        // based on the type of view. This overrides action in group.
        if (event.getType() == 29 ||
            event.getType() == 30) {
            // This branch reads its flags from each registered table directly, not through
            // resolveAction, and casts every non-null callback to ComponentCallback. With the
            // design view shown a table is enabled unless disableinhtmlview is "true"; otherwise
            // it is disabled unless enableinsourceview is "true". Tables marked keepdisabled
            // "true" are left alone.
            boolean designViewShown = (event.getType() == 29);
            Iterator actions = actionsByKey.values().iterator();
            while (actions.hasNext()) {
                Hashtable action = (Hashtable)actions.next();
                ComponentCallback callback  = (ComponentCallback)action.get("callback");
                if (callback != null) {
                    if(!"true".equalsIgnoreCase((String)action.get("keepdisabled"))) {
                        // The value stored by putValue under the table's key goes to the callback;
                        // it is null if nothing was stored.
                        Object key = getValue((String)action.get("actionkey"));
                        boolean enableAction = designViewShown; // by default, enable if we are looking at the design view
                        if (designViewShown && "true".equalsIgnoreCase((String)action.get("disableinhtmlview"))) {
                            enableAction = false;
                        }
                        else if (!designViewShown && "true".equalsIgnoreCase((String)action.get("enableinsourceview"))) {
                            enableAction = true;
                        }
                        callback.setEnabled(enableAction, key, action, this);
                    }
                }
            }
        }
        else if (event.getType() == 196 ||
                    event.getType() == 195
                ) {
            // Only tables marked disableintableselection are changed here. They are disabled when
            // 196 arrives and enabled on 195, the reverse of canMerge. Every other table is left
            // to the signal loop below.
            boolean canMerge = (event.getType() == 196);
            Iterator actions = actionsByKey.values().iterator();
            while (actions.hasNext()) {
                Hashtable action = (Hashtable)actions.next();
                ComponentCallback callback  = (ComponentCallback)action.get("callback");
                if (callback != null) {
                    if(!"true".equalsIgnoreCase((String)action.get("keepdisabled"))) {
                        Object key = getValue((String)action.get("actionkey"));
                        boolean enableAction = canMerge;
                        // actions flagged with disableintableselection are enabled only when merging is not possible
                        if ("true".equalsIgnoreCase((String)action.get("disableintableselection"))) {
                            if (canMerge) {
                                enableAction = false;
                            } else {
                                if (!canMerge) {
                                    enableAction = true;
                                }
                            }
                            callback.setEnabled(enableAction, key, action, this);
                        }
                    }
                }
            }
        }

        if (event.getType() == 8) {
            // The old entry is dropped first, so the new list replaces an earlier one instead of
            // extending it. Only text followed by "##" is used. "p.intro##.note##h1##" yields
            // "p.intro" as a copy of the style template, ".note" both as such a copy and as a
            // plain "span.note" entry, and nothing for "h1", which has no dot. In "a##b" the
            // trailing "b" is ignored.
            styleCache.remove("style");
            Vector styles = new Vector();
            String stylesString = new String(event.getStringData());
            int pos = stylesString.indexOf("##");
            // search for some styles
            while(pos != -1) {
                String style = stylesString.substring(0, pos);
                // if it has more that one level
                if (style.indexOf('.') != -1) {
                    // The Hashtable map constructor copies the style template, so each entry keeps
                    // its eventCommand and other template values and differs only in name, value
                    // and text. The style template from registerDefaultActions must exist, because
                    // that constructor rejects a null map.
                    Hashtable h = new Hashtable(getActionByName("style"));
                    h.put("name", style);
                    h.put("value", style);
                    h.put("text", style);
                    styles.add(h);
                }
                // if it begins with the . then it is a class for spans
                if (style.startsWith(".")) {
                    // Span entries start from an empty table, so they carry no eventCommand of
                    // their own.
                    Hashtable h = new Hashtable();
                    h.put("name", "span" + style);
                    h.put("value", "span" + style);
                    h.put("text", "span" + style);
                    styles.add(h);
                }
                // The text is cut just past the separator, two characters, so the next search
                // starts at the following style name.
                stylesString = stylesString.substring(pos+2);
                pos = stylesString.indexOf("##");
            }
            // getToolbarItems appends this list when the combo's text finds an entry in
            // styleCache.
            styleCache.put("style", styles);
        }

        // get all the actions associated with this event type
        Collection actions = (Collection)actionsBySignal.get(String.valueOf(event.getType()));
        // Event types with no filed table end here. registerAction filed each table under
        // String.valueOf of its signal, which matches this lookup.
        if (actions == null) {
            return;
        }

        // go through and process each action based on the event and event flag
        Iterator itr = actions.iterator();
        while(itr.hasNext()) {
            // the data hashtable representing the current action
            Hashtable actionData = (Hashtable)itr.next();
            // map of values now made up of the actionData contained in the registered form
            // and this master action data. The user action data provided during registration gets
            // resolved if this map is filled in with properties from the action.
            Hashtable resolved = resolveAction(actionData);
            // resolveAction returns null only for a null table, so this skips only a null member.
            if (resolved == null) continue;

            // toInt turns a missing signal into -1. Missing values stay null, which matchesEvent
            // treats as matching any data.
            int updateSignal = toInt(resolved.get("updatesignal"));
            int onSignal = toInt(resolved.get("onSignal"));
            int offSignal = toInt(resolved.get("offSignal"));
            int enableSignal = toInt(resolved.get("enablesignal"));
            int disableSignal = toInt(resolved.get("disablesignal"));
            String enableValue = (String)resolved.get("enablevalue");
            String disableValue = (String)resolved.get("disablevalue");
            String enableSubString = (String)resolved.get("enablesubstring");
            String disableSubString = (String)resolved.get("disablesubstring");
            Object onValue  = resolved.get("onValue");
            Object offValue = resolved.get("offValue");
            // The callback comes from the resolved table, so a callback in the registered table
            // wins over anything in the template.
            Object callback = resolved.get("callback");
            if (callback != null) {
                if (callback instanceof ToggleCallback) {
                    ToggleCallback toggleButton = (ToggleCallback)callback;

                    // On is tested before off. When both signals equal the event type, as with
                    // gridlines at 98, the value decides: with onValue "true" and offValue
                    // "false", data "true" calls setOn, "false" calls setOff, and anything else
                    // calls neither.
                    if (onSignal == event.getType() && matchesEvent(event, onValue, null)) {
                        toggleButton.setOn(event, resolved, getValue((String)resolved.get("actionkey")), this);
                    }
                    else if (offSignal == event.getType() && matchesEvent(event, offValue, null)) {
                        toggleButton.setOff(event, resolved, getValue((String)resolved.get("actionkey")), this);
                    }
                }
                else if (callback instanceof MenuCallback) {
                    MenuCallback list = (MenuCallback)callback;
                    // A menu is refreshed only on its updatesignal, and it receives the raw event
                    // data and flags.
                    if (updateSignal == event.getType()) {
                        list.updateMenu(event.getData(), event.getFlags(), this, getValue((String)resolved.get("actionkey")), resolved);
                    }
                }

                // if the action's not disabled and is an component callback
                if (callback instanceof ComponentCallback && !"true".equalsIgnoreCase((String)resolved.get("keepdisabled"))) {
                    // This test is separate from the toggle and menu chain, so a callback that is
                    // also a ComponentCallback is switched here too. Enable is checked before
                    // disable, so when both signals match and neither value nor substring is set,
                    // the table ends up enabled.
                    if (enableSignal == event.getType() && matchesEvent(event, enableValue, enableSubString)) {
                        ((ComponentCallback)callback).setEnabled(true, getValue((String)resolved.get("actionkey")), resolved, this);
                    }
                    else if (disableSignal == event.getType() && matchesEvent(event, disableValue, disableSubString)) {
                        ((ComponentCallback)callback).setEnabled(false, getValue((String)resolved.get("actionkey")), resolved, this);
                    }
                }
            }
        }
    }

    /**
     * Accepts an Integer directly or parses the text form, so 28 and "28" both give 28. Text that
     * is not an int throws NumberFormatException, and null gives -1.
     */
    private int toInt(Object oInt) {
        if (oInt == null) {
            return -1;
        }
        if (oInt instanceof Integer) {
            return ((Integer)oInt).intValue();
        }
        return Integer.parseInt(oInt.toString());
    }

    /**
     * A value takes precedence over a substring: once eventValue is set, the substring is not
     * checked. The value must equal the event data itself or the flags as a decimal string. "1"
     * matches flags 1, and "true" matches data equal to the string "true" but not a Boolean.
     */
    private boolean matchesEvent(EditorEvent event, Object eventValue, Object subStringValue) {
        //if both are null
        if (eventValue == null && subStringValue == null) {
            // assume a match
            return true;
        }

        if (eventValue != null) {
            // if the string == or the int == force it to be a string
            return eventValue.equals(event.getData()) ||
                   eventValue.equals(String.valueOf(event.getFlags()));
        }
        // if it's not null
        else if (subStringValue != null) {
            // and is contained in the string
            Object data = event.getData();
            if (data != null) {
                // Null data never matches a substring. The search uses the data's toString, so the
                // padded " br " from registerAction is found in "x br y" but not in "x br".
                return data.toString().indexOf(subStringValue.toString()) >= 0;
            }
        }
        // no match
        return false;
    }

    /*
     * getImageURL
     *
     * Resolves and returns the image URL corresponding to the given
     * image filename. The image is looked up as a class path resource
     * under 'root'/images/imageName, where root is the package one level
     * above the package of this object's class.
     */
    public String getImageURL(String imageName) {
        // Returns null for a null name, and also when no resource exists at the computed path.
        if (imageName == null) return null;

        String imagePath = null;
        // The runtime class is used here, so a subclass in another package looks for images under
        // its own package's parent.
        String name = this.getClass().getName();
        // This finds the dot before the last package segment, dropping both the class name and its
        // package. For com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler and
        // "Bold16.gif" this gives com/lorvoria/editlive/java2/editor/images/Bold16.gif.
        int slashSlash = name.lastIndexOf('.', name.lastIndexOf('.') - 1);
        if (slashSlash != -1) {
            String packagePath = name.substring(0, slashSlash).replace('.', '/');
            imagePath = packagePath + "/images/" + imageName;
        }

        String imageurl = "/" + imagePath;
        URL url = this.getClass().getResource(imageurl);
        if (url != null) {
            // The URL's external form is returned as a string, so its scheme depends on where the
            // resource was found, such as a directory or a jar.
            return url.toExternalForm();
        }
        else {
            return null;
        }
    }

    /**
     * toolbarCombo must be a registered key that resolves to a table, or the next line throws
     * NullPointerException. Items are Hashtables holding name and value from the element's name
     * attribute, its text, the combo's eventCommand and xhtmlonly "true", one for each element
     * child of the combo's node entry.
     */
    public List getToolbarItems(String toolbarCombo) {
        List items = new LinkedList();

        Hashtable combo = resolveActionByKey(toolbarCombo);
        Node n = (Node)combo.get("node");
        if (n != null) {
            NodeList children = n.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) child;
                    Hashtable h = new Hashtable();
                    h.put("name", e.getAttribute("name"));
                    h.put("value", e.getAttribute("name"));
                    h.put("text", e.getAttribute("text"));
                    h.put("eventCommand", combo.get("eventCommand"));
                    h.put("xhtmlonly", "true");
                    items.add(h);
                }
            }
        }

        // When the node gives no items and the combo name contains "style", every toolbar from the
        // document source is searched for a tlbStyle combo node. Children of each node found are
        // added, whereas getComboItems stops at the first toolbar. These entries hold value and
        // text but no name.
        if (items.size() == 0) {
            String comboName = (String)combo.get("name");
            String path = null;
            if (comboName.toLowerCase().indexOf("style") >= 0) {
                path = "tlbStyle";
            }

            if (path != null) {

                Vector buttonbars = getCommandHandler().getDocumentSource().getElements("toolbars");
                for (int  i= 0; i < buttonbars.size(); i++) {
                    Hashtable h = (Hashtable)buttonbars.get(i);
                    // The search path is built from each toolbar table's name entry, so a toolbar
                    // named "main" is searched at "toolbars.main.toolbarComboBox".
                    n = getCommandHandler().getDocumentSource().findNode("toolbars." + h.get("name") + ".toolbarComboBox", path);
                    if (n != null) {
                        NodeList children = n.getChildNodes();
                        for (int j = 0; j < children.getLength(); j++) {
                            Node child = children.item(j);
                            if (child.getNodeType() == Node.ELEMENT_NODE) {
                                Element e = (Element) child;
                                Hashtable h2 = new Hashtable();
                                h2.put("value", e.getAttribute("name"));
                                h2.put("text", e.getAttribute("text"));
                                h2.put("eventCommand", combo.get("eventCommand"));
                                h2.put("xhtmlonly", "true");
                                items.add(h2);
                            }
                        }
                    }
                }
            }
        }

        // Cached styles from event 8 go last, after any node or toolbar items, when styleCache
        // holds a list under the combo's text.
        if (styleCache.get(combo.get("text")) != null) {
            List styles = (List)styleCache.get(combo.get("text"));
            Iterator itr = styles.iterator();
            while(itr.hasNext()) {
                Hashtable style = (Hashtable) itr.next();
                items.add(style);
            }
        }
        return items;
    }

    /**
     * Items here are String pairs {name, text}, not the Hashtables built by getToolbarItems. The
     * combo's node entry is tried first. When it gives nothing, the name picks the fallback by
     * testing "style", then "size", then "face", so "fontsize" uses tlbSize and "fontface" uses
     * tlbFace.
     */
    public List getComboItems(Hashtable combo) {
        List items = new LinkedList();
        Node n = (Node)combo.get("node");
        if (n != null) {
            addComboItems(n, items);
        }

        if (items.size() == 0) {
            String comboName = (String)combo.get("name");
            String path = null;
            if (comboName.toLowerCase().indexOf("style") >= 0) {
                path = "tlbStyle";
            }
            else if (comboName.toLowerCase().indexOf("size") >= 0) {
                path = "tlbSize";
            }
            else if (comboName.toLowerCase().indexOf("face") >= 0) {
                path = "tlbFace";
            }


            if (path != null) {

                Vector buttonbars = getCommandHandler().getDocumentSource().getElements("toolbars");

                for (int  i= 0; i < buttonbars.size(); i++) {
                    Hashtable h = (Hashtable)buttonbars.get(i);
                    n = getCommandHandler().getDocumentSource().findNode("toolbars." + h.get("name") + ".toolbarComboBox", path);
                    if (n != null) {
                        // The node found is stored back into the combo table, so later calls read
                        // it directly and skip the toolbar search. Only the first toolbar that has
                        // the node is used.
                        combo.put("node", n);
                        addComboItems(n, items);
                        return items;
                    }
                }
            }
            // The palette is reached only when no toolbar node supplied items and the name
            // contains "color", as with the color and highlightcolor defaults. If a node has
            // already filled the list, this step is skipped.
            if (comboName.toLowerCase().indexOf("color") >= 0) {
                String[] colors = new String[] {

                    "#000000",
                    "#ffffff",
                    "#008000",
                    "#800000",
                    "#808000",
                    "#000080",
                    "#800080",
                    "#808080",
                    "#ffff00",
                    "#00ffff",
                    "#ff00ff",
                    "#c0c0c0",
                    "#ff0000",
                    "#0000ff",
                    "#00ff00",
                    "#008080"
                };

                // Each of the sixteen hex strings serves as both value and label.
                for (int i = 0; i < colors.length; i++) {
                    items.add(new String[] { colors[i], colors[i]});
                }
            }
        }


        return items;
    }

    /**
     * Adds a {name, text} pair for each element child of the combo's node.
     */
    private static void addComboItems(Node n, List items) {
        // DOM getAttribute returns an empty string for a missing attribute, so an element without
        // a text attribute still adds a pair. Text and comment children are skipped.
        NodeList children = n.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) child;
                items.add(new String[] { e.getAttribute("name"), e.getAttribute("text")});
            }
        }
    }

    /**
     * Returns the main frame's command handler.
     *
     * @return Default command handler instance.
     */
    protected EditorCommandHandler getCommandHandler() {
        return commandHandler;
    }

    /**
     * Sets the override handler for dispatching most commands to.
     * @param overrideHandler EditorCommandHandler instance.
     */
    protected void setOverrideHandler(EditorCommandHandler overrideHandler) {
        // first remove this from the old override handler
        if (this.overrideHandler != null) {
            // The old override handler stops delivering events to handleEvent. The default handler
            // added in the constructor keeps delivering them, so with an override set this view
            // hears from both.
            this.overrideHandler.removeView(this);
        }

        this.overrideHandler = overrideHandler;

        // second add this to the new override handler
        if (this.overrideHandler != null) {
            // Passing null leaves no override, and dispatchCommand and getActiveCommandHandler
            // fall back to the default handler.
            this.overrideHandler.addView(this);
        }
    }

    /**
     * Returns the current override handler.
     *
     * @return Override handler
     */
    protected EditorCommandHandler getOverrideHandler() {
        return overrideHandler;
    }

    /**
     * Returns the active handler being targeted for inbound events from this {@link ActionHandler}.
     * If there is an overriding handler (set via {@link ActionHandler#setOverrideHandler(EditorCommandHandler)}),
     * then this is returned, otherwise the <b>default (main)</b> handler is returned.
     *  Events originating from the {@link ActionHandler} will be targeted at this handler.
     * @return EditorCommandHandler instance.
     */
    public EditorCommandHandler getActiveCommandHandler() {
        // Picks the same handler that dispatchCommand sends commands to.
        if (this.getOverrideHandler() != null) {
            return this.getOverrideHandler();
        } else {
            return this.getCommandHandler();
        }
    }
}
