package com.lorvoria.editlive.java2.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvoria.editlive.java2.editor.customaction.CustomProperties;
import com.lorvoria.editlive.java2.editor.table.TableSelectionCaret;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.EventListener;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;

import org.junit.Test;

public class EditorCommandsTest {

	@Test
	public void boldGoesOnTheSelection() throws Exception {
		EditorFixture editor = new EditorFixture("<p>Hello world</p>");
		editor.select("world", 0, 5);
		editor.command(40, null, -1);
		assertEquals("<p>Hello <b>world</b></p>", editor.body());
		assertEquals("world", editor.handler.getEditorPane().getHTMLPane().getSelectedText());
	}

	@Test
	public void underlineTakenOffTheSelectionLeavesNoEmptySpan() throws Exception {
		EditorFixture editor = new EditorFixture("<p>one two</p>");
		editor.select("two", 0, 3);
		editor.command(38, null, -1);
		editor.select("two", 0, 3);
		editor.command(38, null, -1);
		assertEquals("<p>one two</p>", editor.body());
	}

	@Test
	public void boldWithNoSelectionGoesOnTheWordAndTypingGoesOnAfterIt() throws Exception {
		final EditorFixture editor = new EditorFixture("<p>one two</p>");
		editor.select("two", 3, 3);
		editor.command(40, null, -1);
		EditorFixture.onEdt(new EditorFixture.Step() {
			public void run() {
				editor.handler.getEditorPane().getHTMLPane().replaceSelection(" three");
			}
		});
		assertEquals("<p>one <b>two three</b></p>", editor.body());
	}

	@Test
	public void aParagraphBecomesANumberedList() throws Exception {
		EditorFixture editor = new EditorFixture("<p>one</p><p>two</p>");
		editor.select("two", 1, 1);
		editor.command(64, null, -1);
		assertEquals("<p>one</p><ol><li><p>two</p></li></ol>", editor.body());
	}

	/** The table goes in at the start of a paragraph, which the filter would leave empty and drop. */
	@Test
	public void aTableGoesInThenARowIsAddedAndTwoCellsMerged() throws Exception {
		final EditorFixture editor = new EditorFixture("<p>Hello</p>");
		editor.select("Hello", 0, 0);
		JDialog dialog = editor.commandWithDialog(59);
		((JTextField) EditorFixture.find(dialog, JTextField.class, "rowField")).setText("2");
		((JTextField) EditorFixture.find(dialog, JTextField.class, "colField")).setText("2");
		editor.press(dialog, "OK");
		assertEquals(4, count(editor.body(), "<td"));

		final HtmlEditorPane pane = editor.handler.getEditorPane().getHTMLPane();
		EditorFixture.onEdt(new EditorFixture.Step() {
			public void run() {
				pane.setCaretPosition(editor.cell(0));
			}
		});
		editor.command(51, null, -1);
		assertEquals(3, count(editor.body(), "<tr"));

		// the first row's two cells, as shift and arrow select them
		EditorFixture.onEdt(new EditorFixture.Step() {
			public void run() {
				pane.moveCaretPosition(editor.cell(1));
				((TableSelectionCaret) pane.getCaret()).extendSelectionTo(editor.cell(1));
			}
		});
		editor.command(49, null, -1);
		String body = editor.body();
		assertTrue(body, body.indexOf("colspan=\"2\"") > 0 && body.endsWith("<p>Hello</p>"));
	}

	/** Column Properties hands the caret its own set of cells, which later drags fill in turn. */
	@Test
	public void cellsMergedAfterColumnPropertiesKeepTheirOrder() throws Exception {
		final EditorFixture editor = new EditorFixture("<table><tr><td>a1</td><td>a2</td><td>a3</td><td>a4</td><td>a5</td></tr></table>");
		editor.select("a1", 0, 0);
		editor.press(editor.commandWithDialog(197), "OK");
		final HtmlEditorPane pane = editor.handler.getEditorPane().getHTMLPane();
		EditorFixture.onEdt(new EditorFixture.Step() {
			public void run() {
				pane.setCaretPosition(editor.cell(0));
				pane.moveCaretPosition(editor.cell(4));
				((TableSelectionCaret) pane.getCaret()).extendSelectionTo(editor.cell(4));
			}
		});
		editor.command(49, null, -1);
		String body = editor.body();
		assertTrue(body, body.indexOf("<p>a1</p><p>a2</p><p>a3</p><p>a4</p><p>a5</p>") > 0);
	}

