/*
 * Builds and caches two marker bitmaps for a text view, each an optional icon followed by optional
 * text, and paints them at caller-given positions. The constructor unpacks a six-item argument
 * array. loadImages must run before the paint methods or size getters yield anything other than
 * nothing and zero. With checkAdjacent set, it skips an image whose neighbouring character carries
 * the same tag value as the view's element. The class also relays mouse events to a handler and
 * requests or stores element attributes through a command handler, staying registered there until
 * a reply event arrives.
 */
package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.common.Marker;
import com.lorvoria.editlive.common.MouseActionHandler;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * Renders a string, possibly preceded by an icon, as a marker image for a view.
 */
public class IconTextView implements Marker, EventHandler {

  // The gap in pixels between an icon and the following text
  private static final int ICON_GAP = 4;

  /**
   * Size of altImage, kept in step with it by loadImages; zero until it is rendered or when
   * rendering yields no image.
   */
  private int altHeight = 0;

  private int altWidth = 0;

  /**
   * Rendered from altIcon and altText; once non-null it is reused and never re-rendered.
   */
  private BufferedImage altImage = null;

  /**
   * Size of image, set alongside it by loadImages and zero when there is no image.
   */
  private int height = 0;

  private int width = 0;

  private BufferedImage image = null;

  private Font font = null;

  private FontMetrics fontMetrics = null;

  private Icon icon = null;

  private String text = null;

  private Icon altIcon = null;

  private String altText = null;

  private MouseActionHandler mouseListener;

  private HTML.Tag tagKey;

  private EditorCommandHandler commandHandler;

  private View view;

  /**
   * Filled only by handleEvent from a type 193 reply and returned by fetchAttributes.
   */
  private Map attributes;

  /**
   * Whether loadImages compares the tag value with the neighbouring characters
   */
  private boolean checkAdjacent = false;

  /**
   * args must be an Object[] of at least six entries in the order icon, text, alt icon, alt text,
   * mouse handler, tag key; any other shape throws a ClassCastException or
   * ArrayIndexOutOfBoundsException.
   */
  public IconTextView(View view, Object args) {
    this.view = view;
    Object[] argsArray = (Object[]) args;
    icon = (Icon) argsArray[0];
    text = (String) argsArray[1];
    altIcon = (Icon) argsArray[2];
    altText = (String) argsArray[3];
    mouseListener = (MouseActionHandler) argsArray[4];
    tagKey = (HTML.Tag) argsArray[5];
  }

  /**
   * Sets the value of checkAdjacent
   * @param checkAdjacent value to assign to checkAdjacent.
   */
  public void setCheckAdjacent(boolean checkAdjacent) {
    this.checkAdjacent = checkAdjacent;
  }

  public MouseActionHandler getMouseListener() {
    return mouseListener;
  }

  /**
   * Font and metrics are cached from the first component seen, so later calls with another
   * component keep the first font.
   */
  private void initFontMetrics(Component component) {
    if (font == null) {
      font = component.getFont();
    }
    if (fontMetrics == null) {
      fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
    }
  }

  /**
   * Width is icon plus text, with ICON_GAP between them only when both are wider than zero, and
   * height is the taller of the two. For example, a 16x16 icon and text 40 wide and 15 high give a
   * 60x16 image. The result is null when either dimension is zero, e.g. no icon and empty text.
   */
  private BufferedImage renderIconText(Component component,
          GraphicsConfiguration config, Icon i_icon, String i_text) {
    BufferedImage bi = null;
    // Find the icon properties
    int iconWidth = 0;
    int iconHeight = 0;
    if (i_icon != null) {
      iconWidth = i_icon.getIconWidth();
      iconHeight = i_icon.getIconHeight();
    }

    // Find the text properties
    int stringWidth = 0;
    int stringHeight = 0;
    if (i_text != null) {
      initFontMetrics(component);
      stringWidth = SwingUtilities.computeStringWidth(fontMetrics, i_text);
      stringHeight = fontMetrics.getHeight();
    }

    int w = 0;
    int h = 0;
    int maxHeight = Math.max(iconHeight, stringHeight);

    if (iconWidth > 0 && stringWidth > 0) {
      w = iconWidth + ICON_GAP + stringWidth;
    } else {
      w = iconWidth + stringWidth;
    }

    if (w > 0 && maxHeight > 0) {
      bi = config.createCompatibleImage(w, maxHeight,
              java.awt.Transparency.BITMASK);
      Graphics2D g2d = (Graphics2D) bi.getGraphics();
      // Fully transparent colour, so the area around the icon and glyphs stays see-through in the
      // BITMASK image.
      g2d.setColor(new Color(0.0f,0.0f,0.0f,0.0f));
      g2d.setFont(component.getFont());
      g2d.fillRect(0, 0, w, maxHeight);
      
      int currentWidth = 0;
      // Paint the icon if it is available
      if (i_icon != null) {
        i_icon.paintIcon(component, g2d, 0, 0);
        // Any text starts after the icon width plus the gap.
        currentWidth += iconWidth + ICON_GAP;
      }

      // Paint the text if it is available
      if (i_text != null) {
        g2d.setColor(Color.black);
        // The baseline sits one pixel below the top plus the font's maximum ascent, so the tallest
        // glyphs fit inside the image.
        g2d.drawString(i_text, currentWidth, 1 + fontMetrics.getMaxAscent());
      }
      g2d.dispose();
      return bi;
    }

    return null;
  }

