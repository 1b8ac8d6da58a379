/*
 * roundTrip opens a store through the given factory, sets one attribute and reads it back through
 * a freshly opened store. It then expects a size of 1, and hasAttribute false both in the first
 * store and in a new one. roundTripInNode deletes the key from the system preferences node
 * afterwards, even when an assertion fails. Tests that point user.home elsewhere rely on
 * restoreHome, which runs after each test, to put the original value back.
 */
package com.lorvoria.editlive.java2.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorvoria.editlive.osx.registry.UserHomeRegistry;
import com.lorvoria.editlive.win.registry.WindowsFileRegistry;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each store kind as the editor uses it: write, read back through a new store, remove. The
 * preferences stores use a test key in the real "Lorvoria" node and take it out again; the file
 * stores run with user.home in a temporary folder.
 */
public class AttributeStoreTest {

	/**
	 * Every test uses this one key. The preferences tests delete it from the node afterwards.
	 */
	private static final String KEY = "storesTest:user:password";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String home = System.getProperty("user.home");

	@After
	public void restoreHome() {
		System.setProperty("user.home", home);
	}

	private void roundTrip(Callable<AttributeStore> open) throws Exception {
		AttributeStore store = open.call();
		store.setAttribute(KEY, "1,2,3");
		assertEquals("1,2,3", open.call().getAttribute(KEY));
		assertEquals(1, store.getAttributeSize(KEY));
		assertFalse(store.hasAttribute(KEY));
		assertFalse(open.call().hasAttribute(KEY));
	}

	private void roundTripInNode(Callable<AttributeStore> open) throws Exception {
		try {
			roundTrip(open);
		} finally {
			// flush writes the removal through to the backing store, so no test key stays behind
			// between runs.
			Preferences node = Preferences.systemRoot().node("Lorvoria");
			node.remove(KEY);
			node.flush();
		}
	}

	@Test
	public void linuxStore() throws Exception {
		roundTripInNode(com.lorvoria.editlive.linux.registry.PreferencesRegistry::new);
	}

	@Test
	public void solarisStore() throws Exception {
		roundTripInNode(com.lorvoria.editlive.solaris.registry.PreferencesRegistry::new);
	}

	@Test
	public void osxStore() throws Exception {
		// A new empty home must list no attributes before the round trip starts.
		System.setProperty("user.home", tmp.newFolder("name").getPath());
		assertFalse(new UserHomeRegistry().listAttributes().hasMoreElements());
		roundTrip(UserHomeRegistry::new);
	}

	@Test
	public void osxStoreOnAHomeWithoutSlash() throws Exception {
		File dir = new File("target");
		// user.home is a relative path with no slash here. The names already in target are noted
		// so that afterwards only .ini files created since then are deleted.
		List before = Arrays.asList(dir.list());
		System.setProperty("user.home", "target");
		try {
			roundTrip(UserHomeRegistry::new);
		} finally {
			String[] names = dir.list();
			for (int i = 0; i < names.length; i++) {
				if (!before.contains(names[i]) && names[i].endsWith(".ini")) {
					new File(dir, names[i]).delete();
				}
			}
		}
	}

	@Test
	public void windowsFileStoreOffWindows() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		assertFalse(new WindowsFileRegistry().listAttributes().hasMoreElements());
		roundTrip(WindowsFileRegistry::new);
	}
}
