package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;

import java.awt.Event;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A combobox whose items are rebuilt from its source each time it is
 * about to be used.
 */
public class LookupComboBox extends JComboBox
  implements PopupMenuListener, MouseListener, KeyListener {

  protected ActionHandler source;
  protected String lookupKey;

  /**
   * Default constructor for LookupComboBox
   *
   * @param  source the handler that supplies the items of this
   * LookupComboBox
   * @param  lookupKey a String to distinguish this combobox from other
   * LookupComboBoxes
   */
  public LookupComboBox(ActionHandler source, String lookupKey) {
    this.source = source;
    this.lookupKey = lookupKey;
    // 1.4 and newer use the popup listener, while 1.3 falls back to mouse and key listeners.
    if (EditorCommandHandler.javaMinorVersion >= 4 ||
      EditorCommandHandler.javaMajorVersion > 1) {
      this.addPopupMenuListener(this);
    }
    else {
      this.addMouseListener(this);
      this.addKeyListener(this);
      // Mouse events go to the deepest component, so each child present now also gets the
      // listeners to trigger a refresh.
      for (int i = 0; i < this.getComponentCount(); i++) {
        this.getComponent(i).addMouseListener(this);
        this.getComponent(i).addKeyListener(this);
      }
    }
  }

  /**
   * Set the item that is selected in the combobox.
   *
   * @param selectedItem The new selectedItem value
   */
  public void setSelectedItem(Object selectedItem) {
    // A null selection always rebuilds. An equal item skips it. The rebuild comes before the
    // selection so the item is chosen from the fresh list.
    if (selectedItem == null || !selectedItem.equals(this.getSelectedItem())) {
      this.refreshItems();
      super.setSelectedItem(selectedItem);
    }
  }

  /**
   * Set the item that is selected in the combobox.
   *
   * @param index The new selectedIndex value
   */
  public void setSelectedIndex(int index) {
    // Selecting the current index again does no rebuild.
    if (index != this.getSelectedIndex()) {
      this.refreshItems();
      super.setSelectedIndex(index);
    }
  }

  // PopupMenuListener
  /**
   * PopupMenuListener method.  No-op
   */
  public void popupMenuCanceled(PopupMenuEvent e) {}

  /**
   * PopupMenuListener method.  No-op
   */
  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

  /**
   * PopupMenuListener method.  Will call refreshItems().
   */
  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    this.refreshItems();
  }

  /**
   * Rebuilds the items from the source for this lookupKey while keeping the current selection.
   */
  private void refreshItems() {
    //save selected item
    Object temp = this.getSelectedItem();

    //Detach the action listeners while the items are rebuilt
    EventListener[] aListener = this.getListeners( (actionListenerClass == null) ? (actionListenerClass =
      classForName("java.awt.event.ActionListener")) : actionListenerClass);
    // Detached listeners get no action events from removeAllItems, addItem or setSelectedItem
    // during the rebuild.
    for (int i = 0; i < aListener.length; i++) {
      this.removeActionListener( (ActionListener) aListener[i]);
    }

    // Remove old items
    this.removeAllItems();

    //Add items to the Combo
    List items = source.getToolbarItems(lookupKey);

    for (Iterator iter = items.iterator(); iter.hasNext(); ) {
      // Each source item is a Hashtable whose "text" value is the entry shown.
      Hashtable item = (Hashtable) iter.next();
      this.addItem(item.get("text"));
    }

    //Reselect old item
    if (temp != null) {
      boolean found = false;
      for (int i = 0; i < this.getItemCount(); i++) {
        if (this.getItemAt(i).equals(temp)) {
          found = true;
        }
      }
      // A selection the source no longer lists is appended, so it is kept rather than lost.
      if (!found) {
        this.addItem(temp);
      }
      super.setSelectedItem(temp);
    }

    //Add back any removed listeners
    for (int i = 0; i < aListener.length; i++) {
      this.addActionListener( (ActionListener) aListener[i]);
    }
  }

  // MouseListener
  /**
   * MouseListener method.  No-op
   */
  public void mouseClicked(MouseEvent e) {}

  /**
   * MouseListener method.  No-op
   */
  public void mouseEntered(MouseEvent e) {}

  /**
   * MouseListener method.  No-op
   */
  public void mouseExited(MouseEvent e) {}

  /**
   * MouseListener method.  Will call refreshItems().
   */
  public void mousePressed(MouseEvent e) {
    this.refreshItems();
  }

  /**
   * MouseListener method.  No-op
   */
  public void mouseReleased(MouseEvent e) {}

  // KeyListener
  /**
   * KeyListener method.  Will call refreshItems().
   */
  public void keyPressed(KeyEvent e) {
    this.refreshItems();
  }

  /**
   * KeyListener method.  No-op
   */
  public void keyReleased(KeyEvent e) {}

  /**
   * KeyListener method.  No-op
   */
  public void keyTyped(KeyEvent e) {}

  // JDK 1.1 Event Handling
  /**
   * JDK 1.1 Event handling method.  Will call refreshItems(), when necessary.
   *
   * @param  e the event
   * @return   calls super handleEvent, and returns the value therefrom
   */
  public boolean handleEvent(Event e) {
    // This is the older event path. Each listed id falls through to one rebuild, and super always
    // handles the event afterwards.
    switch (e.id) {
      // These events should rebuild the list.
      case Event.MOUSE_DOWN: //Mouse Down
      case Event.KEY_ACTION: // key action
      case Event.KEY_PRESS: // key press
      case Event.ACTION_EVENT: // action
      case Event.GOT_FOCUS: // got focus
        this.refreshItems();
        break;
    }
    return super.handleEvent(e);
  }

  /**
   * Looked up once, on the first refresh, and cached for later calls.
   */
  static Class actionListenerClass;
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException cnfe) {
      // The checked exception becomes an Error, so callers need no try block.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