  public void loadImages(Component component) {
    GraphicsConfiguration config = null;

    boolean missingCheckImage = true;
    boolean missingImage = true;
    if (checkAdjacent) {
      DefaultStyledDocument doc = (DefaultStyledDocument)view.getDocument();
      // These are the characters just before the view's start and at its end offset, the first
      // position after the view.
      AttributeSet checkEnd = doc.getCharacterElement(view.getStartOffset() - 1).getAttributes();
      AttributeSet checkStart = doc.getCharacterElement(view.getEndOffset()).getAttributes();
      Object key = view.getElement().getAttributes().getAttribute(tagKey);

      // An image is only needed on a side whose neighbour does not carry
      // the same tag value
      Object checkKey = checkStart.getAttribute(tagKey);
      // The altImage is skipped when the following character carries the same tag value.
      if (checkKey != null && checkKey.equals(key)) {
          missingCheckImage = false;
      }

      checkKey = checkEnd.getAttribute(tagKey);
      // The image is skipped when the preceding character carries the same tag value.
      if (checkKey != null && checkKey.equals(key)) {
          missingImage = false;
      }
    }

    // A graphics configuration is looked up only when at least one image will be rendered, falling
    // back to the default screen when the component is null or gives none.
    if((missingCheckImage && altImage == null) || (missingImage && image == null)) {
        if (component != null) {
          config = component.getGraphicsConfiguration();
        }
        if (config == null) {
          GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
          GraphicsDevice device = environment.getDefaultScreenDevice();
          config = device.getDefaultConfiguration();
        }
    }

    // A null result leaves altImage null, so the next call tries again.
    if (missingCheckImage && altImage == null) {
      altImage = renderIconText(component, config, altIcon, altText);
      if (altImage != null) {
        altWidth = altImage.getWidth();
        altHeight = altImage.getHeight();
      } else {
        altWidth = 0;
        altHeight = 0;
      }
    }

    if (missingImage && image == null) {
      image = renderIconText(component, config, icon, text);
      if (image != null) {
        width = image.getWidth();
        height = image.getHeight();
      } else {
        width = 0;
        height = 0;
      }
    }
  }

  /**
   * Draws nothing until loadImages has produced an image.
   */
  public void paintImage(Component component, Graphics g, int x, int y) {
    if (image != null) {
      g.drawImage(image, x, y, component);
    }
  }

  public void paintAltImage(Component component, Graphics g, int x, int y) {
    if (altImage != null) {
      g.drawImage(altImage, x, y, component);
    }
 }

  /**
   * Events are dropped when no handler was supplied.
   */
  public void forwardMouseEvent(MouseEvent mouseEvent) {
    if(mouseListener != null){
      mouseListener.handle(this, mouseEvent);
    }
  }

  public int getAltHeight() {
    return altHeight;
  }

  public int getAltWidth() {
    return altWidth;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public Image getImage() {
    return image;
  }

  /**
   * Registers with the command handler, then dispatches a request naming the element as ":" plus
   * its name. For inline HTML tags, "@@" and each non-block CustomTag attribute name are appended.
   * When the name attribute is not an HTML.Tag, the element counts as a block and nothing is
   * appended. The return value is the attributes field as it stands when dispatch returns, so it
   * holds a new map only if a 193 reply arrived by then.
   */
  public Map fetchAttributes() {
    commandHandler.addView(this);
    boolean isBlock = true;
    Object tag = getElement().getAttributes().getAttribute(AttributeSet.NameAttribute);
    if(tag instanceof HTML.Tag){
      HTML.Tag htmlTag = (HTML.Tag) tag;
      isBlock = htmlTag.isBlock();
    }
    String element = ":"+ getElement().getName();
   if(!isBlock) {
      Enumeration attEnum = getElement().getAttributes().getAttributeNames();
      while(attEnum.hasMoreElements()) {
        Object attributeName = attEnum.nextElement();
        if(attributeName instanceof CustomTag) {
          CustomTag customTag = (CustomTag) attributeName;
          if(!customTag.isBlock()) {
            element+= "@@" + customTag;
          }
        }
      }
    }
    commandHandler.dispatchEvent(new EditorEvent(this, 82, element, 11));
    return attributes;
  }

  public void storeAttributes(java.util.Map map){
     // Unlike fetchAttributes, this does not register the view, since no reply is awaited here.
     commandHandler.dispatchEvent(new EditorEvent(this, 82, map, 10));
  }

  /**
   * Only type 193 is handled; it stores the reply data and ends the registration made in
   * fetchAttributes.
   */
  public void handleEvent(EditorEvent ee) {
    if(ee.getType() == 193){
      attributes = (Map) ee.getData();
      commandHandler.removeView(this);
    }
  }

  public Element getElement() {
    return view.getElement();
  }

  public void setCommandHandler(EditorCommandHandler commandHandler) {
    this.commandHandler = commandHandler;
  }

  /**
   * Icons and strings are compared by reference, so equal but distinct text objects make two views
   * unequal.
   */
  public boolean equals(Object obj) {
    if(obj instanceof IconTextView) {
      IconTextView iconTextView = (IconTextView) obj;
      return iconTextView.icon == icon
              && iconTextView.altIcon == altIcon
              && iconTextView.text == text
              && iconTextView.altText == altText;
    }
    return false;
  }
}
