/*
 * Runs against a local WebDAV server and marks each test skipped through assumeTrue when nothing
 * accepts a connection on port 18080. connect builds an EditorCommandHandler from settings with
 * one WebDAV server entry whose default folder has a new name for each test. It then sets
 * org.apache.b.a.g.a to the handler's shared HTTP client. The first test creates that folder and a
 * page with WebdavResource, lists them in a FileChooserPanel, and checks the selected file's
 * public URL and server path. The second puts a page with the settings' login and expects the same
 * text back when it is read.
 */
package com.lorvoria.editlive.java2.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.DepthSupport;
import org.junit.Before;
import org.junit.Test;

import com.lorvoria.editlive.common.EditorCommandHandler;

/**
 * Against Debian's apache2 with mod_dav on 127.0.0.1:18080, as src/test/webdav/run starts it (.ci/run does);
 * skipped when it is not running. Each test works in a new folder under the Basic-auth folder secret/.
 */
public class WebdavTest {

	/**
	 * Every test folder is made under this address. The per-test folder name is appended to it.
	 */
	private static final String SERVER = "http://127.0.0.1:18080/secret/";
	private static final UsernamePasswordCredentials LOGIN = new UsernamePasswordCredentials("editor", "editor");

	private String folder;
	private EditorCommandHandler handler = new EditorCommandHandler();

	@Before
	public void connect() throws Exception {
		try {
			// Only a TCP connection is tried. A failure skips the test instead of failing it.
			new Socket("127.0.0.1", 18080).close();
		} catch (Exception e) {
			assumeTrue("WebDAV server on 127.0.0.1:18080", false);
		}
		// nanoTime gives each test a folder of its own, so files left by earlier runs do not show
		// up in the listing.
		folder = "t" + System.nanoTime() + "/";
		// defaultDir is relative to baseDir. webDAVBaseURL takes the place of baseDir in the
		// selected URL, as the first test's assertions show.
		handler.initFromXmlText("<editLiveForJava><hyperlinks><webdav><server name=\"Pages\" baseDir=\"" + SERVER + "\" defaultDir=\""
			+ folder + "\" webDAVBaseURL=\"http://www.example.org/pages/\" username=\"editor\" password=\"editor\"/>"
			+ "</webdav></hyperlinks></editLiveForJava>", new URL("http://www.example.org/"));
		// As the dialogs with a WebDAV browser do.
		org.apache.b.a.g.a = EditorCommandHandler.getHttpClient();
	}

	@Test(timeout = 60000)
	public void theChooserListsAFolderAndGivesTheSelectedFilesUrl() throws Exception {
		WebdavResource server = new WebdavResource(new HttpURL(SERVER.toCharArray()), LOGIN, WebdavResource.NOACTION, DepthSupport.DEPTH_0);
		// mkcol and put report failure by returning false, so both results are asserted.
		assertTrue(server.mkcolMethod("/secret/" + folder));
		assertTrue(server.putMethod("/secret/" + folder + "page.html", "<p>A page</p>"));
		final FileChooserPanel chooser = new FileChooserPanel(handler.getStateHolder(), "", null, null, null, null);
		// A one-element array lets the anonymous listener count. Only events whose source is the
		// chooser itself are counted.
		final int[] selections = {0};
		chooser.addSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				selections[0] += e.getSource() == chooser ? 1 : 0;
			}
		});
		// The settings define a single server, so the first link target is that entry.
		chooser.addLinkTarget((LinkTarget) handler.getImageLinks().get(0));
		chooser.refresh();

		// The table is taken to be the view of the scroll pane at index 1 of the chooser. A change
		// to the panel's layout breaks this lookup.
		final JTable table = (JTable) ((JScrollPane) chooser.getComponent(1)).getViewport().getView();
		// Rows arrive after refresh without the test waiting for them, so it polls. The 60-second
		// timeout bounds the wait.
		while (table.getRowCount() == 0) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Selecting on the event thread fires the selection listener that counts events.
				table.setRowSelectionInterval(0, 0);
			}
		});

		assertEquals("page.html", table.getValueAt(0, 0));
		assertTrue(selections[0] > 0);
		// The public URL puts webDAVBaseURL in place of the server address. The path keeps the
		// server address.
		assertEquals("http://www.example.org/pages/" + folder + "page.html", chooser.getSelectedUrl());
		assertEquals(SERVER + folder + "page.html", chooser.getSelectedPath());
	}

	@Test(timeout = 60000)
	public void aDocumentSavedToTheServerIsOpenedTheSame() throws Exception {
		// The non-ASCII letters and the euro sign check that the text survives the round trip as
		// UTF-8.
		String html = "<html><body><p>Gr\u00fc\u00dfe \u20ac</p></body></html>";
		new WebdavResource(new HttpURL(SERVER.toCharArray()), LOGIN, WebdavResource.NOACTION, DepthSupport.DEPTH_0)
			.mkcolMethod("/secret/" + folder);
		// Saved and opened on the editor's shared client, logged in as the settings' WebDAV entry says.
		LinkTarget target = (LinkTarget) handler.getImageLinks().get(0);
		UsernamePasswordCredentials login = new UsernamePasswordCredentials(target.getUsername(), target.getPassword());
		HttpURL url = new HttpURL((target.getUrl() + "page.html").toCharArray());
		assertTrue(new org.apache.b.a.g(url, login, WebdavResource.NOACTION, DepthSupport.DEPTH_0).putMethod(html.getBytes("UTF-8")));

		InputStream in = new org.apache.b.a.g(url, login, WebdavResource.NOACTION, DepthSupport.DEPTH_0).getMethodData();
		ByteArrayOutputStream opened = new ByteArrayOutputStream();
		// Reads byte by byte until the end of the stream, then decodes the result as UTF-8 for the
		// comparison.
		for (int c = in.read(); c >= 0; c = in.read()) {
			opened.write(c);
		}
		in.close();
		assertEquals(html, opened.toString("UTF-8"));
	}
}
