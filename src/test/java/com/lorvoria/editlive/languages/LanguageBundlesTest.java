/*
 * Checks that every language listed in Languages.supportedLanguages has a properties bundle beside
 * the Languages class with exactly the English bundle's keys.
 */
package com.lorvoria.editlive.languages;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

public class LanguageBundlesTest {

	private static Properties load(String name) throws Exception {
		Properties properties = new Properties();
		InputStream in = Languages.class.getResourceAsStream(name + ".properties");
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	@Test
	public void everyListedLanguageHasEveryEnglishKey() throws Exception {
		Properties english = load("ELJStrings");
		for (int i = 0; i < Languages.supportedLanguages.length; i++) {
			String language = Languages.supportedLanguages[i];
			// Comparing key sets fails on a missing key and on an extra one; the language code is
			// the failure message.
			assertEquals(language, english.keySet(), load("ELJStrings_" + language).keySet());
		}
	}
}
