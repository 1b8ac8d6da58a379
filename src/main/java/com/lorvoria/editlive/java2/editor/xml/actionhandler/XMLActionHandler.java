/*
 * Adapts the general editor action handler to an XML editing view. On setup it marks most
 * inherited actions as disabled and event-controlled, rebuilds a toggle group from the command
 * handler's pending actions, and creates the XML-specific actions. At run time handleEvent records
 * the selected node path and an override command handler, and switches the marked actions on or
 * off when events 216 and 217 arrive. actionPerformed clears the override for actions that
 * isActionAllowed rejects. getToolbarItems turns the stored path into candidate DOM nodes or
 * schema declarations from the XmlFilter, and buildItems turns each candidate into a menu entry
 * copied from its parent action.
 */
package com.lorvoria.editlive.java2.editor.xml.actionhandler;

import com.lorvoria.editlive.common.CaseInsensitiveMap;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;
import com.lorvoria.editlive.java2.editor.actionhandler.ComponentCallback;
import com.lorvoria.editlive.java2.editor.actionhandler.MenuCallback;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.java2.editor.xml.validation.ElementNfa;
import com.lorvoria.editlive.java2.editor.xml.validation.NodeNamer;
import com.lorvoria.editlive.languages.Languages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xs.psvi.XSAttributeDeclaration;
import org.apache.xerces.impl.xs.psvi.XSElementDeclaration;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves both as a Swing ActionListener for menu and toolbar clicks and as an EventHandler for
 * editor events. Every event except type 46 ends at the superclass handler.
 */
public class XMLActionHandler extends ActionHandler implements ActionListener, EventHandler
{
    private static final Log log3 = LogFactory.getLog(XMLActionHandler.class.getName());

    /**
     * Created once in the constructor from the command handler; buildItems asks it for each
     * entry's icon and label.
     */
    private NodeNamer labelProvider;

    /**
     * Holds the string data of the most recent type 207 event and stays null until one arrives.
     * getToolbarItems reads it, sometimes after trimming a '#' or '@' suffix and sometimes as is.
     */
    private String currentPath = null;

    public XMLActionHandler(EditorCommandHandler commandHandler)
    {
        super(commandHandler);
        labelProvider = new NodeNamer(getCommandHandler());
    }

