package com.lorvoria.editlive.java2.editor.image;

import com.lorvoria.editlive.common.pool.ThreadPool;
import com.lorvoria.editlive.java2.editor.views.Stretchable;
import com.lorvoria.editlive.java2.http.ImageLoader;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The view of an IMG element. The picture named by the src attribute is loaded through an
 * ImageLoader, in the background on the given pool, or on the calling thread when the pool is
 * null. The view takes the size of the picture; the width and height attributes win over it. When
 * the picture has loaded, the view is laid out again and repainted. A picture that cannot be
 * loaded is shown as the broken-image icon.
 * <p>
 * Subclasses that make their picture another way override loadImage, setting currentImage,
 * loadComplete and loadFailed, and call imageLoaded if the picture arrives later.
 */
public class EmbeddedViewBase extends View implements Stretchable {

  private static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.image.EmbeddedViewBase");

  private static final String BROKEN_IMAGE = "/com/lorvoria/editlive/java2/editor/images/BrokenImage16.gif";

  private static Icon brokenImageIcon;

  /**
   * The picture shown, or null while there is none.
   */
  protected Image currentImage;

  /**
   * True once loading has ended, whether or not a picture was loaded.
   */
  protected boolean loadComplete;

  /**
   * True if the picture could not be loaded.
   */
  protected boolean loadFailed;

  /**
   * The width and height the view takes.
   */
  protected int imageWidth;

  protected int imageHeight;

  private ThreadPool pool;

  /**
   * True once loadImage has been called for the present attributes.
   */
  private boolean loadStarted;

  /**
   * The loader of the present attributes' picture, or null while none is running.
   */
  private ImageLoader activeLoader;

  public EmbeddedViewBase(ThreadPool pool, Element elem) {
    super(elem);
    this.pool = pool;
  }

  /**
   * Gives the icon shown in place of a picture that cannot be loaded.
   * @exception IOException The icon cannot be read.
   */
  public static Icon getBrokenImageIcon() throws IOException {
    if (brokenImageIcon == null) {
      URL url = EmbeddedViewBase.class.getResource(BROKEN_IMAGE);
      if (url == null) {
        throw new FileNotFoundException(BROKEN_IMAGE);
      }
      brokenImageIcon = new ImageIcon(ImageIO.read(url));
    }
    return brokenImageIcon;
  }

  /**
   * Loads the picture named by the src attribute, relative to the document's base.
   */
  public void loadImage() {
    currentImage = null;
    activeLoader = null;
    loadComplete = false;
    loadFailed = false;

    String src = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
    URL url = null;
    try {
      if (src != null) {
        url = new URL(((HTMLDocument) getDocument()).getBase(), src);
      }
    }
    catch (MalformedURLException e) {
      log.debug("Failed to resolve image source: " + src, e);
    }
    if (url == null) {
      setImage(null);
      return;
    }

    final ImageLoader loader = new ImageLoader(pool, url, null);
    activeLoader = loader;
    if (pool == null) {
      loader.start();
      setImage(loader.getImage());
    }
    else {
      // The finished runner is run on the event thread.
      loader.setFinishedRunner(new Runnable() {
        public void run() {
          if (loader != activeLoader) {
            return;
          }
          setImage(loader.getImage());
          imageLoaded();
        }
      });
      loader.start();
    }
  }

  /**
   * Takes the loaded picture, waiting until it is decoded; null or a picture that cannot be
   * decoded marks the load as failed.
   */
  private void setImage(Image image) {
    if (image != null && new ImageIcon(image).getImageLoadStatus() != MediaTracker.COMPLETE) {
      image = null;
    }
    currentImage = image;
    loadComplete = true;
    loadFailed = (image == null);
  }

  /**
   * Called when the picture has arrived: the view takes its size, is laid out again and is
   * repainted.
   */
  protected void imageLoaded() {
    updateSize();
    preferenceChanged(null, true, true);
    Container container = getContainer();
    if (container != null) {
      container.repaint();
    }
  }

