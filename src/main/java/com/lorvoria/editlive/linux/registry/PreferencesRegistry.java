/*
 * Implements the attribute store on top of java.util.prefs, using one fixed node under the system
 * root as the backing store. Every operation first copies that node's key/value pairs into a fresh
 * Properties object through loadProperties. Lookups then scan those keys ignoring case, and writes
 * put the whole set back through saveProperties and flush it. No copy is cached, so each call sees
 * whatever the node holds at that moment. Failures are printed and rethrown as attribute read or
 * write exceptions.
 */
package com.lorvoria.editlive.linux.registry;

import com.lorvoria.editlive.java2.a.AttributeException;
import com.lorvoria.editlive.java2.a.AttributeReadException;
import com.lorvoria.editlive.java2.a.AttributeStore;
import com.lorvoria.editlive.java2.a.AttributeWriteException;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * class to read and write to / from the registry
 */
public class PreferencesRegistry extends AttributeStore {

    /**
     * Compares the name with every stored key ignoring case, so "Foo" matches a key stored as
     * "foo"; the scan goes on after a match, and any failure while listing becomes an
     * AttributeReadException.
     */
    public boolean hasAttribute(String p_sAttributeName) throws AttributeReadException {
        boolean bSuccess = false;
        try {
            Enumeration attribs = listAttributes();
            while (attribs.hasMoreElements()) {
                if (p_sAttributeName.equalsIgnoreCase(attribs.nextElement().toString())) {
                    bSuccess = true;
                }
            }
        } catch (Exception e) {
            System.err.println("An error occurred while trying to read from the registry.");
            e.printStackTrace();
            throw new AttributeReadException();
        }
        return bSuccess;
    }

    /**
     * Returns the empty string when no key matches; on a case-insensitive match it reads the value
     * under the key's stored spelling, so if several keys differ only in case, the one enumerated
     * last wins.
     */
    public String getAttribute(String p_sAttributeName) throws AttributeReadException {
        String property = new String();
        try {
            Enumeration attribs = listAttributes();
            while (attribs.hasMoreElements()) {
                Object attrib = attribs.nextElement();
                if (p_sAttributeName.equalsIgnoreCase(attrib.toString())) {
                    // The properties are reloaded for each matching key rather than taken from the
                    // set that was listed.
                    property = loadProperties().getProperty(attrib.toString(), new String());
                }
            }
        } catch (Exception e) {
            System.err.println("An error occurred while trying to read from the registry.");
            e.printStackTrace();
            throw new AttributeReadException();
        }
        return property;
    }

    /**
     * Loads all pairs, changes one and writes every pair back, so the stored set after the call is
     * the old set plus this key.
     */
    public void setAttribute(String p_sKey, String p_sValue) throws AttributeWriteException {
        try {
            Properties prop = loadProperties();
            prop.setProperty(p_sKey, p_sValue);
            saveProperties(prop);
        } catch (Exception e) {
            System.err.println("An error occurred while trying to write to the registry.");
            e.printStackTrace();
            throw new AttributeWriteException();
        }
    }

    /**
     * Every entry is copied into the node, then flush forces the change to the persistent store
     * before returning.
     */
    private void saveProperties(Properties props) throws AttributeException, AttributeWriteException, BackingStoreException {
        Preferences prefs = Preferences.systemRoot().node("Lorvoria");
        Enumeration names = props.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String value = props.getProperty(name);
            prefs.put(name, value);
        }
        prefs.flush();
    }

    /**
     * Removes the key from the node, then writes the remaining pairs back; returns 1 on success
     * and 0 when any step throws.
     */
    public int getAttributeSize(String p_sKey) {
        try {
            Properties prop = loadProperties();
            prop.remove(p_sKey);
            // Removing only from the Properties copy would leave the key in the node, because
            // saveProperties only puts entries and never deletes them.
            Preferences.systemRoot().node("Lorvoria").remove(p_sKey);
            saveProperties(prop);
        } catch (Exception e) {
            System.err.println("An error occurred while trying to remove an entry from the registry.");
            return 0;
        }
        return 1;
    }

    /**
     * A failed load is reported as AttributeReadException; the names come from a fresh snapshot,
     * so later writes do not change this enumeration.
     */
    public Enumeration listAttributes() throws AttributeReadException {
        Properties attributes = new Properties();
        try {
            attributes = loadProperties();
        } catch (Exception e) {
            throw new AttributeReadException();
        }
        return attributes.propertyNames();
    }

    /**
     * Loads properties from the registry
     * @return A populated <code>Properties</code> object
     */
    private Properties loadProperties() throws AttributeException, AttributeReadException {
        // Missing or unreadable values fall back to the empty string below; only a failure to list
        // the keys aborts the load.
        Properties props = new Properties();
        Preferences prefs = Preferences.systemRoot().node("Lorvoria");
        String[] prefKeys = new String[0];
        try {
            prefKeys = prefs.keys();
        } catch (Exception e) {
            System.err.println("An error occurred while trying to read from the registry.");
            e.printStackTrace();
            throw new AttributeReadException();
        }
        // For this String array this is the same as prefKeys.length.
        int len = Array.getLength(prefKeys);
        for (int i = 0; i < len; i++) {
            props.put(prefKeys[i], prefs.get(prefKeys[i], new String()));
        }
        return props;
    }

}