    protected void registerDefaultActions()
    {
        // The parent registers its actions first so the loop below can see and mark them. The XML
        // actions created further down come after the loop, so they are never marked.
        super.registerDefaultActions();

        // disable certain actions in the xml view
        Iterator names = actionNameIterator();
        while(names.hasNext())
        {
            // Each action is a Hashtable of string keys; the flags below are read back by
            // handleEvent and isActionAllowed.
            Hashtable item = getActionByName((String)names.next());
            String name = (String)item.get("name");
            // don't disable actions that can be used in the text view
            if ("true".equalsIgnoreCase((String)item.get("enableinsourceview")))
            {
                // Actions flagged for the source view are left untouched, as are the four named
                // ones below.
                continue;
            }
            else if ( "spelling".equalsIgnoreCase( name ) )
            {
                continue;
            }
            else if ("gridlines".equalsIgnoreCase(name))
            {
                continue;
            }
            else if ("wordcount".equalsIgnoreCase(name))
            {
                continue;
            }
            else if ("raiseEvent".equalsIgnoreCase(name))
            {
               continue;
            }

            // disable for all others
            item.put("xhtmlonly", "true");
            if(item.get("enabled") != null)
                item.put("xhtmldefaultenabled", item.get("enabled"));
            else
                item.put("xhtmldefaultenabled", "true");
            item.put("keepdisabled", "true");
            item.put("enabled", "false");
        }

        // register the source view stuff
        removeGroup("sourceView");
        // Walks pending actions by index until the first null. Each one becomes a toggle named
        // "sourceView" plus pend[0], with its index in intvalue. Only index 0 starts selected. The
        // enableinsourceview flag makes isActionAllowed accept these entries even though their
        // command is 95.
        for (int i = 0; getCommandHandler().getPendingAction(i) != null; i++)
        {
            Object []pend = getCommandHandler().getPendingAction(i);
            registerGroupedAction(new Object[][] { new Object[] { "name", "sourceView" + pend[0]}, new Object[] { "eventCommand", new Integer(95) },
                new Object[] {"text", pend[0]}, new Object[] {"value", pend}, new Object[] {"intvalue", new Integer(i)},
                new Object[] {"isToggle", "true"}, new Object[] {"onSignal", new Integer(96)},
                new Object[] {"onValue", pend}, new Object[] {"offSignal", new Integer(96)},
                new Object[] {"enableinsourceview", "true"}, new Object[] {"selected", i == 0 ? "true" : "false"} }, "sourceView");
        }

        // And now the others..
        createAction(new Object[][] { new Object[] { "name", "xmlValidate" }, new Object[] { "text", Languages.getString(843) },
            new Object[] { "imageURL", getImageURL("validate16.gif") },
            new Object[] { "eventCommand", new Integer(206) },
            new Object[] { "mnemonic", "v" } });

        createAction(new Object[][] { new Object[] { "name", "xmlSelect" }, new Object[] { "isSubMenu", "true" },
            new Object[] { "text", Languages.getString(851) },
            new Object[] { "eventCommand", new Integer(208) },
            new Object[] { "mnemonic", "s" } });

        createAction(new Object[][] { new Object[] { "name", "xmlInsertBefore" }, new Object[] { "isSubMenu", "true" },
            new Object[] { "text", Languages.getString(832) },
            new Object[] { "imageURL", getImageURL("insertBefore16.gif") },
            new Object[] { "eventCommand", new Integer(200) },
            new Object[] { "mnemonic", "b" } });

        createAction(new Object[][] { new Object[] { "name", "xmlInsertAfter" }, new Object[] { "isSubMenu", "true" },
            new Object[] { "text", Languages.getString(833) },
            new Object[] { "imageURL", getImageURL("insertAfter16.gif") },
            new Object[] { "eventCommand", new Integer(201) },
            new Object[] { "mnemonic", "a" } });

        createAction(new Object[][] { new Object[] { "name", "xmlInsertAtCurrent" }, new Object[] { "isSubMenu", "true" },
            new Object[] { "text", Languages.getString(834) },
            new Object[] { "imageURL", getImageURL("insertInto16.gif") },
            new Object[] { "eventCommand", new Integer(209) },
            new Object[] { "mnemonic", "i" } });

        createAction(new Object[][] { new Object[] { "name", "xmlAddAttribute" }, new Object[] { "isSubMenu", "true" },
            new Object[] { "text", Languages.getString(862) },
            new Object[] { "eventCommand", new Integer(225) },
            new Object[] { "mnemonic", "d" } });

        createAction(new Object[][] { new Object[] { "name", "xmlConvert" }, new Object[] { "isSubMenu", "true" },
            new Object[] { "text", Languages.getString(836) },
            new Object[] { "imageURL", getImageURL("convert16.gif") },
            new Object[] { "eventCommand", new Integer(203) },
            new Object[] { "mnemonic", "c" } });

        createAction(new Object[][] { new Object[] { "name", "xmlRemove" }, new Object[] { "isSubMenu", "true" },
            new Object[] { "text", Languages.getString(835) },
            new Object[] { "imageURL", getImageURL("remove16.gif") },
            new Object[] { "eventCommand", new Integer(202) },
            new Object[] { "mnemonic", "r" } });

        createAction(new Object[][] { new Object[] { "name", "xmlMoveUp" },
            new Object[] { "text", Languages.getString(837) },
            new Object[] { "imageURL", getImageURL("moveUp16.gif") },
            new Object[] { "eventCommand", new Integer(204) },
            new Object[] { "mnemonic", "u" } });

        createAction(new Object[][] { new Object[] { "name", "xmlMoveDown" },
            new Object[] { "text", Languages.getString(838) },
            new Object[] { "imageURL", getImageURL("moveDown16.gif") },
            new Object[] { "eventCommand", new Integer(205) },
            new Object[] { "mnemonic", "d" } });

        // The stored setting string is passed straight through as the toggle's initial selected
        // state.
        String selected = getCommandHandler().getDocumentSource().getValue("wysiwygEditor.xmlEditor.showDocumentNavigator");
        // The same command, 222, is the event, on and off signal; only the "true" or "false" value
        // tells the two states apart. The validation pane toggle below follows the same pattern
        // with 223.
        createAction(new Object[][] { new Object[] { "name", "showDocumentNavigator" },
            new Object[] { "text", Languages.getString(858) },
            new Object[] { "isToggle", "true" },
            new Object[] { "eventCommand", new Integer(222) },
            new Object[] { "onSignal", new Integer(222) },
            new Object[] { "onValue", "true" },
            new Object[] { "offSignal", new Integer(222) },
            new Object[] { "offValue", "false" },
            new Object[] { "selected", selected },
            new Object[] { "value", "eljSelected" },
            new Object[] { "mnemonic", "n" } });

        selected = getCommandHandler().getDocumentSource().getValue("wysiwygEditor.xmlEditor.showValidationPane");
        createAction(new Object[][] { new Object[] { "name", "showValidationPane" },
            new Object[] { "text", Languages.getString(859) },
            new Object[] { "isToggle", "true" }, new Object[] { "eventCommand", new Integer(223) },
            new Object[] { "onSignal", new Integer(223) }, new Object[] { "onValue", "true" },
            new Object[] { "offSignal", new Integer(223) },
            new Object[] { "offValue", "false" }, new Object[] { "selected", selected },
            new Object[] { "value", "eljSelected" }, new Object[] { "mnemonic", "v" } });

        createAction(new Object[][] { new Object[] { "name", "preview" },
                new Object[] { "text", Languages.getString(869) },
                new Object[] { "eventCommand", new Integer(227) } });

        createAction(new Object[][] { new Object[] { "name", "updateView" },
                new Object[] { "eventCommand", new Integer(210) } });

        createAction(new Object[][] { new Object[] { "name", "getCurrentNodeValue" },
               new Object[] { "eventCommand", new Integer(236) } });
    }

