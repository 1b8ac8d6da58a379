package com.lorvoria.editlive.languages;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This class is responsible for loading language bundles.
 *
 * <p>Usage: <code>Languages.getString(•key•);</code> or
 * <code>Languages.getString(•key•, •parameter•);</code> where •key•
 * is an int representing the key for the string to be retrieved and •parameter•
 * is a String that will be inserted into the retrieved string.</p>
 *
 * <p>To add another language: </p>
 * <nl type="1">
 * <li>Add a new ELJStrings properties file using the two letter language code.
 * For example the ELJStrings_fr.properties is for french.</li>
 * <li>Add the code to the supportedLanguages array.</li>
 * </nl>
 */
public class Languages {

    /** Bundle for the language. */
    private static ResourceBundle bundle = null;

    /** Locale of the current system. */
    private static Locale locale = java.util.Locale.getDefault();

    /** Specified language to use. */
    private static String language = null;

    /** A list of all the languages that have an equivalent ELJStrings_<language>.properties file. */
    final static String[] supportedLanguages = {"cs", "de", "es", "fr", "it", "ko", "da",
                                                "zh", "ar", "ja"};

    /**
     * Returns a string with the specfied key.
     * @param key The key of the string to be returned.
     * @return The string associated with the specified key.
     */
    public static String getString(int key) {
        // The bundle is loaded on first use, and again only through setLocale.
        if (bundle == null) {
            loadBundle();
        }

        try {
            return bundle.getString(String.valueOf(key));
        } catch(MissingResourceException e) {
            // A missing key yields an empty string, not an exception.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns a string representing a parameterized string associated with supplied key.
     * @param key The key for string to be returned.
     * @param parameter A string that will be inserted into the parameterized string.
     * @return A string representing the parameterized string associated with supplied key.
     */
    public static String getString(int key, String parameter) {
        return getString(key, new String[] {parameter});
    }

    /**
     * Returns a string representing a parameterized string associated with supplied key.
     * @param key The key for string to be returned.
     * @param parameters An array of Strings to be inserted into the parameterized string.
     * @return A string representing the parameterized string associated with supplied key.
     */
    public static String getString(int key, String[] parameters) {
        // Placeholders like {0} are replaced by parameters[0]. MessageFormat treats single quotes
        // as escapes, so bundle text must double an apostrophe to show one.
        return MessageFormat.format(getString(key), parameters);
    }

    /**
     * Loads the correct bundle that is to be used.
     *
     * <p>Searches for a resource bundle called ELJStrings_<language>.properties.</p>
     */
    private static void loadBundle() {
        // Get the system locale
        Locale sysLocale = getLocale();

        String properties = null;

        // Try to find a match with a supplied language
        // i.e. Japanese
        if (language!=null) {
            // No break, so the last match wins; the list has no duplicates, so at most one entry
            // matches. The bundle name uses the list's lowercase code even when language differs
            // in case.
            for (int i = 0; i<supportedLanguages.length; i++) {
                if (supportedLanguages[i].equalsIgnoreCase(language)) {
                    properties = "ELJStrings_" + supportedLanguages[i];
                }
            }
        }

        // Try to find a match with locale language
        // i.e. ja matches Japanese
        if (properties == null) {
            // getLocale returns the set language whenever one exists, so this second loop only
            // tests the system locale when no language was set. With setLocale("pt"), both loops
            // miss and the default bundle is used.
            for (int i = 0; i<supportedLanguages.length; i++) {
                if (supportedLanguages[i].equalsIgnoreCase(sysLocale.getLanguage())) {
                    properties = "ELJStrings_" + supportedLanguages[i];
                }
            }
        }

        // Load the default if all else fails
        if (properties == null) {
            properties = "ELJStrings";
        }


        InputStream in = null;
        try {
            // The name is resolved relative to this class's package. If loading fails, bundle
            // keeps its previous value, which is null on first load.
            in = Languages.class.getResourceAsStream(properties + ".properties");
            bundle = new PropertyResourceBundle(in);
        } catch (Exception ex) {
            System.err.println("Failed to initialise languages properties.");
            ex.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Get the language set for this JVM.
     * @return Returns the User Locale set for this JVM.
     */
    public static Locale getLocale() {
        // Country and variant are empty; a new Locale replaces the field on each call once a
        // language is set.
        if (language != null) {
            locale = new Locale(language, "", "");
        }
        return locale;
    }

    /**
     * Set the language if necessary.
     * @param language the user language.
     */
    public static void setLocale(String language) {
        // A null language is ignored and leaves the current bundle in place. Any other value
        // reloads the bundle immediately.
        if (language != null) {
            Languages.language = language;
            Languages.loadBundle();
        }
    }
}
