/*
 * Renders a document element as a fixed-size button image made of an optional icon followed by
 * blue text, and runs an editor action when it is pressed. The constructor copies the element's
 * attributes into a string table. When a command handler is present, the table is resolved and
 * registered with its action handler, and the text, icon and enabled flag are read from the
 * result. `measure` computes the size, and `renderImage` caches a bitmap that `paint` scales into
 * the allocation. Document updates call `onTextChanged`, which clears the cache when the text
 * changes.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.views;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.ExtendedMouseListener;
import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XmlButtonView extends View implements ExtendedMouseListener
{
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.views.XMLButtonView");

  private EditorCommandHandler commandHandler;

  /**
   * A value of -1 means the view has not been measured yet; `getPreferredSpan` measures on demand.
   */
  private int width = -1;
  private int height = -1;
  private boolean hidden = false;
  private Image image;
  private Icon icon = null;
  private String text = "";
  private ActionHandler action;
  private FontMetrics fontMetrics;
  private Font font;

  private String actionCommand = null;
  private boolean enabled = true;

  public XmlButtonView(Element el)
  {
    this(el, null);
  }

  public XmlButtonView(Element el, EditorCommandHandler commandHandler)
  {
    super(el);

    this.commandHandler = commandHandler;
    // Keys and values are converted with `toString`, so later lookups such as "imageURL", "text"
    // and "enabled" use plain string keys.
    Hashtable attributes = new Hashtable();
    AttributeSet set = el.getAttributes();
    Enumeration e = set.getAttributeNames();
    while (e.hasMoreElements())
    {
      Object key = e.nextElement();
      attributes.put(key.toString(), set.getAttribute(key).toString());
    }

    if (this.commandHandler != null)
    {
      action = this.commandHandler.getEditorStateView();
      // The resolved table may be null, in which case no icon or text is set and the button stays
      // enabled.
      attributes = action.resolveAction(attributes);
    }

    if (attributes != null)
    {
      if (action != null)
      {
        actionCommand = action.registerAction(attributes);
      }

      String imageURL = (String) attributes.get("imageURL");
      if (imageURL == null)
      {
        // Without an "imageURL" attribute, a default image resource next to this class is used
        // when it exists.
        URL url = getClass().getResource("insButton16.gif");
        if (url != null)
        {
          imageURL = url.toString();
        }
      }
      text = (String) attributes.get("text");

      if (imageURL != null)
      {
        try
        {
          icon = new ImageIcon(new URL(imageURL));
        }

        catch (Exception e1)
        {
          // A load failure is only logged, leaving the button with text alone.
          LOG.debug("Failed to load image: " + imageURL, e1);
        }
      }
    }

    // Only the string "false" in any letter case disables the button; a missing value becomes
    // "null" through `valueOf` and keeps it enabled.
    if (attributes != null && "false".equalsIgnoreCase(String.valueOf(attributes.get("enabled"))))
    {
      enabled = false;
    }

    else
    {
      enabled = true;
    }

  }

  private void measure()
  {
    if (hidden)
    {
      width = 0;
      height = 0;
    }

    else
    {
      font = getContainer().getFont();
      Component c = getContainer();
      // Font metrics are fetched again only when the container font differs from the cached one.
      if (fontMetrics == null || !font.equals(fontMetrics.getFont()))
      {
        Toolkit tk;
        if (c != null)
        {
          tk = c.getToolkit();
        }

        else
        {
          tk = Toolkit.getDefaultToolkit();
        }

        fontMetrics = tk.getFontMetrics(font);
      }

      // Size is text width plus icon width, and the larger of the font height and the icon height;
      // for example, 40-pixel text, a 16x16 icon and a 13-pixel font give 56 by 16.
      if (text != null)
      {
        width = javax.swing.SwingUtilities.computeStringWidth(fontMetrics, text);
      }

      else
      {
        width = 0;
      }

      height = fontMetrics.getHeight();

      if (icon != null)
      {
        width += icon.getIconWidth();
        height = Math.max(icon.getIconHeight(), height);

      }
    }
  }

  protected void renderImage()
  {
    // The bitmap is built once and reused until `onTextChanged` clears it.
    if (image == null && !hidden)
    {
      measure();
      // Both sizes are clamped to at least 1 so an empty measurement still yields an image.
      image = getContainer().getGraphicsConfiguration().createCompatibleImage(Math.max(width, 1), Math.max(height, 1), Transparency.BITMASK);
      Graphics2D g = (Graphics2D) image.getGraphics();
      // The background is filled fully transparent so only the icon and text show through.
      g.setColor(new Color(0f, 0f, 0f, 0f));
      g.fillRect(0, 0, width, height);

      g.setColor(Color.black);
      int x = 1;
      Component c = getContainer();
      if (icon != null)
      {
        icon.paintIcon(c, g, x, 1);
      }
      if (text != null)
      {
        // Text starts one pixel in, or just after the icon when there is one, with its baseline at
        // one pixel plus the font's maximum ascent.
        int offset = 1;
        if (icon != null)
        {
          offset += icon.getIconWidth();
        }
        g.setFont(font);
        g.setColor(Color.blue);
        g.drawString(text, offset, 1 + g.getFontMetrics().getMaxAscent());
      }
      g.dispose();

      if (!enabled)
      {

        // A disabled button is drawn from a greyed copy of the bitmap.
        image = GrayFilter.createDisabledImage(image);
      }
    }
  }

  /**
   * Minimum and maximum equal the preferred span, so layout can never stretch or shrink the
   * button.
   */
  public float getMinimumSpan(int axis)
  {
    return getPreferredSpan(axis);
  }

  public float getMaximumSpan(int axis)
  {
    return getPreferredSpan(axis);
  }

  public float getPreferredSpan(int axis)
  {
    if (width == -1 || height == -1)
    {
      measure();
    }

    switch (axis)
    {
      case X_AXIS:
        return width;
      case Y_AXIS:
        return height;
      default:
        throw new IllegalArgumentException("Invalid axis.");
    }
  }

  public float getAlignment(int axis)
  {
    if (axis == X_AXIS)
    {
      return super.getAlignment(axis);
    }

    else if (axis == Y_AXIS)
    {
      // Most of the button's height sits above the line's alignment point.
      return (0.8f);
    }

    else
    {
      throw new IllegalArgumentException("Invalid axis.");
    }
  }

  public void paint(Graphics g, Shape allocation)
  {
    if (!hidden)
    {
      renderImage();
      Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle) allocation : allocation.getBounds();

      // The cached bitmap is scaled to whatever allocation the layout gives.
      g.drawImage(image, alloc.x, alloc.y, alloc.width, alloc.height, getContainer());
    }
  }

  public Shape modelToView(int pos, Shape alloc, Position.Bias b) throws BadLocationException
  {
    int start = getStartOffset();
    int end = getEndOffset();
    if ((pos >= start) && (pos <= end))
    {
      // Any offset inside the element maps to the whole button area.
      return alloc;
    }
    return null;
  }

  public int viewToModel(float x, float y, Shape alloc, Position.Bias[] bias)
  {
    Rectangle r = (Rectangle) alloc;
    // Points left of the button's right edge map to the start offset, and points beyond it map to
    // the end offset.
    if (x < r.x + r.width)
    {
      bias[0] = Position.Bias.Forward;
      return getStartOffset();
    }

    bias[0] = Position.Bias.Backward;
    return getEndOffset();
  }

  public void mousePressed(MouseEvent e)
  {
    // Popup-trigger presses and disabled buttons do nothing. Otherwise the handler is notified
    // with the element's id, and the caret is moved to the button before its action runs.
    if (enabled && !e.isPopupTrigger())
    {
      if (commandHandler != null)
      {
        String id = (String) getElement().getAttributes().getAttribute("ephoxid");

        // Notify the command handler of the button press before dispatching the action.
        commandHandler.dispatchEvent(new EditorEvent(this, 207, id, -1));
        ((javax.swing.text.JTextComponent) getContainer()).setCaretPosition(getStartOffset());
        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand));
      }
    }
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {

  }

  public void mouseReleased(MouseEvent e)
  {
  }

  private void onTextChanged()
  {
    AttributeSet as = getElement().getAttributes();

    String newText = (String) as.getAttribute(HTML.Attribute.TEXT);
    // Elements without a text attribute leave the current text and image unchanged.
    if (newText == null) return;

    if (!newText.equals(text))
    {
      // An empty text is stored as null.
      text = newText;
      if (text.equals("")) text = null;

      // Clearing the image and size forces a fresh measure and render, and the parent is told so
      // it lays the line out again.
      image = null;
      width = -1;
      height = -1;
      getParent().preferenceChanged(this, true, true);      
    }
  }

  public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f)
  {
    super.changedUpdate(e, a, f);
    onTextChanged();
  }

  public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f)
  {
    super.insertUpdate(e, a, f);
    onTextChanged();
  }

  public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f)
  {
    super.removeUpdate(e, a, f);
    onTextChanged();
  }
}