    public void handleEvent(EditorEvent event)
    {
        switch(event.getType())
        {
            case 29:
            case 30:
            case 95:
                // The override is dropped, and the event still reaches the superclass at the end
                // of the method.
                setOverrideHandler(null);
                break;

            // The superclass sees this event with no override. The previous override is put back
            // afterwards, and the early return stops the event from being handled twice.
            case 46:
            {
                // pass the event on without the override handler, then restore it
                EditorCommandHandler oldOverride = getOverrideHandler();
                setOverrideHandler(null);
                super.handleEvent(event);
                setOverrideHandler(oldOverride);
                return;
            }

            case 207:
                currentPath = event.getStringData();
                break;

            // Data that is an EditorCommandHandler becomes the override; any other data clears it.
            case 216:
            case 217:
                if(event.getData() instanceof EditorCommandHandler)
                    setOverrideHandler((EditorCommandHandler)event.getData());
                else
                    setOverrideHandler(null);

                // Walks the action table under this handler's lock, so it cannot interleave with
                // other blocks synchronized on the same handler.
                synchronized(this)
                {
                    Iterator items = actionIterator();
                    while(items.hasNext())
                    {
                        Hashtable item = (Hashtable)items.next();

                        if ( "true".equalsIgnoreCase((String)item.get("xhtmlonly")) )
                        {
                            ComponentCallback callback = (ComponentCallback)item.get("callback");
                            if(callback != null)
                            {
                                // keepdisabled follows the event alone, but enabling also needs
                                // the saved default. For example, an action that started with
                                // enabled "false" gets keepdisabled "false" on 216, yet
                                // setEnabled(false).
                                boolean enabled = event.getType() == 216;
                                if(enabled)
                                    item.put("keepdisabled", "false");
                                else
                                    item.put("keepdisabled", "true");
                                if("false".equalsIgnoreCase((String)item.get("xhtmldefaultenabled")))
                                    enabled = false;
                                callback.setEnabled(enabled,
                                    getValue((String)item.get("actionkey")), item, this);
                            }
                        }
                    }
                }
        }

        // Reached by every case except 46, including types that match no case.
        super.handleEvent(event);
    }

