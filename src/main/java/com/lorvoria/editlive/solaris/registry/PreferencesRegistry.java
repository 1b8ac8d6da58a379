/*
 * Keeps string settings as key-value pairs in the "Lorvoria" node of the system Java preferences
 * tree. The constructor copies every key and value in that node into the registry Properties once,
 * and all reads afterwards use only that copy, so later changes to the node from elsewhere are not
 * seen. Lookups ignore the case of keys; setAttribute and getAttributeSize edit the copy, and
 * storeRegistry then writes every cached entry back to the node and flushes it. Every method logs
 * a trace message on entry.
 */
package com.lorvoria.editlive.solaris.registry;

import com.lorvoria.editlive.java2.a.AttributeException;
import com.lorvoria.editlive.java2.a.AttributeReadException;
import com.lorvoria.editlive.java2.a.AttributeStore;
import com.lorvoria.editlive.java2.a.AttributeWriteException;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Behaves just like a Properties object, but saves to the system preferences.
 */
public class PreferencesRegistry extends AttributeStore {

    public static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.solaris.registry.Registry");
    /**
     * Snapshot of the "Lorvoria" system node taken at construction. It is null if the node's keys
     * could not be read, and every accessor then fails.
     */
    private Properties registry;

    public PreferencesRegistry() {
        super();

        LOG.trace("enter Registry()");

        Properties props = null;
        try {
            /* We shall now attempt to create a Properties object
            from the system preferences. */
            Properties instance = new Properties();

            // Open the "root" shared preferences for the Lorvoria program.
            Preferences root = Preferences.systemRoot().node("Lorvoria");
            // Placeholder only; keys() replaces it with an array sized to the node's key count.
            String array[] = new String[1];

            // Pull the keys and values from the shared preferences.
            try {
                // A failure from keys() becomes AttributeReadException, caught below to leave
                // registry null; a node with no keys gives an empty registry instead.
                array = root.keys();
            } catch (Exception e) {
                System.err.println("An error occurred while trying to read from the registry.");
                e.printStackTrace();
                throw new AttributeReadException();
            }
            int len = Array.getLength(array);
            for (int i = 0; i < len; i++) {
                // The empty-string default covers a key removed between keys() and this read.
                instance.put(array[i], root.get(array[i], new String()));
            }

            props = instance;

            LOG.trace("exit loadRegistry()");
        } catch (AttributeReadException are) {
            props = null;
        }

        registry = props;
    }

    public boolean hasAttribute(String key) throws AttributeReadException {
        LOG.trace("enter contains(String key)");

        boolean isPresent = false;
        try {
            Enumeration e = listAttributes();
            while (e.hasMoreElements()) {
                Object current = e.nextElement();
                // Keys are compared ignoring case and the loop continues after a match.
                if (key.equalsIgnoreCase(current.toString())) {
                    isPresent = true;
                }
            }
        } catch (Exception e1) {
            System.err.println("An error occurred while trying to read from the registry.");
            e1.printStackTrace();
            throw new AttributeReadException();
        }

        return isPresent;
    }

    public String getAttribute(String key) throws AttributeReadException {
        LOG.trace("enter getProperty(String key)");

        // An unmatched key yields this empty string, the same as a key stored with an empty value.
        String value = new String();
        try {
            Enumeration e = listAttributes();
            while (e.hasMoreElements()) {
                Object current = e.nextElement();
                if (key.equalsIgnoreCase(current.toString())) {
                    // The cached spelling of the key is used; among keys differing only in case,
                    // the last one enumerated wins.
                    value = loadRegistry().getProperty(current.toString(), new String());
                }
            }
        } catch (Exception e1) {
            System.err.println("An error occurred while trying to read from the registry.");
            e1.printStackTrace();
            throw new AttributeReadException();
        }

        return value;
    }

    public void setAttribute(String key, String value) throws AttributeWriteException {
        LOG.trace("enter addProperty(String key, String value)");

        try {
            Properties props = loadRegistry();
            // The key keeps its exact case, so this can add a second entry that differs from an
            // existing one only in case.
            props.setProperty(key, value);
            // Storing writes all cached entries, not only the changed one, then flushes the node.
            storeRegistry(props);
        } catch (Exception e) {
            System.err.println("An error occurred while trying to write to the registry.");
            e.printStackTrace();
            throw new AttributeWriteException();
        }
    }

    /**
     * Writes every cached entry back with put and never removes keys from the node; getAttributeSize
     * removes its entry from the node itself.
     */
    private void storeRegistry(Properties props) throws AttributeException,
                                                         AttributeWriteException,
                                                         BackingStoreException {
        LOG.trace("enter storeRegistry(Properties props)");

        Preferences root = Preferences.systemRoot().node("Lorvoria");

        Enumeration e = props.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            root.put(key, props.getProperty(key));
        }
        // flush pushes the puts, and any removal made just before, to the persistent store; a
        // BackingStoreException here reaches the caller's generic catch.
        root.flush();

        LOG.trace("exit storeRegistry(Properties props)");
    }

    // Removes the entry; returns 1 on success and 0 on failure.
    public int getAttributeSize(String key) {
        LOG.trace("enter removeProperty(String key)");

        try {
            Properties props = loadRegistry();
            // The key is removed exactly as given, from the cache and from the node; an absent key
            // still returns 1.
            props.remove(key);
            Preferences.systemRoot().node("Lorvoria").remove(key);
            storeRegistry(props);
        } catch (Exception e) {
            System.err.println("An error occurred while trying to remove an entry from the registry.");
            return 0;
        }
        return 1;
    }

    public Enumeration listAttributes() throws AttributeReadException {
        LOG.trace("enter propertyNames()");

        Properties props = new Properties();
        try {
            props = loadRegistry();
        } catch (Exception e) {
            throw new AttributeReadException();
        }
        // Names come from the cached copy; the node itself is not read again.
        return props.propertyNames();
    }

    private Properties loadRegistry() throws AttributeException, AttributeReadException {
        LOG.trace("enter loadRegistry()");

        // Callers turn this AttributeException into their own exception type or a 0 result.
        if (registry == null) {
            throw new AttributeException();
        } else {
            return registry;
        }
    }
}
