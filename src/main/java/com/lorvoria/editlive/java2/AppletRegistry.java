/*
 * Static registry that groups JsBridge objects by page ID. register and unregister keep one
 * HashSet per page and drop a page's set once it is empty. uploadPage and performAction look up a
 * page's set and call into its members. uploadPage calls storeSource on every member and
 * submitForm only on the last one iterated.
 */
package com.lorvoria.editlive.java2;

import com.lorvoria.editlive.applet.JsBridge;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppletRegistry {

    public static Object lock = new Object();

    /**
     * Maps from pageId to Set of Applets
     */
    private static Hashtable appletsByPage = new Hashtable();

    private static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.AppletList");

    /**
     * Private so the class is used only through its static methods.
     */
    private AppletRegistry() {
        // prevents instances of this class.
    }

    public static void register(JsBridge applet, String pageID) {
        log.trace("enter register(Applet applet, String sPageID)");

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Registering applet ").
                      append("\"").
                      append(applet).
                      append("\"").
                      append(" on page ").
                      append("\"").
                      append(pageID).
                      append("\"").
                      toString());
        }

        if (appletsByPage.containsKey(pageID)) {
            Set set = (Set) appletsByPage.get(pageID);

            // A set ignores duplicates, so registering the same object twice on one page keeps a
            // single entry.
            set.add(applet);
        } else {
            Set set = new HashSet();

            set.add(applet);

            appletsByPage.put(pageID, set);
        }
    }

    public static void unregister(JsBridge applet, String pageID) {
        log.trace("enter remove(Applet applet, String sPageID)");

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Removing applet ").
                      append("\"").
                      append(applet).
                      append("\"").
                      append(" on page ").
                      append("\"").
                      append(pageID).
                      append("\"").
                      toString());
        }

        if (appletsByPage.containsKey(pageID)) {
            Set set = (Set) appletsByPage.get(pageID);

            set.remove(applet);

            // An emptied set is removed, so containsKey is true only for pages with members.
            // uploadPage and performAction rely on this for their error logging.
            if (set.size() == 0) {
                appletsByPage.remove(pageID);
            }
        }
    }

    /**
     * Returns the stored set itself, not a copy. An unknown page gets a new empty set that is not
     * stored in the map.
     */
    public static Collection getApplets(String pageID) {
        Object dummy = null;
        Collection applets = (Collection) appletsByPage.get(pageID);

        if (applets == null) {
            applets = new HashSet();
        }

        return applets;
    }

    public static void uploadPage(String pageID) {
        log.trace(new StringBuffer().append("Call upload: ").append(pageID).toString());

        if (appletsByPage.containsKey(pageID)) {
            Iterator iterator = ((Set) appletsByPage.get(pageID)).iterator();

            while (iterator.hasNext()) {
                JsBridge applet = (JsBridge) iterator.next();

                applet.storeSource();

                // Submission happens after every member has stored its source. With members A, B
                // and C iterated in that order, the calls are A.storeSource, B.storeSource,
                // C.storeSource, then C.submitForm. HashSet order is unspecified, so which member
                // submits is not fixed.
                if (!iterator.hasNext()) {
                    applet.submitForm();
                }
            }
        } else {
            log.error("Could not find page to submit.");
        }
    }

    /**
     * Renames the first member on the page whose source name equals oldName to newName. The break
     * stops after one match, so duplicates beyond the first are left unchanged.
     */
    public static void performAction(String pageName, String oldName, String newName) {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Page ID: ").append(pageName).toString());
            log.debug(new StringBuffer().append("Target: ").append(oldName).toString());
            log.debug(new StringBuffer().append("Action: ").append(newName).toString());
        }

        if (appletsByPage.containsKey(pageName)) {
            Set set = (Set) appletsByPage.get(pageName);
            boolean isFound = false;

            Iterator iterator = set.iterator();

            while (iterator.hasNext()) {
                JsBridge applet = (JsBridge)iterator.next();

                if (applet.getSourceName().equals(oldName)) {
                    isFound = true;

                    applet.setSourceName(newName);

                    break;
                }
            }

            if (!isFound) {
                log.error("Failed to find applet.");
            }
        } else {
            log.error("Page ID is not recognised.");
        }
    }

}