    /**
     * Clicks on list actions are redirected to the sub-action that the MenuCallback picks from the
     * event, when one resolves. Afterwards the override is cleared for disallowed actions and
     * restored only for commands 29 and 30. For any other disallowed command it stays cleared
     * after the click.
     */
    public void actionPerformed(ActionEvent e)
    {
        Hashtable action = resolveActionByKey(e.getActionCommand());
        if("true".equalsIgnoreCase((String)action.get("islist")) &&
            (action.get("callback") != null))
        {
            Hashtable subaction = resolveAction(((MenuCallback)action.get("callback")).getOptions(e, this));
            if(subaction != null)
                action = subaction;
        }

        EditorCommandHandler oldOverride = getOverrideHandler();
        if(!isActionAllowed(action))
            setOverrideHandler(null);
        super.actionPerformed(e);
        // Commands are compared as strings, so this matches whether eventCommand was stored as an
        // Integer or a String.
        if(String.valueOf(action.get("eventCommand")).equalsIgnoreCase(
               String.valueOf(29)))
            setOverrideHandler(oldOverride);
        if(String.valueOf(action.get("eventCommand")).equalsIgnoreCase(
               String.valueOf(30)))
            setOverrideHandler(oldOverride);
    }

    /**
     * A null action is allowed. The listed commands are rejected before any flag is checked, so a
     * flag cannot override them. A missing eventCommand becomes the string "null", matches no
     * number, and is decided by the flags alone. For example, a sourceView entry (command 95,
     * enableinsourceview "true") is allowed. An inherited action with command 82 and no flags is
     * allowed too, while one with neither flags nor command 82 is rejected.
     */
    protected boolean isActionAllowed(Hashtable action)
    {
        if(action == null)
            return true;

        String eventCommand = String.valueOf(action.get("eventCommand"));
        if (eventCommand.equalsIgnoreCase(String.valueOf(30)))
            return false;

        if (eventCommand.equalsIgnoreCase(String.valueOf(29)))
            return false;

        if (eventCommand.equalsIgnoreCase(String.valueOf(3)))
            return false;

        if (eventCommand.equalsIgnoreCase(String.valueOf(2)))
            return false;

        if(eventCommand.equalsIgnoreCase(String.valueOf(1)))
            return false;

        if(eventCommand.equalsIgnoreCase(String.valueOf(0)))
            return false;

        if(eventCommand.equalsIgnoreCase(String.valueOf(77)))
            return false;

        if(eventCommand.equalsIgnoreCase(String.valueOf(46)))
            return false;

         if("true".equalsIgnoreCase(String.valueOf(action.get("xhtmlonly"))))
             return true;

         if ( "true".equalsIgnoreCase(String.valueOf(action.get("enableinsourceview"))))
            return true;

        if ( eventCommand.equalsIgnoreCase(String.valueOf(82)))
            return true;

        return false;
    }

    public String getImageURL(String name)
    {
        if(name == null)
            return null;

        String className = getClass().getName();
        int classIndex = className.lastIndexOf('.');
        // The class name is cut at its last dot and then two more package levels are dropped. For
        // com.lorvoria.editlive.java2.editor.xml.actionhandler.XMLActionHandler the prefix becomes
        // com.lorvoria.editlive.java2.editor, so the lookup is
        // /com/lorvoria/editlive/java2/editor/images/validate16.gif. Because getClass() is used, a
        // subclass in another package looks in a different images folder.
        int packageIndex = className.lastIndexOf('.', classIndex -1);
        packageIndex = className.lastIndexOf('.', packageIndex - 1);

        StringBuffer buff = new StringBuffer();

        buff.append("/");

        if(packageIndex != -1)
        {
            buff.append(className.substring(0, packageIndex).replace('.', '/'));
            buff.append("/images/");
            buff.append(name);
        }
        else
            buff  = new StringBuffer();

        // The lookup goes through the class's own loader, and null is returned when no such
        // resource exists.
        URL url = getClass().getResource(buff.toString());
        if(url != null)
            return url.toExternalForm();
        else
            return null;
    }