	@Test
	public void theSelectionBecomesALink() throws Exception {
		EditorFixture editor = new EditorFixture("<p>Hello world</p>");
		editor.select("world", 0, 5);
		JDialog dialog = editor.commandWithDialog(68);
		((JTextField) EditorFixture.find(dialog, JTextField.class, "txtAddress")).setText("http://example.com/a+b");
		editor.press(dialog, "jbtnOk");
		assertEquals("<p>Hello <a href=\"http://example.com/a+b\">world</a></p>", editor.body());
	}

	/** With the caret in a word, the bookmark goes on that word and the text around it stays. */
	@Test
	public void aBookmarkGoesOnTheWordAtTheCaret() throws Exception {
		EditorFixture editor = new EditorFixture("<p>Hello <b>big</b> world</p>");
		editor.select("world", 2, 2);
		JDialog dialog = editor.commandWithDialog(69);
		((JTextField) EditorFixture.find(dialog, JTextField.class, "insertbookmark_jTextField1")).setText("here");
		editor.press(dialog, "insertbookmark_jbtnOk");
		assertEquals("<p>Hello <b>big</b> <a name=\"here\">world</a></p>", editor.body());
	}

	/** With no word at the caret the bookmark goes in as an empty anchor; a space stays in its name. */
	@Test
	public void aBookmarkNameWithASpaceComesBackWhole() throws Exception {
		EditorFixture editor = new EditorFixture("<p>Hello <img src=\"a.gif\"> world</p>");
		editor.select("Hello", 6, 6);
		final JDialog dialog = editor.commandWithDialog(69);
		EditorFixture.onEdt(new EditorFixture.Step() {
			public void run() {
				((JTextField) EditorFixture.find(dialog, JTextField.class, "insertbookmark_jTextField1")).setText("top of page");
			}
		});
		editor.press(dialog, "insertbookmark_jbtnOk");
		assertEquals("<p>Hello<a name=\"top of page\"></a> <img src=\"a.gif\"> world</p>", editor.body());
	}

	/** Replace and Replace All go on after each replacement, so a replacement holding the find text is not found again. */
	@Test(timeout = 30000)
	public void replacementsAreNotFoundAgain() throws Exception {
		final EditorFixture editor = new EditorFixture("<p>Hello world, oh</p>");
		editor.select("Hello", 0, 0);
		final JDialog dialog = editor.commandWithDialog(77);
		EditorFixture.onEdt(new EditorFixture.Step() {
			public void run() {
				// the match is scrolled to, which needs a laid out pane
				editor.handler.getEditorPane().getHTMLPane().setSize(600, 400);
				((JTextField) EditorFixture.find(dialog, JTextField.class, "findText")).setText("o");
				((JTextField) EditorFixture.find(dialog, JTextField.class, "replaceText")).setText("oo");
			}
		});
		editor.press(dialog, "replaceAllBtn");
		assertEquals("<p>Helloo woorld, ooh</p>", editor.body());
		// Replace: the first press finds, each next one replaces and finds the match after it
		editor.select("Helloo", 0, 0);
		EditorFixture.onEdt(new EditorFixture.Step() {
			public void run() {
				((JTextField) EditorFixture.find(dialog, JTextField.class, "findText")).setText("oo");
				((JTextField) EditorFixture.find(dialog, JTextField.class, "replaceText")).setText("ooo");
			}
		});
		editor.press(dialog, "replaceBtn");
		editor.press(dialog, "replaceBtn");
		editor.press(dialog, "replaceBtn");
		assertEquals("<p>Hellooo wooorld, ooh</p>", editor.body());
	}

	/** The properties of an image as the page's script gets them, changed and set back; the link's set comes back too. */
	@Test
	public void imagePropertiesSetBackByThePageKeepTheLink() throws Exception {
		final EditorFixture editor = new EditorFixture("<p>x<a href=\"x.html\" title=\"one, two\"><img src=\"a.gif\"></a>y</p>");
		EditorFixture.onEdt(new EditorFixture.Step() {
			public void run() throws Exception {
				ElementIterator it = new ElementIterator(editor.handler.getEditorPane().getHTMLPane().getDocument());
				Element img = it.first();
				while (!img.getName().equals("img")) {
					img = it.next();
				}
				String properties = CustomProperties.formatProperties(CustomProperties.getElementProperties(img, null));
				CustomProperties.applyProperties(URLEncoder.encode(properties.replace("a.gif", "b.gif"), "UTF-8"));
			}
		});
		assertEquals("<p>x<a href=\"x.html\" title=\"one, two\"><img src=\"b.gif\"></a>y</p>", editor.body());
	}

