/*
 * Builds a real editor from the standard settings in a window, lays it out, and checks its view
 * tree and painting. open creates the handler and EditorPanel on the event thread, then calls
 * resize, which sets the frame width and forces the text views to lay out at that size. views
 * walks the root view depth first to collect views of a class in document order. paint renders the
 * pane into an image through a clip. Tests must call open first, because the other helpers read
 * pane and frame; close disposes the frame and stops any server after each test.
 */
package com.lorvoria.editlive.java2.editor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.Position;
import javax.swing.text.View;

import org.junit.After;
import org.junit.Test;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EditorPanel;
import com.lorvoria.editlive.java2.editor.image.EmbeddedViewBase;
import com.lorvoria.editlive.java2.editor.views.table.CellView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RenderingTest {

  /**
   * Set by open; it stays null if a test fails before the window is created, which is why close
   * checks it.
   */
  private JFrame frame;
  private JEditorPane pane;
  /**
   * Only the image test starts a server, so the other tests leave this null.
   */
  private HttpServer server;

  @After
  public void close() {
    if (frame != null) {
      frame.dispose();
    }
    if (server != null) {
      // A delay of 0 stops the server at once without waiting for exchanges still open.
      server.stop(0);
    }
  }

  @Test
  public void rowsOfAParagraphHoldItsTextOnce() throws Exception {
    String text = "Some words that take more than one row in a narrow window";
    // At 150 px the paragraph wraps into several rows; widening to 700 rebuilds those rows, and
    // the loop below checks the rebuilt rows.
    open("<p>" + text + "</p>", 150);
    resize(700);
    StringBuffer painted = new StringBuffer();
    View paragraph = (View) views(RowParagraphView.class).get(0);
    for (int i = 0; i < paragraph.getViewCount(); i++) {
      View row = paragraph.getView(i);
      for (int j = 0; j < row.getViewCount(); j++) {
        View v = row.getView(j);
        // The concatenation equals the text only if the children's ranges are contiguous and never
        // overlap, so a fragment painted twice or lost makes the assertion fail.
        painted.append(pane.getDocument().getText(v.getStartOffset(), v.getEndOffset() - v.getStartOffset()));
      }
    }
    // The trailing "\n" is the paragraph's end-of-line character, which the last row also covers.
    assertEquals(text + "\n", painted.toString());
  }

  @Test
  public void headingTextIsLargerThanParagraphText() throws Exception {
    open("<h1>Heading</h1><p>Text</p>", 600);
    // The list is in document order, so index 0 is taken as the heading's text and index 2 as the
    // paragraph's text.
    List text = views(AnchorView.class);
    assertTrue(((AnchorView) text.get(0)).getFont().getSize() > ((AnchorView) text.get(2)).getFont().getSize());
  }

  @Test
  public void ruleWithASizeInPixelsIsShown() throws Exception {
    // The size carries a px unit rather than a bare number; exactly one HRuleView means the rule
    // was built and not dropped.
    open("<hr size=\"2px\"><p>after</p>", 600);
    assertEquals(1, views(HRuleView.class).size());
  }

  @Test
  public void cellWithAStyledVerticalAlignmentIsShown() throws Exception {
    open("<table><tr><td style=\"vertical-align: top\">top</td></tr></table>", 600);
    assertEquals(1, views(CellView.class).size());
  }

  @Test
  public void imagesTakeTheirSizeOrTheBrokenImageIconsSize() throws Exception {
    // The sides 7 and 5 differ from each other and from 16, so a swapped axis or the fallback icon
    // cannot pass the assertion.
    BufferedImage picture = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
    final ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(picture, "png", png);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws java.io.IOException {
        boolean found = exchange.getRequestURI().getPath().equals("/a.png");
        // A length of -1 sends no body with the 404; png.size() becomes the Content-Length for the
        // one path that is found.
        exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
        OutputStream out = exchange.getResponseBody();
        if (found) {
          png.writeTo(out);
        }
        out.close();
      }
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    open("<p><img src=\"" + base + "a.png\"> and <img src=\"" + base + "missing.png\"></p>", 600);
    // In document order, index 0 is a.png and index 1 is missing.png.
    List images = views(EmbeddedViewBase.class);
    View image = (View) images.get(0);
    // Images load in the background, so this polls every 100 ms for up to about 10 s until the
    // width reaches 7; if it never does, the assertion below fails.
    for (int i = 0; i < 100 && image.getPreferredSpan(View.X_AXIS) != 7; i++) {
      Thread.sleep(100);
    }
    assertEquals("7x5", size(image));
    assertEquals("16x16", size((View) images.get(1)));
  }

  @Test
  public void imageAlignedRightFloatsToTheEndOfItsRow() throws Exception {
    open("<p><img src=\"missing.png\" align=\"right\">words</p>", 600);
    int image = ((View) views(EmbeddedViewBase.class).get(0)).getStartOffset();
    // The image sits before "words" in the model, so an x greater than that of the next character
    // means it was moved to the end of its row.
    assertTrue(pane.modelToView(image).x > pane.modelToView(image + 1).x);
  }

  @Test
  public void aFloatNarrowsOnlyTheRowsBesideIt() throws Exception {
    String words = "Some words that take more than one row in a narrow window. ";
    // Six copies come before the float, so at 200 px it starts several rows down; the second
    // paragraph has no float and serves as the reference.
    open("<p>" + words + words + words + words + words + words + "<img src=\"missing.png\" align=\"left\">Float<br>"
        + words + words + "</p><p>" + words + words + "</p>", 600);
    View image = (View) views(EmbeddedViewBase.class).get(0);
    // The wait is over once the icon's size is known, because until then the float's height is not
    // final.
    for (int i = 0; i < 100 && !size(image).equals("16x16"); i++) {
      Thread.sleep(100);
    }
    resize(200);
    // Again, with the scroll bar that the narrow layout brings
    resize(200);
    // The 16 px image is shorter than its row, so the rows after the break are laid out like rows without a float.
    int afterBreak = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf("Float") + 6;
    View paragraph = (View) views(RowParagraphView.class).get(0);
    int row = 0;
    // This stops at the first row that starts at or after the break.
    while (paragraph.getView(row).getStartOffset() < afterBreak) {
      row++;
    }
    View below = paragraph.getView(row);
    View plain = ((View) views(RowParagraphView.class).get(1)).getView(0);
    // An equal x and an equal character count show the row is neither shifted nor shortened by the
    // float.
    assertEquals(pane.modelToView(plain.getStartOffset()).x, pane.modelToView(below.getStartOffset()).x);
    assertEquals(plain.getEndOffset() - plain.getStartOffset(), below.getEndOffset() - below.getStartOffset());
  }

  @Test
  public void aListItemPaintedAloneKeepsItsNumber() throws Exception {
    open("<ol><li>one</li><li>two</li><li>three</li></ol>", 600);
    Rectangle three = pane.modelToView(pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf("three"));
    BufferedImage full = paint(new Rectangle(0, 0, pane.getWidth(), pane.getHeight()));
    // The second paint only redraws the third item's band, so its marker must come from that item
    // alone.
    BufferedImage alone = paint(new Rectangle(0, three.y, pane.getWidth(), three.height));
    // The marker left of the item is "3." in both
    boolean same = true;
    // Pixels from x 0 up to the text's x cover the marker area, checked over the item's full
    // height.
    for (int x = 0; x < three.x; x++) {
      for (int y = three.y; y < three.y + three.height; y++) {
        same &= full.getRGB(x, y) == alone.getRGB(x, y);
      }
    }
    assertTrue(same);
  }

  @Test
  public void caretMovesDownOutOfACellSpanningRows() throws Exception {
    // The first cell spans the first two rows, so going down from "a" has to skip "c" in the
    // second column and land on "d" in the third row.
    open("<table><tr><td rowspan=\"2\">a</td><td>b</td></tr><tr><td>c</td></tr><tr><td>d</td><td>e</td></tr></table>", 600);
    String text = pane.getDocument().getText(0, pane.getDocument().getLength());
    // The text UI moves the caret only once it has painted
    paint(new Rectangle(0, 0, pane.getWidth(), pane.getHeight()));
    // Offset indexOf("a") + 1 is just after "a"; the one-element array receives the bias of the
    // result.
    int next = pane.getUI().getNextVisualPositionFrom(pane, text.indexOf("a") + 1, Position.Bias.Forward, SwingConstants.SOUTH, new Position.Bias[1]);
    assertEquals(text.indexOf("d"), next);
  }

  /** The editor painted into an image, within the given clip. */
  private BufferedImage paint(final Rectangle clip) throws Exception {
    // The image covers the whole pane, and pixels outside the clip keep the image's initial value.
    final BufferedImage image = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        Graphics g = image.getGraphics();
        g.setClip(clip);
        pane.paint(g);
        g.dispose();
      }
    });
    return image;
  }

  /**
   * Shows the html in an editor as the bean builds it, in a window of the given width.
   */
  private void open(final String html, final int width) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        try {
          Reader in = new InputStreamReader(getClass().getResourceAsStream("/com/lorvoria/editlive/standard.xml"), "UTF-8");
          StringBuffer xml = new StringBuffer();
          // read returns -1 at the end of the stream, which ends the loop.
          for (int c = in.read(); c >= 0; c = in.read()) {
            xml.append((char) c);
          }
          EditorCommandHandler handler = new EditorCommandHandler();
          handler.initFromXmlText(xml.toString(), new URL("http://127.0.0.1/"));
          frame = new JFrame();
          frame.getContentPane().add(new EditorPanel(html, "", handler, false));
          frame.setVisible(true);
          // The HTML pane exists only after the panel has been built, so it is read last.
          pane = handler.getEditorPane().getHTMLPane();
        }
        catch (Exception e) {
          // Runnable.run cannot throw checked exceptions; invokeAndWait hands this one to the
          // caller wrapped in an InvocationTargetException.
          throw new RuntimeException(e);
        }
      }
    });
    // This runs as a separate invokeAndWait after the first returns, because invokeAndWait throws
    // an Error when it is called from the event thread.
    resize(width);
  }

  /**
   * Resizes the window and lays the views out at the new width.
   */
  private void resize(final int width) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame.setSize(width, 400);
        frame.validate();
        try {
          // The UI's modelToView sizes the root view to the pane, so the views lay out at the new
          // width before the caller inspects them.
          pane.modelToView(0);
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /** The views of the given class, in document order. */
  private List views(Class type) {
    List found = new ArrayList();
    collect(pane.getUI().getRootView(pane), type, found);
    return found;
  }

  private static void collect(View view, Class type, List found) {
    // A parent is added before its children, which keeps the list in document order.
    if (type.isInstance(view)) {
      found.add(view);
    }
    for (int i = 0; i < view.getViewCount(); i++) {
      collect(view.getView(i), type, found);
    }
  }

  private static String size(View view) {
    // The spans are truncated to ints, so preferred spans of 7.0 and 5.0 give "7x5".
    return (int) view.getPreferredSpan(View.X_AXIS) + "x" + (int) view.getPreferredSpan(View.Y_AXIS);
  }
}
