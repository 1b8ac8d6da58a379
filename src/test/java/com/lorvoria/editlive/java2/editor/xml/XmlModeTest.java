/*
 * Loads the catalog example from examples/xml (settings, schema and two XSLT views) into an
 * offline handler, shows an EditorPanel in a frame, and waits until the load finishes. Tests then
 * dispatch events through send on the event thread, inspect the XML DOM through book, and inspect
 * the form through fieldTexts and form. They check field contents, edits, schema-based actions,
 * the validation pane and output charset. load must run first because it sets handler, panel and
 * frame; close disposes the frame after each test.
 */
package com.lorvoria.editlive.java2.editor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTML;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Node;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.java2.editor.EditorFixture;
import com.lorvoria.editlive.java2.editor.EditorPanel;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;
import com.lorvoria.editlive.java2.editor.xml.b.formats.AbstractDataTypeDocument;

/**
 * XML mode as the applet builds it for examples/xml/page.html: its settings, schema and two XSLT
 * views, with a catalog of books; events are sent as the menus and panes send them.
 */
public class XmlModeTest {

	/**
	 * FIRST has a lang attribute, a non-ASCII é and a decimal price; SECOND has no lang but has an
	 * extra note.
	 */
	private static final String FIRST = "<book lang=\"en\"><title>Caf\u00e9 stories</title><price>12.50</price><published>2003-05-01</published></book>";
	private static final String SECOND = "<book><title>Second book</title><price>8</price><published>2004-11-20</published><note>Signed</note></book>";

	private EditorCommandHandler handler;
	private EditorPanel panel;
	private JFrame frame;

	/**
	 * A null outputCharset leaves the language code unset; the books are concatenated inside
	 * catalog without white space.
	 */
	private void load(String outputCharset, String books) throws Exception {
		handler = new EditorCommandHandler();
		handler.setOffline(true);
		handler.setDocumentTitle("catalog.xsd");
		// The two view names are paired by position with the two stylesheets.
		handler.loadViews("Form:List", "catalog.xsl:list.xsl", "true:true");
		if (outputCharset != null) {
			handler.setLanguageCode(outputCharset);
		}
		// The paths are relative, so they resolve against the working directory, which has to be
		// the project root.
		handler.initFromXmlText(new String(Files.readAllBytes(Paths.get("examples/xml/xml-settings.xml")), "UTF-8"),
				new File("examples/xml/page.html").toURI().toURL());
		final String source = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><catalog>" + books + "</catalog>";
		final CountDownLatch loaded = new CountDownLatch(1);
		// The listener is added before the panel is built, so the first event of type 228 cannot
		// be missed; that event opens the latch.
		handler.addView(e -> {
			if (e.getType() == 228) {
				loaded.countDown();
			}
		});
		// loaded in the background and shown in a window, as the applet does
		SwingUtilities.invokeAndWait(() -> {
			panel = new EditorPanel(source, "", handler, true);
			frame = new JFrame();
			frame.getContentPane().add(panel);
			frame.setSize(1000, 700);
			frame.setVisible(true);
		});
		// The test fails if no such event arrives within 60 s.
		assertTrue(loaded.await(60, TimeUnit.SECONDS));
		// This empty task runs only after the tasks already queued on the event thread, so work
		// posted during loading finishes first.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	private void send(int type, Object data, int flags) throws Exception {
		SwingUtilities.invokeAndWait(() -> handler.dispatchEvent(new EditorEvent(this, type, data, flags)));
	}

	private Node book(int index) {
		// There is no white space between the books, so the child index equals the book's
		// position, e.g. item(1) is SECOND.
		return handler.getXmlDocument().getDocument().getDocumentElement().getChildNodes().item(index);
	}

	private List fieldTexts() {
		List texts = new ArrayList();
		for (Iterator it = handler.getComponents().iterator(); it.hasNext();) {
			// Each component is cast to a text component, one per form field.
			texts.add(((JTextComponent) it.next()).getText());
		}
		return texts;
	}


	private Document form() {
		// This takes the first HtmlEditorPane found in the panel.
		return ((HtmlEditorPane) EditorFixture.find(panel, HtmlEditorPane.class, null)).getDocument();
	}

	@Test
	public void documentLoadsIntoAFormOfTypedFields() throws Exception {
		load(null, FIRST + SECOND);
		String text = form().getText(0, form().getLength());
		assertTrue(text, text.trim().startsWith("Catalog"));
		// The TreeSet sorts the texts and drops duplicates, so the empty text sorts first.
		assertEquals("[, 12.50, 8, Caf\u00e9 stories, Second book, Signed]", new TreeSet(fieldTexts()).toString());
	}

	@Test
	public void computedValueOfARepeatedElementReadsItsOwnNode() throws Exception {
		load(null, FIRST + SECOND);
		// the second book's row label is name() of its note
		ElementIterator it = new ElementIterator(form());
		// Every element with select "name()" overwrites value, so the last one in document order
		// wins.
		String value = null;
		for (Element e = it.first(); e != null; e = it.next()) {
			if ("name()".equals(e.getAttributes().getAttribute("select"))) {
				value = (String) e.getAttributes().getAttribute(HTML.Attribute.VALUE);
			}
		}
		assertEquals("note", value);
	}