	/** The server block selected as shift and the right arrow select it, the caret after it. */
	@Test
	public void editTagOpensTheSelectedServerBlock() throws Exception {
		EditorFixture editor = new EditorFixture("<p>a<% Response.Write(\"x\") %>b</p>");
		editor.select("a", 1, 2);
		JDialog dialog = editor.commandWithDialog(62);
		JTextArea text = (JTextArea) EditorFixture.find(dialog, JTextArea.class, null);
		text.setText(text.getText().replace("x", "y"));
		editor.press(dialog, "OK");
		assertTrue(editor.body(), editor.body().indexOf("<p>a<% Response.Write(\"y\") %>") == 0);
	}

	@Test
	public void aHeaderCellIsDeletedLikeAnyCell() throws Exception {
		EditorFixture editor = new EditorFixture("<table><tr><th>h</th><td>a</td></tr></table>");
		editor.select("h", 0, 0);
		editor.command(54, null, -1);
		assertEquals("<table><tr><td><p>a</p></td></tr></table>", editor.body());
	}

	/** Header cells selected as cells go like any cells, and the header cell left keeps its row. */
	@Test
	public void selectedHeaderCellsAreDeleted() throws Exception {
		EditorFixture editor = new EditorFixture("<table><tr><td>a</td></tr><tr><th>h1</th><th>h2</th><th>h3</th></tr></table>");
		selectCells(editor, "h2", "h3");
		editor.command(54, null, -1);
		assertEquals("<table><tr><td><p>a</p></td></tr><tr><th><p>h1</p></th></tr></table>", editor.body());
	}

	/** Columns inserted under a spanning cell widen it by as many, and widths follow the columns. */
	@Test
	public void columnsGoInUnderASpanningCell() throws Exception {
		EditorFixture editor = new EditorFixture("<table width=\"100%\"><tr><td colspan=\"3\">x</td><td>y</td></tr>"
				+ "<tr><td>a</td><td>b</td><td>c</td><td>d</td></tr></table>");
		editor.select("c", 0, 0);
		JDialog dialog = editor.commandWithDialog(53);
		((AbstractButton) EditorFixture.find(dialog, AbstractButton.class, "Columns")).doClick();
		((JTextField) EditorFixture.find(dialog, JTextField.class, null)).setText("2");
		editor.press(dialog, "OK");
		assertEquals("<table width=\"100%\"><tr><td colspan=\"5\" width=\"84%\"><p>x</p></td><td width=\"16%\"><p>y</p></td></tr>"
				+ "<tr><td width=\"17%\"><p>a</p></td><td width=\"17%\"><p>b</p></td><td width=\"17%\"></td><td width=\"17%\"></td>"
				+ "<td width=\"16%\"><p>c</p></td><td width=\"16%\"><p>d</p></td></tr></table>", editor.body());
	}

	/** Every row of a split table stays as wide as the others, and the document is left unlocked. */
	@Test
	public void splitCellsKeepTheTableRectangular() throws Exception {
		assertEquals("<table><tr><td colspan=\"3\"><p>x</p></td><td></td><td></td></tr>"
				+ "<tr><td><p>1</p></td><td><p>2</p></td><td><p>3</p></td><td><p>4</p></td><td><p>5</p></td></tr></table>",
				split("<table><tr><td colspan=\"5\">x</td></tr><tr><td>1</td><td>2</td><td>3</td><td>4</td><td>5</td></tr></table>", false, 3));
		assertEquals("<table><tr><td height=\"10\"><p>x</p></td><td rowspan=\"3\"><p>y</p></td></tr><tr><td height=\"10\"></td></tr>"
				+ "<tr><td height=\"10\"></td></tr><tr><td><p>a</p></td><td><p>b</p></td></tr></table>",
				split("<table><tr><td height=\"30\">x</td><td>y</td></tr><tr><td>a</td><td>b</td></tr></table>", true, 3));
		assertEquals("<table><tr><td><p>x</p></td><td rowspan=\"3\"><p>y</p></td></tr><tr><td></td></tr><tr><td><p>a</p></td></tr></table>",
				split("<table><tr><td>x</td><td rowspan=\"2\">y</td></tr><tr><td>a</td></tr></table>", true, 2));
		assertEquals("<table><tr><td height=\"45\" rowspan=\"1\"><p>x</p></td><td><p>y</p></td></tr>"
				+ "<tr><td height=\"46\"></td><td><p>a</p></td></tr></table>",
				split("<table><tr><td rowspan=\"2\" height=\"90\">x</td><td>y</td></tr><tr><td>a</td></tr></table>", true, 2));
	}

