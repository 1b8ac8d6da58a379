/*
 * Modal dialog that edits the bullet or numbering style of an HTML list and the value of the item
 * under the caret. The constructor builds both tabs and fills them from the passed attribute sets,
 * and only then starts listening for tab changes. After the dialog closes, the caller checks
 * isConfirmed and reads getListAttributes and getItemAttributes, which write the chosen tab's
 * settings back into those same SimpleAttributeSet objects. Each tab has a ButtonGroup of toggle
 * buttons whose action commands are the list TYPE values, where "default" means no TYPE at all,
 * and itemStateChanged keeps the highlight on whichever button the group has selected.
 */
package com.lorvoria.editlive.java2.editor.listdialog;

import com.lorvoria.editlive.common.DigitsOnlyDocument;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

public class ListPropertiesDialog
    extends JDialog implements ItemListener, ChangeListener {
  /**
   * Tab 0 holds the unordered panel and tab 1 the ordered panel; populateFromAttributes, the get
   * methods and stateChanged all test these indices.
   */
  JTabbedPane tabs;
  JButton okButton;
  JButton cancelButton;
  JPanel unorderedPanel, startPanel, orderedPanel;
  JToggleButton unorderedDefault, discButton, circleButton, squareButton,
      orderedDefault, decimalButton, upperAlphaButton, lowerAlphaButton,
      upperRomanButton, lowerRomanButton;
  JLabel sectionLabel, startLabel, valueLabel;
  JSeparator separator;
  JTextField startField, valueField;
  /**
   * One group per tab keeps at most one style button selected, and the selected button's action
   * command becomes the TYPE attribute.
   */
  ButtonGroup orderedGroup = new ButtonGroup();
  ButtonGroup unorderedGroup = new ButtonGroup();
  /**
   * Preferred size shared by every style button so the image tiles line up in the grid.
   */
  Dimension buttonSize = new Dimension(141, 141);
  /**
   * Stays false unless the OK button was pressed; cancelling sets it back to false.
   */
  boolean confirmed = false;
  /**
   * These are the same objects the constructor received; the get methods change them in place and
   * return them.
   */
  SimpleAttributeSet listAttributes;
  SimpleAttributeSet itemAttributes;

  /**
   * Shared by the cancel button and UIUtils.registerEscape, so both close the dialog without
   * confirming.
   */
  private ActionListener cancelListener =
                         new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      confirmed = false;
      dispose();
    }
  };

  public ListPropertiesDialog(Component dialogParent,
                              SimpleAttributeSet listSet,
                              SimpleAttributeSet itemSet) {
    // The dialog is modal, so a caller that shows it waits until OK or cancel disposes it.
    super(JOptionPane.getFrameForComponent(dialogParent), true);

    listAttributes = listSet;
    itemAttributes = itemSet;
    buildLayout();
    // The fields are filled before the change listener is added, so the tab switch made here does
    // not run stateChanged and push the tab's default button before the stored type is applied.
    populateFromAttributes(listSet, itemSet);
    tabs.addChangeListener(this);
  }

  /**
   * <p>Initializes the "Unordered" panel.</p>
   */

  private void initUnorderedPanel() {
    setTitle(Languages.getString(338));

    unorderedPanel = new JPanel();

    // Each button registers this dialog as its item listener, so selection and deselection by the
    // group update its colors.
    unorderedDefault = new JToggleButton(new ImageIcon(this.getClass().
        getResource("images/default.gif")));
    unorderedDefault.setBorder(BorderFactory.createLineBorder(Color.black));
    unorderedDefault.setBackground(Color.white);
    unorderedDefault.setBorderPainted(true);
    unorderedDefault.setPreferredSize(buttonSize);
    unorderedDefault.addItemListener(this);
    // getListAttributes reads this action command back; "default" makes it drop the TYPE
    // attribute.
    unorderedDefault.getModel().setActionCommand("default");
    unorderedGroup.add(unorderedDefault);

    discButton = new JToggleButton(new ImageIcon(this.getClass().
        getResource("images/uldisc.gif")));
    discButton.setBorder(BorderFactory.createLineBorder(Color.black));
    discButton.setBackground(Color.white);
    discButton.setBorderPainted(true);
    discButton.setPreferredSize(buttonSize);
    discButton.addItemListener(this);
    discButton.getModel().setActionCommand("disc");
    unorderedGroup.add(discButton);

    circleButton = new JToggleButton(new ImageIcon(this.getClass().
        getResource("images/ulcircle.gif")));
    circleButton.setBorder(BorderFactory.createLineBorder(Color.black));
    circleButton.setBackground(Color.white);
    circleButton.setBorderPainted(true);
    circleButton.setPreferredSize(buttonSize);
    circleButton.addItemListener(this);
    circleButton.getModel().setActionCommand("circle");
    unorderedGroup.add(circleButton);

    squareButton = new JToggleButton(new ImageIcon(this.getClass().
        getResource("images/ulsquare.gif")));
    squareButton.setBorder(BorderFactory.createLineBorder(Color.black));
    squareButton.setBackground(Color.white);
    squareButton.setBorderPainted(true);
    squareButton.setPreferredSize(buttonSize);
    squareButton.addItemListener(this);
    squareButton.getModel().setActionCommand("square");
    unorderedGroup.add(squareButton);

    unorderedPanel.setLayout(new GridBagLayout());

    GridBagConstraints gridC = new GridBagConstraints();

    // Top and left insets of 5 separate the tiles; a right inset is added only for the last tile
    // of the first row.
    gridC.insets.top = 5;
    gridC.insets.left = 5;

    unorderedPanel.add(unorderedDefault, gridC);

    unorderedPanel.add(discButton, gridC);

    gridC.insets.right = 5;

    unorderedPanel.add(circleButton, gridC);

    // Moving to row 1 with a relative column puts the square button under the first tile, and the
    // right inset is cleared because it is alone in that row.
    gridC.gridy = 1;
    gridC.insets.right = 0;

    unorderedPanel.add(squareButton, gridC);
  }

  /**
   * <p>Initializes the "Ordered" panel.</p>
   */
  private void initOrderedPanel() {
    orderedPanel = new JPanel();
    startPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    orderedDefault = new JToggleButton(new ImageIcon(this.getClass().
        getResource("images/default.gif")));
    orderedDefault.setBorder(BorderFactory.createLineBorder(Color.black));
    orderedDefault.setBackground(Color.white);
    orderedDefault.setBorderPainted(true);
    orderedDefault.setPreferredSize(buttonSize);
    orderedDefault.addItemListener(this);
    orderedDefault.getModel().setActionCommand("default");
    orderedGroup.add(orderedDefault);

    decimalButton = new JToggleButton(new ImageIcon(this.getClass().
        getResource("images/oldecimal.gif")));
    decimalButton.setBorder(BorderFactory.createLineBorder(Color.black));
    decimalButton.setBackground(Color.white);
    decimalButton.setBorderPainted(true);
    decimalButton.setPreferredSize(buttonSize);
    decimalButton.addItemListener(this);
    // Ordered action commands are the OL TYPE values themselves, matching the first-character
    // cases checked in populateFromAttributes.
    decimalButton.getModel().setActionCommand("1");
    orderedGroup.add(decimalButton);

    upperAlphaButton = new JToggleButton(new ImageIcon(this.getClass().
        getResource("images/olupperalpha.gif")));
    upperAlphaButton.setBorder(BorderFactory.createLineBorder(Color.black));
    upperAlphaButton.setBackground(Color.white);
    upperAlphaButton.setBorderPainted(true);
    upperAlphaButton.setPreferredSize(buttonSize);
    upperAlphaButton.addItemListener(this);
    upperAlphaButton.getModel().setActionCommand("A");
    orderedGroup.add(upperAlphaButton);

    lowerAlphaButton = new JToggleButton(new ImageIcon(this.getClass().
        getResource("images/olloweralpha.gif")));
    lowerAlphaButton.setBorder(BorderFactory.createLineBorder(Color.black));
    lowerAlphaButton.setBackground(Color.white);
    lowerAlphaButton.setBorderPainted(true);
    lowerAlphaButton.setPreferredSize(buttonSize);
    lowerAlphaButton.addItemListener(this);
    lowerAlphaButton.getModel().setActionCommand("a");
    orderedGroup.add(lowerAlphaButton);

    upperRomanButton = new JToggleButton(new ImageIcon(this.getClass().
        getResource("images/olupperroman.gif")));
    upperRomanButton.setBorder(BorderFactory.createLineBorder(Color.black));
    upperRomanButton.setBackground(Color.white);
    upperRomanButton.setBorderPainted(true);
    upperRomanButton.setPreferredSize(buttonSize);
    upperRomanButton.addItemListener(this);
    upperRomanButton.getModel().setActionCommand("I");
    orderedGroup.add(upperRomanButton);

    lowerRomanButton = new JToggleButton(new ImageIcon(this.getClass().
        getResource("images/ollowerroman.gif")));
    lowerRomanButton.setBorder(BorderFactory.createLineBorder(Color.black));
    lowerRomanButton.setBackground(Color.white);
    lowerRomanButton.setBorderPainted(true);
    lowerRomanButton.setPreferredSize(buttonSize);
    lowerRomanButton.addItemListener(this);
    lowerRomanButton.getModel().setActionCommand("i");
    orderedGroup.add(lowerRomanButton);

    sectionLabel = new JLabel(Languages.getString(341));
    separator = new JSeparator();
    startLabel = new JLabel(Languages.getString(342));
    startField = new JTextField(4);
    // getListAttributes and getItemAttributes copy the start and value text as it is and skip it
    // only when the field is empty.
    startField.setDocument(new DigitsOnlyDocument());
    valueLabel = new JLabel(Languages.getString(343));
    valueField = new JTextField(4);
    valueField.setDocument(new DigitsOnlyDocument());

    startPanel.add(startLabel);
    startPanel.add(startField);
    startPanel.add(valueLabel);
    startPanel.add(valueField);

    orderedPanel.setLayout(new GridBagLayout());

    GridBagConstraints gridC = new GridBagConstraints();

    // Each button spans two columns, which gives the button rows and the label-and-separator row
    // below a shared column grid.
    gridC.gridwidth = 2;
    gridC.insets.top = 5;
    gridC.insets.left = 5;

    orderedPanel.add(orderedDefault, gridC);

    orderedPanel.add(decimalButton, gridC);

    gridC.insets.right = 5;

    orderedPanel.add(upperAlphaButton, gridC);

    // The second row of three buttons goes on grid row 2, and only its last button gets a right
    // inset, as in the first row.
    gridC.gridy = 2;
    gridC.insets.right = 0;

    orderedPanel.add(lowerAlphaButton, gridC);

    orderedPanel.add(upperRomanButton, gridC);

    gridC.insets.right = 5;

    orderedPanel.add(lowerRomanButton, gridC);

    // Row 3 holds the section label, one column wide, followed by a separator that stretches
    // horizontally across the rest of the row.
    gridC.gridy = 3;
    gridC.gridwidth = 1;
    gridC.anchor = GridBagConstraints.WEST;
    gridC.insets.top = 4;
    gridC.insets.left = 8;
    gridC.insets.right = 0;

    orderedPanel.add(sectionLabel, gridC);

    gridC.gridwidth = GridBagConstraints.REMAINDER;
    gridC.fill = GridBagConstraints.HORIZONTAL;
    gridC.insets.left = 0;
    gridC.insets.right = 8;

    orderedPanel.add(separator, gridC);

    // RELATIVE places the start/value panel on the next row below the separator, spanning the full
    // width.
    gridC.gridy = GridBagConstraints.RELATIVE;
    gridC.anchor = GridBagConstraints.CENTER;
    gridC.insets.top = 0;
    gridC.insets.left = 12;
    gridC.insets.right = 0;

    orderedPanel.add(startPanel, gridC);
  }

  /**
   * <p>Builds the dialog layout.</p>
   */
  private void buildLayout() {

    UIUtils.registerEscape(this, cancelListener);

    tabs = new JTabbedPane(JTabbedPane.TOP);
    // The ordered panel is built first, but the unordered tab is added first, so unordered is
    // index 0 and ordered is index 1.
    initOrderedPanel();
    initUnorderedPanel();
    tabs.addTab(Languages.getString(339), unorderedPanel);
    tabs.addTab(Languages.getString(340), orderedPanel);

    cancelButton = new JButton(Languages.getString(29));

    cancelButton.addActionListener(cancelListener);

    okButton = new JButton(Languages.getString(200));
    okButton.setName("okButton");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        confirmed = true;
        dispose();
      }
    });
    cancelButton.setName("cancelButton");

    UIUtils.setButtonPrefSize(okButton, cancelButton);

    // Button order depends on the lowercased java.vm.vendor property: a vendor containing "apple"
    // gets cancel then OK, and any other vendor gets OK then cancel.
    JPanel southPanel = new JPanel();

    //OS Specific switching of buttons.
    if (System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0) {
      southPanel.add(cancelButton);
      southPanel.add(okButton);
    }
    else {
      southPanel.add(okButton);
      southPanel.add(cancelButton);
    }

    getContentPane().setLayout(new GridBagLayout());

    GridBagConstraints gridC = new GridBagConstraints();

    // Each child takes a whole row: the tabs fill their cell, and the button panel below keeps its
    // preferred size.
    gridC.gridwidth = GridBagConstraints.REMAINDER;
    gridC.anchor = GridBagConstraints.EAST;
    gridC.fill = GridBagConstraints.BOTH;

    getContentPane().add(tabs, gridC);

    gridC.fill = GridBagConstraints.NONE;

    getContentPane().add(southPanel, gridC);

    // pack sizes the dialog from the preferred sizes set above before it is positioned.
    pack();
    setResizable(false);
    UIUtils.positionDialog(this);
    okButton.setDefaultCapable(true);
    // Making OK the root pane's default button lets Enter confirm the dialog.
    getRootPane().setDefaultButton(okButton);
  }

  /**
   * <p>Populates the dialog from the attribute sets passed in.
   * @param listSet The set of attributes for the list.
   * @param itemSet The set of attributes for the item under the caret.</p>
   */

  void populateFromAttributes(SimpleAttributeSet listSet,
                              SimpleAttributeSet itemSet) {
    // The element name decides the tab: UL selects tab 0 and OL selects tab 1, while any other
    // name leaves tab 0 showing with no button selected and no start value.
    if (listSet.containsAttribute(AttributeSet.NameAttribute, HTML.Tag.UL)) {
      tabs.setSelectedIndex(0);
      if (listSet.getAttribute(HTML.Attribute.TYPE) != null) {
        // Only the first character of TYPE is checked, so "circle", "disc" and "square" map to
        // their buttons and any other value falls back to the default button.
        switch ( ( (String)listSet.getAttribute(HTML.Attribute.TYPE)).charAt(0)) {
          case 'c':
            circleButton.setSelected(true);
            // The highlight is applied directly as well as through the item event that setSelected
            // fires when the state changes.
            selectButton(circleButton);
            break;
          case 'd':
            discButton.setSelected(true);
            selectButton(discButton);
            break;
          case 's':
            squareButton.setSelected(true);
            selectButton(squareButton);
            break;
          default:
            unorderedDefault.setSelected(true);
            selectButton(unorderedDefault);
            break;
        }
      }
      else {
        unorderedDefault.setSelected(true);
        selectButton(unorderedDefault);
      }
    }
    else {
      if (listSet.containsAttribute(AttributeSet.NameAttribute, HTML.Tag.OL)) {
        tabs.setSelectedIndex(1);
        if (listSet.getAttribute(HTML.Attribute.TYPE) != null) {
          // Case matters here: 'A' and 'a' pick upper and lower alpha, 'I' and 'i' pick upper and
          // lower roman, and an unrecognised first character selects the default button.
          switch ( ( (String)listSet.getAttribute(HTML.Attribute.TYPE)).charAt(0)) {
            case '1':
              decimalButton.setSelected(true);
              selectButton(decimalButton);
              break;
            case 'A':
              upperAlphaButton.setSelected(true);
              selectButton(upperAlphaButton);
              break;
            case 'I':
              upperRomanButton.setSelected(true);
              selectButton(upperRomanButton);
              break;
            case 'a':
              lowerAlphaButton.setSelected(true);
              selectButton(lowerAlphaButton);
              break;
            case 'i':
              lowerRomanButton.setSelected(true);
              selectButton(lowerRomanButton);
              break;
            default:
              orderedDefault.setSelected(true);
              selectButton(orderedDefault);
              break;
          }
        }
        else {
          orderedDefault.setSelected(true);
          selectButton(orderedDefault);
        }
        // START is shown only for ordered lists and is copied with toString, so a stored value of
        // 3 becomes the text "3".
        if (listSet.getAttribute(HTML.Attribute.START) != null) {
          startField.setText(listSet.getAttribute(HTML.Attribute.START).toString());
        }
      }
    }

    // The item VALUE is read for either list kind, but getItemAttributes writes it back only while
    // the ordered tab is selected.
    if (itemSet.getAttribute(HTML.Attribute.VALUE) != null) {
      valueField.setText(itemSet.getAttribute(HTML.Attribute.VALUE).toString());
    }
  }

  /**
   * <p>Listens for changes in the selected button.</p>
   * @param e The item event which indicates the selected button.
   */
  public void itemStateChanged(ItemEvent e) {
    // The source is one of the style toggle buttons, since this listener is registered only on
    // them.
    JToggleButton button = (JToggleButton)e.getSource();
    if (button.isSelected()) {
      selectButton(button);
    }
    else {
      // The group fires a deselect event for the previously selected button, and that event
      // restores its white background here.
      deselectButton(button);
    }
  }

  /**
   * <p>Highlights a button to indicate that it is selected.</p>
   * @param button The button to select.
   */
  void selectButton(JToggleButton button) {
    button.setBorder(BorderFactory.createLineBorder(Color.black));
    // The colors come from the look and feel's tree selection keys, so the highlight follows the
    // current look and feel.
    button.setBackground(UIManager.getColor("Tree.selectionBackground"));
    button.setForeground(UIManager.getColor("Tree.selectionForeground"));
  }

  /**
   * <p>Fade a button to indicate that it is not selected.</p>
   * @param button The button to deselect.
   */
  void deselectButton(JToggleButton button) {
    button.setBorder(BorderFactory.createLineBorder(Color.black));
    button.setBackground(Color.white);
    // A null foreground makes the button take its foreground from its parent again.
    button.setForeground(null);
  }

  /**
   * @return If the dialog has been confirmed.
   */
  public boolean isConfirmed() {
    return confirmed;
  }

  /**
   * <p>Updates the list attributes from the selected tab and buttons.</p>
   * @return The attributes for the list.
   */
  public SimpleAttributeSet getListAttributes() {

    // On the unordered tab an OL element is renamed to UL, and a set that holds neither name keeps
    // its name unchanged.
    if (tabs.getSelectedIndex() == 0) { // unordered
      if (listAttributes.containsAttribute(SimpleAttributeSet.NameAttribute, HTML.Tag.OL)) {
        listAttributes.removeAttribute(SimpleAttributeSet.NameAttribute);
        listAttributes.addAttribute(SimpleAttributeSet.NameAttribute, HTML.Tag.UL);
      }
      // TYPE is always removed first and re-added only for a non-default choice, so choosing the
      // default button clears any earlier type.
      String type = unorderedGroup.getSelection().getActionCommand();
      listAttributes.removeAttribute(HTML.Attribute.TYPE);
      if (!type.equals("default")) {
        listAttributes.addAttribute(HTML.Attribute.TYPE, type);
      }
      // Unordered lists never keep START, so any earlier start value is dropped.
      listAttributes.removeAttribute(HTML.Attribute.START);
    }
    else { //ordered
      if (listAttributes.containsAttribute(SimpleAttributeSet.NameAttribute, HTML.Tag.UL)) {
        listAttributes.removeAttribute(SimpleAttributeSet.NameAttribute);
        listAttributes.addAttribute(SimpleAttributeSet.NameAttribute, HTML.Tag.OL);
      }
      // Example: with upper roman selected and start field "3", the set ends with NameAttribute
      // OL, TYPE "I" and START "3"; an empty start field leaves no START.
      String type = orderedGroup.getSelection().getActionCommand();
      listAttributes.removeAttribute(HTML.Attribute.TYPE);
      if (!type.equals("default")) {
        listAttributes.addAttribute(HTML.Attribute.TYPE, type);
      }
      listAttributes.removeAttribute(HTML.Attribute.START);
      if (!startField.getText().equals("")) {
        listAttributes.addAttribute(HTML.Attribute.START, startField.getText());
      }
    }

    return listAttributes;
  }

  /**
   * @return The attributes for the item under the caret.
   */
  public SimpleAttributeSet getItemAttributes() {

    // VALUE is cleared on every call, so on the unordered tab or with an empty value field the
    // item ends with no VALUE.
    itemAttributes.removeAttribute(HTML.Attribute.VALUE);
    if (tabs.getSelectedIndex() == 1) { // ordered
      if (!valueField.getText().equals("")) {
        itemAttributes.addAttribute(HTML.Attribute.VALUE, valueField.getText());
      }
    }

    return itemAttributes;
  }

  /**
   * <p>Handles the tabbed pane change and selects the default button.
   * @param e The change event.</p>
   */
  public void stateChanged(ChangeEvent e) {
    // Switching tabs selects the entered tab's default button, so a style chosen earlier on that
    // tab is replaced; calling setSelected on an already selected default fires no item event.
    if (tabs.getSelectedIndex() == 0) { // UL
      unorderedDefault.setSelected(true);
    }
    else { // OL
      orderedDefault.setSelected(true);
    }
  }

}
