/*
 * Each test writes an HTML page with applet tags into a temporary folder and opens it in an
 * AppletViewer. All the viewer's output goes into one shared buffer, and the page's script lines
 * are fed to the viewer through play. The helpers build on each other: editor and param build the
 * tags, open loads the page and waits for the load callback and the loader's last step, and
 * waitFor polls the buffer for a line. open must run before play, because play uses the viewer
 * that open creates. After each test every frame is disposed.
 */
package com.lorvoria.editlive.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.examples.AppletViewer;
import com.lorvoria.editlive.java2.editor.EditorFixture;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The applet jobs as a page runs them: pages written here, opened in the applet host, the
 * applets driven by the page's script.
 */
public class AppletPageTest {

	/**
	 * Each test gets a fresh folder. open always creates page.html with newFile, which fails on a
	 * name that already exists, so a test can call open only once.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Everything every applet on the page prints goes here. play and waitFor read the whole
	 * buffer, not just the output since the last call.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private AppletViewer viewer;

	/**
	 * Disposes every frame, including pop-out windows and dialogs, so the next test starts with
	 * none open.
	 */
	@After
	public void closeWindows() {
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			frames[i].dispose();
		}
	}

	/** An editor applet with the plainest settings that calls nameLoaded() once loaded. */
	private static String editor(String name, String params) {
		// The default setXML param is added only when the params carry none. For example,
		// editor("doc", "") yields setPreload docLoaded, so the page is called with docLoaded()
		// once loaded, and open waits for that line.
		return "<applet code=\"com.lorvoria.editlive.linux.EditLiveJava\" name=\"" + name + "\" width=\"600\" height=\"400\">"
			+ "<param name=\"setPreload\" value=\"" + name + "Loaded\"><param name=\"NAME\" value=\"" + name + "\">"
			+ (params.indexOf("\"setXML\"") < 0 ? "<param name=\"setXML\" value=\"%3CeditLiveForJava/%3E\">" : "") + params + "</applet>";
	}

	private static String param(String name, String value) {
		return "<param name=\"" + name + "\" value=\"" + value + "\">";
	}

	/** Opens the page and returns its first applet once it has loaded. */
	private EditLiveApplet open(String page) throws Exception {
		File file = folder.newFile("page.html");
		Files.write(file.toPath(), page.getBytes("UTF-8"));
		viewer = new AppletViewer(file.toURI().toURL(), new PrintStream(printed, true, "UTF-8"));
		viewer.open();
		// Only the first applet on the page is returned. Any other applets on the page run without
		// being handed to the test.
		EditLiveApplet applet = (EditLiveApplet) viewer.getApplets().nextElement();
		waitFor(applet.getSourceName() + "Loaded()");
		// the loader's last step, on the event thread, shows the editor or enables its button
		for (int i = 0; i < 600 && applet.getContentPane() != applet.contentContainer
			&& (applet.toggleButton == null || !applet.toggleButton.isEnabled()); i++) {
			Thread.sleep(100);
		}
		return applet;
	}

	/** Plays the page's script and returns all that was printed. */
	private String play(String script) throws Exception {
		// Each script line is one call on the applet, optionally followed by an argument, such as
		// "setSourceName not an action".
		viewer.play(new ByteArrayInputStream(script.getBytes("UTF-8")));
		return printed.toString("UTF-8");
	}

	/** Waits for a line the page's script was called with and returns the output from there on. */
	private String waitFor(String call) throws Exception {
		// Polls every 100 ms for up to 600 tries, about 60 seconds, then fails with the whole
		// output. The returned text starts at the first match, so a later match is not seen.
		for (int i = 0; i < 600; i++) {
			String text = printed.toString("UTF-8");
			if (text.indexOf(call) >= 0) {
				return text.substring(text.indexOf(call));
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + call + " in " + printed.toString("UTF-8"));
	}

	private static void onEdt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	/** The View menu's "Edit in Window" item. */
	private static JMenuItem windowView(EditLiveApplet applet) {
		// The View menu is taken to be the last menu on the bar. The assert on the item's
		// localized text guards that choice.
		JMenu view = applet.getJMenuBar().getMenu(applet.getJMenuBar().getMenuCount() - 1);
		assertEquals(Languages.getString(278), view.getItem(0).getText());
		return view.getItem(0);
	}

	@Test
	public void theDocumentIsDecodedInTheCharsetOfItsMetaTagAfterACommentAndAnotherMeta() throws Exception {
		String document = "<html><head><!-- saved --><meta name=\"generator\" content=\"x\">"
			+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"><title>T</title></head>"
			+ "<body><p>caf\u00e9</p></body></html>";
		// Encoding in ISO-8859-1 makes é a single byte. It reads back as é only if the charset is
		// taken from the Content-Type meta, which comes after a comment and another meta.
		open(editor("doc", param("Document", URLEncoder.encode(document, "ISO-8859-1"))));
		String out = play("getBodyContent");
		assertTrue(out, out.indexOf("getBodyContent returned: <p>caf\u00e9</p>") >= 0);
	}

	@Test
	public void fileOpenAndSaveUseThePlatformCharsetForAFileThatNamesNone() throws Exception {
		final File file = folder.newFile("secret.html");
		// getBytes() uses the platform charset, and the file names none, so reading it back
		// depends on the platform charset as well.
		Files.write(file.toPath(), "<html><body><p>Secret page</p></body></html>".getBytes());
		final EditLiveApplet applet = open(editor("body", ""));
		// Sends command 78 through a fixture that waits for its dialog, then finds the file
		// chooser inside that dialog.
		final JFileChooser chooser = (JFileChooser) EditorFixture.find(EditorFixture.commandWithDialog(applet.getCommandHandler(), 78),
			JFileChooser.class, null);
		onEdt(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		// the command goes on once the modal chooser's own event loop has ended
		for (int i = 0; i < 50 && applet.getBodyContent().indexOf("Secret") < 0; i++) {
			Thread.sleep(100);
		}
		String out = play("getBodyContent");
		assertTrue(out, out.indexOf("getBodyContent returned: <p>Secret page</p>") >= 0);

		// Save writes back to the file opened
		assertTrue(file.delete());
		onEdt(new Runnable() {
			public void run() {
				applet.getCommandHandler().dispatchEvent(new EditorEvent(this, 80, null, -1));
			}
		});
		// The text is decoded with the platform charset, the same charset the save is expected to
		// use.
		assertTrue(new String(Files.readAllBytes(file.toPath())).indexOf("<p>Secret page</p>") > 0);
	}

	@Test
	public void theHeadBodyAndStylesAreStoredInTheFormThenSubmitted() throws Exception {
		String head = "<meta name=\"generator\" content=\"x\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">";
		open(editor("body_elj", param("Head", URLEncoder.encode(head, "ISO-8859-1"))
			+ param("Body", URLEncoder.encode("<p>caf\u00e9</p>", "ISO-8859-1")) + param("Styles", "p+%7Bcolor%3A+red%7D")));
		// The submitted form must list the body field and a body_styles field that holds the
		// decoded Styles param.
		String out = play("storeSource\nsubmitForm\ngetBodyContent\n");
		assertTrue(out, out.indexOf("form submitted:\n  body = <p>caf\u00e9</p>\n  body_styles = p {color: red}\n") >= 0);
		assertTrue(out, out.indexOf("getBodyContent returned: <p>caf\u00e9</p>") >= 0);
	}

	@Test
	public void theHeadParameterStaysWhenTheDocumentIsDecodedInItsCharset() throws Exception {
		String head = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"><title>New</title>";
		String document = "<html><head><title>Old</title></head><body><p>caf\u00e9</p></body></html>";
		open(editor("doc", param("Head", URLEncoder.encode(head, "ISO-8859-1"))
			+ param("Document", URLEncoder.encode(document, "ISO-8859-1"))));
		String out = play("getDocumentContent");
		// Only asserts that the Head's title is present and that é survived. It does not check
		// that the Document's own title is gone.
		assertTrue(out, out.indexOf("<title>New</title>") > 0 && out.indexOf("caf\u00e9") > 0);
	}

	@Test
	public void aHeadAndABodyWithItsTagLoadAsOneDocument() throws Exception {
		open(editor("body", param("Head", URLEncoder.encode("<head><title>My Title</title></head>", "UTF-8"))
			+ param("Body", URLEncoder.encode("<body bgcolor=\"#ffffcc\"><p>Text</p></body>", "UTF-8"))));
		String out = play("getDocumentContent");
		// The bgcolor value is expected back in upper case, and the body tag keeps its attribute.
		assertTrue(out, out.indexOf("<title>My Title</title>") > 0 && out.indexOf("<body bgcolor=\"#FFFFCC\">\n<p>Text</p>") > 0);
	}

	@Test
	public void aScriptActionRunsAfterAStringThatIsNotOne() throws Exception {
		open(editor("body", param("Body", "%3Cp%3EHello%3C/p%3E")));
		// The first argument is not an action and must not stop the second, whose getBody result
		// is passed to showBody. waitFor runs twice: once for the failure message and once for the
		// check.
		play("setSourceName not an action\nsetSourceName customaction:getBody:showBody\n");
		assertTrue(waitFor("showBody("), waitFor("showBody(").startsWith("showBody(<p>Hello</p>)"));
	}

	@Test
	public void theMacAppletStoresSubmitsAndCallsBackThroughThePageWindow() throws Exception {
		String page = editor("body", param("Body", "%3Cp%3EHello%3C/p%3E") + param("UserAgent", "Mozilla/5.0+Safari/125.9"))
			.replace("linux.EditLiveJava", "osx.EditLiveJava");
		open(page);
		String out = play("setSourceName customaction:getBody:showBody\nstoreSource\nsubmitForm\n");
		assertTrue(out, out.indexOf("form submitted:\n  body = <p>Hello</p>\n") >= 0);
		assertTrue(waitFor("showBody("), waitFor("showBody(").startsWith("showBody(<p>Hello</p>)"));
	}

	@Test
	public void theEditorPopsOutIntoAWindowOfTheLastSizeAndComesBack() throws Exception {
		String settings = "<editLiveForJava><menuBar><menu name=\"View\"><menuItem name=\"mnuWindowView\"/></menu></menuBar></editLiveForJava>";
		final EditLiveApplet applet = open(editor("body", param("setXML", URLEncoder.encode(settings, "UTF-8"))));
		final JMenuItem windowView = windowView(applet);
		onEdt(new Runnable() {
			public void run() {
				windowView.doClick();
			}
		});
		final Frame frame = applet.popoutFrame;
		assertTrue(frame.isVisible());
		// the window system has placed the window before the user resizes it
		new Robot().waitForIdle();
		assertEquals(Languages.getString(212), applet.toggleButton.getText());
		// The new width always differs from the current one, so a restored size can only come from
		// the recorded resize.
		final int width = frame.getWidth() == 700 ? 720 : 700;
		onEdt(new Runnable() {
			public void run() {
				frame.setSize(width, 500);
				// The resize event is sent before closing so the applet can record the size. The
				// closing event should put the editor back into the applet.
				frame.dispatchEvent(new ComponentEvent(frame, ComponentEvent.COMPONENT_RESIZED));
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertNull(applet.popoutFrame);
		assertFalse(frame.isDisplayable());
		assertTrue(SwingUtilities.isDescendingFrom(applet.getCommandHandler().getEditorPane(), applet));
		onEdt(new Runnable() {
			public void run() {
				windowView(applet).doClick();
			}
		});
		// Reopening must use the size recorded before the window closed, not a default.
		assertEquals(width, applet.popoutFrame.getWidth());
		assertEquals(500, applet.popoutFrame.getHeight());
	}

	@Test
	public void theButtonShowsAndHidesTheEditorWindow() throws Exception {
		// The icon file is written beside the page, so the relative showButtonIconURL resolves
		// against the page's location.
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "gif", folder.newFile("show.gif"));
		final EditLiveApplet applet = open(editor("body", param("showAsButton", "true") + param("showButtonText", "Edit")
			+ param("showButtonIconURL", "show.gif") + param("hideButtonText", "Hide")));
		Runnable click = new Runnable() {
			public void run() {
				applet.toggleButton.doClick();
			}
		};
		assertTrue(applet.toggleButton.isEnabled());
		assertEquals("Edit", applet.toggleButton.getText());
		assertEquals(16, applet.toggleButton.getIcon().getIconWidth());
		onEdt(click);
		assertTrue(applet.popoutFrame.isVisible());
		assertEquals("Hide", applet.toggleButton.getText());
		// While the editor is shown, the button carries the hide text and no icon.
		assertNull(applet.toggleButton.getIcon());
		onEdt(click);
		assertFalse(applet.popoutFrame.isVisible());
		assertEquals("Edit", applet.toggleButton.getText());
	}

	@Test
	public void theHiddenAppletRunsAnActionOnItsTargetThenStoresEveryEditorAndSubmits() throws Exception {
		// All four applets carry the same PageID. The action applet targets "second", and the
		// GetContent poster stores every editor before submitting.
		String pageId = param("PageID", "two");
		open(editor("first", pageId + param("Body", "%3Cp%3EFirst%3C/p%3E"))
			+ editor("second", pageId + param("Body", "%3Cp%3ESecond%3C/p%3E"))
			+ "<applet code=\"com.lorvoria.editlive.java2.POSTApplet\" name=\"action\" width=\"1\" height=\"1\">" + pageId
			+ param("CustomActionTarget", "second") + param("CustomAction", "customaction:getBody:showSecond") + "</applet>"
			+ "<applet code=\"com.lorvoria.editlive.java2.POSTApplet\" name=\"poster\" width=\"1\" height=\"1\">" + pageId
			+ param("GetContent", "true") + "</applet>");
		// The poster's form must hold both editors' bodies, each under its applet name.
		assertTrue(waitFor("showSecond("), waitFor("showSecond(").startsWith("showSecond(<p>Second</p>)"));
		String form = waitFor("form submitted:");
		assertTrue(form, form.indexOf("  first = <p>First</p>\n") > 0 && form.indexOf("  second = <p>Second</p>\n") > 0);
	}

	@Test
	public void aFollowedLinkOpensInANewBrowserWindowAgainstTheBaseUrl() throws Exception {
		EditLiveApplet applet = open(editor("body", param("LorvoriaBaseURL", "http%3A//example.org/base/")));
		// sent as the editor kit sends a click on a link
		applet.getCommandHandler().dispatchEvent(new EditorEvent(this, 234, "help.html", -1));
		// The link is resolved against the decoded base URL and shown in a _blank window.
		waitFor("showDocument http://example.org/base/help.html _blank");
	}

	/** An XML editor with a schema and an XSLT view written beside the page: a combo, an absent attribute and a computed field. */
	private EditLiveApplet openTask() throws Exception {
		// The schema restricts state to two values and declares an integer priority attribute that
		// the document lacks. The stylesheet shows state, priority and the computed name(task).
		write("task.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"task\"><xs:complexType><xs:sequence>"
			+ "<xs:element name=\"state\"><xs:simpleType><xs:restriction base=\"xs:string\"><xs:enumeration value=\"open\"/>"
			+ "<xs:enumeration value=\"done\"/></xs:restriction></xs:simpleType></xs:element></xs:sequence>"
			+ "<xs:attribute name=\"priority\" type=\"xs:integer\"/></xs:complexType></xs:element></xs:schema>");
		write("form.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">"
			+ "<html><body><p><xsl:value-of select=\"task/state\"/> <xsl:value-of select=\"task/@priority\"/> <xsl:value-of select=\"name(task)\"/></p></body></html>"
			+ "</xsl:template></xsl:stylesheet>");
		return open(editor("task", param("EditXML", "true") + param("XSD", "task.xsd") + param("viewNames", "Form")
			+ param("viewValues", "form.xsl") + param("viewIsURLs", "true") + param("Document", "%3Ctask%3E%3Cstate%3Eopen%3C/state%3E%3C/task%3E")));
	}

	private void write(String name, String xml) throws Exception {
		Files.write(folder.newFile(name).toPath(), xml.getBytes("UTF-8"));
	}

	/**
	 * The timeout fails the test instead of letting it hang if repeated stores never finish.
	 */
	@Test(timeout = 120000)
	public void anXmlEditorWithAComboStoresAgainAndAgain() throws Exception {
		openTask();
		String out = play("storeSource\nstoreSource\nstoreSource\n");
		// Splitting on the marker gives one more piece than it has occurrences, so three
		// storeSource calls must yield 3.
		assertEquals(out, 3, out.split("setFormValue task = ").length - 1);
	}

	@Test
	public void aValueTypedForAnAbsentAttributeIsStored() throws Exception {
		// The first registered component is taken to be the priority field, the only text field
		// the stylesheet shows.
		final JTextComponent priority = (JTextComponent) openTask().getCommandHandler().getComponents().iterator().next();
		onEdt(new Runnable() {
			public void run() {
				// Typing into the empty field of the missing attribute, on the event thread as a
				// user's edit would arrive.
				priority.replaceSelection("5");
			}
		});
		String task = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<task priority=\"5\"><state>open</state></task>\n";
		String out = play("getDocumentContent\nstoreSource\n");
		// The typed 5 must appear as a new priority attribute, both in getDocumentContent and in
		// the stored form value that is printed right after it.
		assertTrue(out, out.indexOf("getDocumentContent returned: " + task + "setFormValue task = " + task) >= 0);
	}
}