	/** Splits the cell holding x into pieces, by rows or by columns, and gives the body once the document is free. */
	private static String split(String html, boolean byRows, int pieces) throws Exception {
		final EditorFixture editor = new EditorFixture(html);
		editor.select("x", 0, 0);
		JDialog dialog = editor.commandWithDialog(48);
		if (byRows) {
			((AbstractButton) EditorFixture.find(dialog, AbstractButton.class, "radioRows")).doClick();
		}
		((JTextField) EditorFixture.find(dialog, JTextField.class, "txtNumber")).setText(String.valueOf(pieces));
		editor.press(dialog, "btnOk");
		final LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) editor.handler.getEditorPane().getHTMLPane().getDocument();
		Thread reader = new Thread() {
			public void run() {
				doc.readLock();
				doc.readUnlock();
			}
		};
		reader.start();
		reader.join(5000);
		assertTrue("document left locked", !reader.isAlive());
		return editor.body();
	}

	/** Stored sizes in the picture's proportion stay as they are, though the truncated ratio would give another height. */
	@Test
	public void imagePropertiesKeepTheStoredSize() throws Exception {
		File picture = File.createTempFile("picture", ".png");
		picture.deleteOnExit();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
		EditorFixture editor = new EditorFixture("<p>a<img src=\"" + picture.toURI() + "\" width=\"133\" height=\"100\">b</p>");
		editor.select("a", 1, 1);
		editor.press(editor.commandWithDialog(63), "okButton");
		String body = editor.body();
		assertTrue(body, body.indexOf("width=\"133\"") > 0 && body.indexOf("height=\"100\"") > 0);
	}

	/** Selects the cells from the one holding the first text to the one holding the second, as shift and arrows do. */
	private static void selectCells(final EditorFixture editor, final String from, final String to) throws Exception {
		EditorFixture.onEdt(new EditorFixture.Step() {
			public void run() throws Exception {
				HtmlEditorPane pane = editor.handler.getEditorPane().getHTMLPane();
				String text = pane.getDocument().getText(0, pane.getDocument().getLength());
				pane.setCaretPosition(text.indexOf(from));
				pane.moveCaretPosition(text.indexOf(to));
				((TableSelectionCaret) pane.getCaret()).extendSelectionTo(text.indexOf(to));
			}
		});
	}

	/** The border number stays an attribute: as CSS it would turn into sides without a border. */
	@Test
	public void tablePropertiesKeepTheBorderAnAttribute() throws Exception {
		EditorFixture editor = new EditorFixture("<table border=\"1\"><tr><td>a</td></tr></table>");
		editor.select("a", 0, 0);
		JDialog dialog = editor.commandWithDialog(58);
		((JTextField) EditorFixture.find(dialog, JTextField.class, "cellPaddingField")).setText("3");
		editor.press(dialog, "OK");
		assertEquals("<table cellpadding=\"3\" border=\"1\"><tr><td><p>a</p></td></tr></table>", editor.body());
	}

	/** A cancelled dialog leaves the pane listening to the document once, as before it opened. */
	@Test
	public void cancelledTablePropertiesLeaveOneDocumentListener() throws Exception {
		EditorFixture editor = new EditorFixture("<table border=\"1\"><tr><td>a</td></tr></table>");
		editor.select("a", 0, 0);
		editor.press(editor.commandWithDialog(58), "Cancel");
		int panes = 0;
		EventListener[] listeners = ((AbstractDocument) editor.handler.getEditorPane().getHTMLPane().getDocument()).getListeners(DocumentListener.class);
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] instanceof EPane) {
				panes++;
			}
		}
		assertEquals(1, panes);
	}

	@Test
	public void indentAddsToAMarginInPointsAndGoesOnThroughTheSelection() throws Exception {
		EditorFixture editor = new EditorFixture("<p style=\"margin-left: 12pt\">one</p><p>two</p>");
		editor.select("one", 1, 5);
		editor.command(72, null, -1);
		assertEquals("<p style=\"margin-left: 32.0;\">one</p><p style=\"margin-left: 20.0;\">two</p>", editor.body());
	}

	private static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}
}