    /**
     * Returns one menu entry per candidate for the XML commands handled below. Commands it does
     * not handle go to the superclass, and an action without an eventCommand gives an empty list.
     */
    public List getToolbarItems(String actionName)
    {
        String path = currentPath;
        if(path != null)
        {
            // The path is cut at the first '#', or only when there is none at the first '@'. For
            // example, "/a/b@id" becomes "/a/b". The select, remove, insert-into and attribute
            // cases below use the untrimmed currentPath instead.
            if(path.indexOf("#") >= 0)
                path = path.substring(0, path.indexOf("#"));
            else if(path.indexOf("@") >= 0)
                path = path.substring(0, path.indexOf("@"));
        }

        XmlFilter doc = getCommandHandler().getXmlDocument();
        Hashtable action = resolveActionByKey(actionName);
        // Entries copy the parent action, so setting "action" here lets every built entry carry
        // the parent's name.
        if(action.get("action") == null)
            action.put("action", action.get("name"));

        Integer eventCommand = (Integer)action.get("eventCommand");
        if(eventCommand != null)
        {
            switch(eventCommand.intValue())
            {
                case 201:
                    return buildItems(doc.getPossibleSiblings(doc.getNode(path)), action);
                case 200:
                    return buildItems(doc.getPossibleNextSiblings(doc.getNode(path)), action);
                case 208:
                    return buildItems(ancestorNodes(currentPath), action);
                case 202:
                    return buildItems(visibleAncestors(currentPath), action);
                case 203:
                    return buildItems(doc.getAllowedAfterRemoval(doc.getNode(path)), action);
                case 209:
                {
                    // For an element, its allowed children are offered. Otherwise the code steps
                    // back to the nearest preceding element sibling and offers that sibling's
                    // possible siblings. If there is no such sibling, the parent's allowed
                    // children are used. For example, a text node just after a p element gives the
                    // p element's possible siblings.
                    Node currentNode = doc.getNode(currentPath);
                    if (currentNode == null)
                    {
                        log3.debug("Could not find XML node.");
                        return new LinkedList();
                    }
                    
                    Collection allowedNodes;
                    if (currentNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        allowedNodes = doc.getAllowedChildren(currentNode);
                    }
                    else
                    {
                        // The selected node is not an element
                        // look for sibling elements
                        Node siblingElement = currentNode;
                        while (siblingElement != null && siblingElement.getNodeType() != Node.ELEMENT_NODE)
                        {
                            siblingElement = siblingElement.getPreviousSibling();
                        }
                        if (siblingElement == null)
                        {
                            // No previous siblings, check for the parent.
                            allowedNodes = doc.getAllowedChildren(currentNode.getParentNode());
                        }
                        else
                        {
                            // There is a sibling element node, use that to
                            // determine the list of allowed nodes.
                            allowedNodes = doc.getPossibleSiblings(siblingElement);
                        }
                    }
                    
                    return buildItems(allowedNodes, action);
                }
                case 225:
                    return buildItems(doc.getMissingAttributes(doc.getElement(currentPath)), action);
            }
            return super.getToolbarItems(actionName);
        } else
            return new LinkedList();
    }

    /**
     * Builds the list from the start node upwards, ending with the topmost node, whose parent is
     * null. If the path resolves to nothing and holds a '#', the lookup is retried with the part
     * before the first '#'.
     */
    private Collection ancestorNodes(String start)
    {
        List items = new LinkedList();

        Node ancestor = getCommandHandler().getXmlDocument().getNode(start);
        if(ancestor == null)
        {
            if(start.indexOf("#") >= 0)
            {
                start = start.substring(0, start.indexOf("#"));
                ancestor = getCommandHandler().getXmlDocument().getNode(start);
            }
        }

        while(ancestor != null)
        {
            items.add(ancestor);

            // Under DOM an attribute has no parent node, so the walk goes through its owner
            // element instead.
            if(ancestor.getNodeType() == Node.ATTRIBUTE_NODE)
                ancestor = ((Attr)ancestor).getOwnerElement();
            else
                ancestor = ancestor.getParentNode();
        }

        return items;
    }

