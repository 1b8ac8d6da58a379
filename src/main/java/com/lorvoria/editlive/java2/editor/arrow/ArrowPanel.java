/*
 * Builds a small up/down control: two buttons stacked in a two-row grid, each with an icon loaded
 * from a .gif resource next to this class. Each button's action command is its image name.
 * actionPerformed maps "up" to event id 0 and "down" to id 1, then passes one shared ArrowEvent to
 * every registered ArrowListener in the order they were added. Focus and mouse listeners go on the
 * two buttons instead of the panel itself.
 */
package com.lorvoria.editlive.java2.editor.arrow;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ArrowPanel extends JPanel implements SwingConstants, ActionListener {

  private List listeners = new ArrayList();
  private JButton upButton;
  private JButton downButton;

  public ArrowPanel() {

    super();

    setLayout(new GridLayout(2, 1));

    upButton = createButton("up");
    downButton = createButton("down");
    add(upButton);
    add(downButton);
    // Capping the maximum at the preferred size stops layouts that honour maximum size from
    // stretching the buttons.
    setMaximumSize(getPreferredSize());
  }

  protected JButton createButton(String imageName) {

    // The lookup is relative to this class's package, so "up" loads up.gif; a missing file gives a
    // null URL.
    Icon icon = new ImageIcon(this.getClass().getResource(imageName + ".gif"));
    JButton button = new JButton(icon);

    // Custom sizing and border, skipped when running on Apple's MRJ
    if (System.getProperty("mrj.version") == null) {
      // Set up button bounds
      button.setPreferredSize(
        new Dimension(
          icon.getIconWidth() + 8,
          button.getPreferredSize().height));

      // Set up button layout
      button.setMargin(new Insets(0, 0, 0, 0));

      button.setBorder(BorderFactory.createRaisedBevelBorder());
      button.setFocusPainted(false);
    }

    // actionPerformed tells the two buttons apart only by this command string.
    button.setActionCommand(imageName);
    button.putClientProperty("JButton.type", "toolbar");
    button.addActionListener(this);

    return button;
  }

  public void addListener(ArrowListener listener) {

    listeners.add(listener);
  }

  public void actionPerformed(ActionEvent evt) {

    int id = -1;
    if (evt.getActionCommand() != null &&
      evt.getActionCommand().equalsIgnoreCase("up"))
    {
      id = 0;
    }
    else if (evt.getActionCommand() != null &&
      evt.getActionCommand().equalsIgnoreCase("down"))
    {
      id = 1;
    }
    else
    {
      // Any other command sends no event to listeners.
      return; // unknown action command
    }

    ArrowEvent newEvt = new ArrowEvent(this, id);

    for (Iterator i = listeners.iterator(); i.hasNext(); ) {

      ArrowListener listener = (ArrowListener) i.next();
      listener.onArrow(newEvt);
    }
  }

  /**
   * Both overrides check for null because a call made before the constructor creates the buttons
   * would find these fields unset.
   */
  public void addFocusListener(FocusListener listener) {

    if (upButton != null) {

      upButton.addFocusListener(listener);
    }

    if (downButton != null) {

      downButton.addFocusListener(listener);
    }
  }

  public void addMouseListener(MouseListener listener) {

    if (upButton != null) {
      upButton.addMouseListener(listener);
    }

    if (downButton != null) {
      downButton.addMouseListener(listener);
    }
  }
}