	@Test
	public void fieldEditChangesTheXmlThatComesOut() throws Exception {
		load(null, FIRST + SECOND);
		for (Iterator it = handler.getComponents().iterator(); it.hasNext();) {
			final JTextComponent field = (JTextComponent) it.next();
			if (field.getText().equals("Second book")) {
				SwingUtilities.invokeAndWait(() -> {
					// The caret goes to the end, so replaceSelection appends " two".
					field.setCaretPosition(field.getText().length());
					field.replaceSelection(" two");
				});
			}
		}
		// Only SECOND's title changes; the output starts with the declaration and a newline.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog>" + FIRST + SECOND.replace("Second book", "Second book two")
				+ "</catalog>", handler.getEditorText());
	}

	@Test
	public void insertAfterMoveUpAndRemoveFollowTheSchema() throws Exception {
		load(null, FIRST + SECOND);
		ActionHandler actions = (ActionHandler) handler.getEditorStateView();
		// The key returned here is what getToolbarItems is queried with.
		String removeKey = actions.registerAction(actions.getActionByName("xmlRemove"));
		send(208, XmlFilter.getNodeId(book(1).getFirstChild().getFirstChild()), -1);
		// of the title text's ancestors only a book may go: two are there and one is needed
		assertEquals(1, actions.getToolbarItems(removeKey).size());
		send(208, XmlFilter.getNodeId(book(1)), -1);
		send(201, "book", -1);
		send(208, XmlFilter.getNodeId(book(2)), -1);
		send(204, null, -1);
		send(202, XmlFilter.getNodeId(book(0)), -1);
		// Traced against the expected text: the new empty book is added after SECOND at index 2,
		// moves above it to index 1, and FIRST at index 0 is removed, leaving the new book and
		// then SECOND.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog><book><title/><price/><published/></book>" + SECOND
				+ "</catalog>", handler.getEditorText());
	}

	@Test
	public void invalidValueGivesAValidationRowThatSelectsItsNode() throws Exception {
		load(null, FIRST.replace("12.50", "abc"));
		// The table is found inside the component named validationPane.
		final JTable errors = (JTable) EditorFixture.find((Container) EditorFixture.find(panel, Component.class, "validationPane"), JTable.class, null);
		assertEquals(1, errors.getRowCount());
		// Column 1 holds the name of the invalid node, and the only invalid node is price.
		assertEquals("price", errors.getValueAt(0, 1));
		SwingUtilities.invokeAndWait(() -> errors.setRowSelectionInterval(0, 0));
		Container navigator = (Container) EditorFixture.find(panel, Component.class, "docNav");
		// After the row is selected, the last button of the docNav container names the selected
		// node.
		assertEquals("price", ((JButton) navigator.getComponent(navigator.getComponentCount() - 1)).getText());
	}

	@Test
	public void listViewAndXmlOutInTheOutputCharset() throws Exception {
		load("US-ASCII", FIRST + SECOND);
		// After this event the fields are only the two titles.
		send(95, "1", 1);
		assertEquals("[Caf\u00e9 stories, Second book]", new TreeSet(fieldTexts()).toString());
		// US-ASCII cannot encode é (code point 233), so it is written as a character reference.
		assertEquals("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>\n<catalog>" + FIRST.replace("\u00e9", "&#233;") + SECOND
				+ "</catalog>", handler.getEditorText());
	}

	@Test
	public void clearingTheErrorsSelectsNoOtherNode() throws Exception {
		// Both prices are invalid, which gives two rows; row 1 is selected next.
		load(null, FIRST.replace("12.50", "abc") + SECOND.replace(">8<", ">x<"));
		final JTable errors = (JTable) EditorFixture.find((Container) EditorFixture.find(panel, Component.class, "validationPane"), JTable.class, null);
		SwingUtilities.invokeAndWait(() -> errors.setRowSelectionInterval(1, 1));
		final List selected = new ArrayList();
		// The listener is added after the selection, so only events caused by the revalidation are
		// recorded.
		handler.addView(e -> {
			if (e.getType() == 208) {
				selected.add(e.getStringData());
			}
		});
		// validated again, as after each change
		SwingUtilities.invokeAndWait(() -> handler.getXmlDocument().normalizeDocument());
		// No event of type 208 may come out of revalidation.
		assertEquals("[]", selected.toString());
	}

	@Test
	public void pasteIntoACollapsedFieldDropsOnlyTheRepeatedSpace() throws Exception {
		load(null, FIRST);
		// The lang attribute's type definition is looked up by its node id and gives a typed field
		// document.
		Document field = AbstractDataTypeDocument.createDocument(handler.getXmlDocument().getTypeDefinition(
				XmlFilter.getNodeId(((org.w3c.dom.Element) book(0)).getAttributeNode("lang"))));
		field.insertString(0, "en  GB", null);
		// The two spaces collapse into one, and the rest of the text stays as it is.
		assertEquals("en GB", field.getText(0, field.getLength()));
	}
}