  /**
   * Starts loading the first time the view is measured or painted in a component.
   */
  private void sync() {
    if (!loadStarted && getContainer() != null) {
      loadStarted = true;
      loadImage();
      updateSize();
    }
  }

  /**
   * Sets imageWidth and imageHeight: the picture's size, or the broken-image icon's while there
   * is no picture, unless the width and height attributes give them.
   */
  private void updateSize() {
    int width = -1;
    int height = -1;
    if (currentImage != null) {
      width = currentImage.getWidth(null);
      height = currentImage.getHeight(null);
    }
    if (width < 0 || height < 0) {
      Icon icon = brokenIcon();
      width = (icon != null) ? icon.getIconWidth() : 0;
      height = (icon != null) ? icon.getIconHeight() : 0;
    }
    imageWidth = getIntAttribute(HTML.Attribute.WIDTH, width);
    imageHeight = getIntAttribute(HTML.Attribute.HEIGHT, height);
  }

  /**
   * Gives the attribute as a number of pixels, or the given default if it is absent or not a
   * plain number (for example a percentage).
   */
  private int getIntAttribute(HTML.Attribute name, int defaultValue) {
    Object value = getElement().getAttributes().getAttribute(name);
    if (value != null) {
      try {
        return Integer.parseInt(value.toString().trim());
      }
      catch (NumberFormatException e) {
        log.debug("Ignoring image " + name + ": " + value);
      }
    }
    return defaultValue;
  }

  private static Icon brokenIcon() {
    try {
      return getBrokenImageIcon();
    }
    catch (IOException e) {
      log.debug("Failed to load broken image icon.", e);
      return null;
    }
  }

  public float getPreferredSpan(int axis) {
    sync();
    return (axis == View.X_AXIS) ? imageWidth : imageHeight;
  }

  /**
   * The bottom of the picture sits on the baseline of the line.
   */
  public float getAlignment(int axis) {
    if (axis == View.Y_AXIS) {
      return 1.0f;
    }
    return super.getAlignment(axis);
  }

  /**
   * An image aligned left or right floats: the rows of its paragraph flow beside it.
   */
  public boolean canStretch() {
    return canShrink() || "right".equalsIgnoreCase((String) getElement().getAttributes().getAttribute(HTML.Attribute.ALIGN));
  }

  /**
   * A left float takes the start of its row, a right one the end.
   */
  public boolean canShrink() {
    return "left".equalsIgnoreCase((String) getElement().getAttributes().getAttribute(HTML.Attribute.ALIGN));
  }

  public void paint(Graphics g, Shape a) {
    sync();
    Rectangle alloc = a.getBounds();
    if (currentImage != null && !loadFailed) {
      g.drawImage(currentImage, alloc.x, alloc.y, imageWidth, imageHeight, getContainer());
    }
    else if (loadFailed) {
      Icon icon = brokenIcon();
      if (icon != null) {
        icon.paintIcon(getContainer(), g, alloc.x, alloc.y);
      }
    }
  }

  /**
   * Changed attributes may name another picture or size, so the picture is loaded again.
   */
  public void changedUpdate(DocumentEvent changes, Shape a, ViewFactory f) {
    super.changedUpdate(changes, a, f);
    loadStarted = false;
    preferenceChanged(null, true, true);
  }

  public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
    int p0 = getStartOffset();
    int p1 = getEndOffset();
    if (pos >= p0 && pos <= p1) {
      Rectangle r = a.getBounds();
      if (pos == p1) {
        r.x += r.width;
      }
      r.width = 0;
      return r;
    }
    throw new BadLocationException(null, pos);
  }

  public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
    Rectangle alloc = a.getBounds();
    if (x < alloc.x + alloc.width / 2) {
      bias[0] = Position.Bias.Forward;
      return getStartOffset();
    }
    bias[0] = Position.Bias.Backward;
    return getEndOffset();
  }

}