    /**
     * Removes, in place, each ancestor that ElementNfa.canDelete rejects and keeps the rest in
     * order. This relies on ancestorNodes returning a modifiable list.
     */
    private Collection visibleAncestors(String start)
    {
        Collection ancestors = ancestorNodes(start);
        for (Iterator iterator = ancestors.iterator(); iterator.hasNext();)
        {
            Node ancestor = (Node) iterator.next();
            if(!ElementNfa.canDelete(ancestor, getCommandHandler().getXmlDocument()))
                iterator.remove();
        }
        return ancestors;
    }

    protected List buildItems(Collection items, Hashtable action)
    {
        List newItems = new LinkedList();

        for (Iterator iterator = items.iterator(); iterator.hasNext();)
        {
            Object itemObject = iterator.next();

            // Each entry starts as a case-insensitive copy of the parent action, so keys such as
            // eventCommand carry over unless overwritten below.
            Hashtable newButton = new CaseInsensitiveMap(action);

            String name = null;
            String uri = null;
            String ephoxid = null;

            // dereference
            if(itemObject instanceof XSElementDeclaration)
            {
                XSElementDeclaration itemNode = (XSElementDeclaration)itemObject;

                name = itemNode.getName();
                uri = itemNode.getNamespace();
            }
            else if(itemObject instanceof Node)
            {
                Node itemNode = (Node)itemObject;
                // Under DOM, getAttribute returns an empty string for a missing attribute, so an
                // element without an ephoxid keeps the display name as its value.
                if(itemNode instanceof Element && ((Element)itemNode).hasAttribute("ephoxid"))
                {
                    ephoxid = ((Element)itemNode).getAttribute("ephoxid");
                }

                // Under DOM, getLocalName is null for nodes that are not elements or attributes
                // and for nodes created without namespaces. Such nodes, like any object of another
                // type, are skipped below.
                name = itemNode.getLocalName();
                uri = itemNode.getNamespaceURI();
            }
            else if(itemObject instanceof XSAttributeDeclaration)
            {
                XSAttributeDeclaration itemNode = (XSAttributeDeclaration)itemObject;

                name = itemNode.getName();
                uri = itemNode.getNamespace();
            }

            if(name == null)
            {
                if ( log3.isDebugEnabled() ) {
                    log3.debug( "Skipping: " + itemObject.getClass() );
                }
                continue;
            }

            // An empty imageURL is written when no icon is found, so the entry does not keep the
            // parent action's icon.
            String iconUrl = labelProvider.lookupPrefix(uri, name);
            if(iconUrl != null)
                newButton.put("imageURL", iconUrl);
            else
                newButton.put("imageURL", "");

            String label;

            label = labelProvider.getLocalName(uri, name);
            newButton.put("text", label);

            // Without an ephoxid the value is the label, prefixed by the namespace when there is
            // one. For example, uri "ns" and label "p" give "ns:p".
            String displayName = label;
            if(uri != null)
                displayName = uri + ":" + displayName;

            newButton.put("name", itemObject.toString());

            if(ephoxid != null)
                newButton.put("value", ephoxid);
            else
                newButton.put("value", displayName);

            newButton.put("isSubMenu", "false");

            newItems.add(newButton);
        }

        return newItems;
    }

    /**
     * For command 219 each pending action whose first two slots are both strings gives the pair
     * {pend[1], pend[0]}; other pending actions are skipped. The command is compared through
     * toString, so an Integer and a String both match.
     */
    public List getComboItems(Hashtable action)
    {
         if(action != null && action.get("eventCommand") != null &&
            action.get("eventCommand").toString().equals(String.valueOf(219)))
        {
            List items = new LinkedList();

            for (int i = 0; getCommandHandler().getPendingAction(i) != null; i++)
            {
                Object []pend = getCommandHandler().getPendingAction(i);
                if(pend[1] instanceof String && pend[0] instanceof String)
                    items.add(new String[] { (String)pend[1], (String)pend[0] });
            }
            return items;
        }
        else
            return super.getComboItems(action);
    }
}
