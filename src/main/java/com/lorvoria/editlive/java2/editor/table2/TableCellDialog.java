/*
 * Shows a modal dialog for editing one HTML table cell's attributes, held in a Map keyed by
 * HTML.Attribute constants plus AttributeSet.NameAttribute for the TH or TD tag. The constructor
 * first builds, labels and lays out every control through initComponents, then copies the map into
 * them. A key that is present but mapped to null puts a control in its third state or selects an
 * extra entry, while an absent key gets a default. After the dialog closes, getResult reports 0
 * for OK or 2 otherwise, and getAttributes writes the control values back into the same map and
 * returns it.
 */
package com.lorvoria.editlive.java2.editor.table2;

import com.lorvoria.editlive.common.DigitsOnlyDocument;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.TriStateCheckBox;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.editor.color.ColorCellRenderer;
import com.lorvoria.editlive.java2.editor.color.ColorChooserDialog;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

/**
 * Each control reads three cases from the map: key absent, key with a value, and key mapped to
 * null. getAttributes turns each control state into putting a value, putting null or removing the
 * key, so which keys are present carries meaning as well as their values.
 */
public class TableCellDialog extends JDialog {
  /**
   * Outcome code read by getResult. It starts at 2, the value cancelAction sets, so closing the
   * dialog any way other than the OK button reports 2. The OK button can be clicked or, as the
   * default button, pressed with Enter, and okAction then sets 0.
   */
  int result = 2;

  /**
   * The ticked state is the inverse of NOWRAP: the constructor ticks the box when the key is
   * absent, and getAttributes writes NOWRAP="nowrap" only when the box is unticked.
   */
  TriStateCheckBox noWrapCheckBox = new TriStateCheckBox();
  JButton          okButton      = new JButton();
  JButton          cancelButton  = new JButton();
  /**
   * initComponents replaces the documents of the span and size fields before the constructor fills
   * them, so the initial text is also inserted into those documents.
   */
  JTextField       rowSpanField  = new JTextField(3);
  JTextField      colSpanField  = new JTextField(3);
  JTextField       heightField   = new JTextField(5);
  JTextField       widthField    = new JTextField(5);
  JLabel           introLabel    = new JLabel();
  JLabel           spanLabel     = new JLabel();
  JLabel           wrapLabel     = new JLabel();
  JLabel           alignLabel    = new JLabel();
  JLabel           notesLabel    = new JLabel();
  JLabel			colorLabel	= new JLabel();

  JSeparator       divider            = new JSeparator();
  JRadioButton     heightPercentRadio = new JRadioButton();
  JRadioButton     heightPixelsRadio  = new JRadioButton();
  JRadioButton     widthPercentRadio  = new JRadioButton();
  JRadioButton     widthPixelsRadio   = new JRadioButton();

  TriStateCheckBox specifyHeightCheckBox = new TriStateCheckBox();
  TriStateCheckBox specifyWidthCheckBox  = new TriStateCheckBox();
  TriStateCheckBox headerCheckBox        = new TriStateCheckBox();

  /**
   * Item positions in these two combos are fixed by the order initComponents adds them, and
   * getAttributes decodes the selection by index. The add order, the constructor's string matches
   * and the switch cases must therefore change together.
   */
  JComboBox  alignCombo   = new JComboBox();
  JComboBox  vAlignCombo  = new JComboBox();
  JLabel     captionLabel = new JLabel();
  ButtonGroup widthGroup  = new ButtonGroup();
  ButtonGroup heightGroup = new ButtonGroup();

  /**
   * The caller's map, kept by reference; getAttributes edits and returns this same object.
   */
  private Map           attributes;
  JSeparator   topSeparator    = new JSeparator();
  JLabel       sizeLabel       = new JLabel();
  JSeparator   bottomSeparator = new JSeparator();
  /**
   * initComponents replaces this instance with a combo holding the preset colour list before any
   * component is added to the dialog.
   */
  JComboBox colorBox = new JComboBox();
  /**
   * Index to return to when the colour chooser, opened from entry 17, is cancelled.
   * onColorSelected updates it after every selection change.
   */
  int lastColorIndex = 0;
  /**
   * A field initializer, so the listener already exists when the constructor calls initComponents,
   * which attaches it to the Escape key and the Cancel button.
   */
  private ActionListener cancelListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      cancelAction(e);
    }
  };

  /**
   * The controls are built first, so the setSelectedItem and setText calls below act on filled
   * combos and set-up fields. attrs must be non-null, because its methods are called directly.
   */
  public TableCellDialog(Frame parent, Map attrs) {
    super(parent);
    initComponents();

    attributes = attrs;

    // If ALIGN is mapped to null, the entry from Languages key 873 is appended as index 5, after
    // the five fixed entries, so getAttributes reaches its default case and removes ALIGN.
    // Matching ignores case, and an unknown value selects the first entry. An absent key also
    // leaves the first entry selected, because JComboBox selects the first item added.
    if (attributes.containsKey(HTML.Attribute.ALIGN)) {
      Object o = attributes.get(HTML.Attribute.ALIGN);
      if (o == null) {
        alignCombo.addItem(Languages.getString(873));
        alignCombo.setSelectedItem(Languages.getString(873));
      }
      else {
        String align = o.toString();
        if (align.equalsIgnoreCase("left")) {
          alignCombo.setSelectedItem(Languages.getString(97));
        }
        else if (align.equalsIgnoreCase("right")) {
          alignCombo.setSelectedItem(Languages.getString(214));
        }
        else if (align.equalsIgnoreCase("center")) {
          alignCombo.setSelectedItem(Languages.getString(34));
        }
        else if (align.equalsIgnoreCase("justify")) {
          alignCombo.setSelectedItem(Languages.getString(95));
        }
        else {
          alignCombo.setSelectedItem(Languages.getString(51));
        }
      }
    }

    // Works like alignment, but the appended entry lands at index 4. An absent key and "middle"
    // both select the second entry, which getAttributes writes back as a null VALIGN. A value
    // outside the four leaves the first entry selected, which is written back as "bottom".
    if (attributes.containsKey(HTML.Attribute.VALIGN)) {
      Object o = attributes.get(HTML.Attribute.VALIGN);
      if (o == null) {
        vAlignCombo.addItem(Languages.getString(873));
        vAlignCombo.setSelectedItem(Languages.getString(873));
      }
      else {
        String align = o.toString();
        if (align.equalsIgnoreCase("bottom")) {
          vAlignCombo.setSelectedItem(Languages.getString(27));
        }
        else if (align.equalsIgnoreCase("middle")) {
          vAlignCombo.setSelectedItem(Languages.getString(111));
        }
        else if (align.equalsIgnoreCase("top")) {
          vAlignCombo.setSelectedItem(Languages.getString(249));
        }
        else if (align.equalsIgnoreCase("baseline")) {
          vAlignCombo.setSelectedItem(Languages.getString(321));
        }
      }
    }
    else
      vAlignCombo.setSelectedItem(Languages.getString(111));

    // An absent BGCOLOR leaves entry 0 selected, since it was the first item added.
    if (attributes.containsKey(HTML.Attribute.BGCOLOR)) {
      Object o = attributes.get(HTML.Attribute.BGCOLOR);
      if (o == null) {
        colorBox.addItem(Languages.getString(873));
        colorBox.setSelectedItem(Languages.getString(873));
      }
      else {
        // A non-editable JComboBox ignores setSelectedItem for a value not in its list. Turning
        // editing on briefly lets the value be taken, and an index of -1 afterwards means it is
        // not a preset, so it is appended. For example, "#123456" becomes entry 18 and is
        // selected. Each selection change also runs onColorSelected, which records lastColorIndex.
        colorBox.setEditable(true);
        colorBox.setSelectedItem(o.toString());
        colorBox.setEditable(false);
        if (colorBox.getSelectedIndex() == -1) {
          colorBox.addItem(o.toString());
          colorBox.setSelectedIndex(colorBox.getItemCount() - 1);
        }
      }

    }

    // get returns null both for a missing key and for a key mapped to null, so in either case the
    // field stays empty.
    if (attributes.get(HTML.Attribute.ROWSPAN) != null) {
      String rowSpan = (String) attributes.get(HTML.Attribute.ROWSPAN);
      rowSpanField.setText(rowSpan);
    }

    if (attributes.get(HTML.Attribute.COLSPAN) != null) {
      String colSpan = (String) attributes.get(HTML.Attribute.COLSPAN);
      colSpanField.setText(colSpan);
    }

    // NOWRAP mapped to null gives state 1, NOWRAP with any value unticks the box, and an absent
    // key ticks it.
    if (this.attributes.containsKey(HTML.Attribute.NOWRAP)) {
      if (this.attributes.get(HTML.Attribute.NOWRAP) == null)
        noWrapCheckBox.setState(1);
      else
        noWrapCheckBox.setSelected(false);
    }
    else {
      noWrapCheckBox.setSelected(true);
    }

    // The tag is compared by identity with HTML.Tag.TH. A missing key reads as null and gives
    // state 1, while any other tag, such as TD, unticks the box.
    if (this.attributes.get(AttributeSet.NameAttribute) == HTML.Tag.TH)
      headerCheckBox.setSelected(true);
    else if (this.attributes.get(AttributeSet.NameAttribute) == null)
      headerCheckBox.setState(1);
    else
      headerCheckBox.setSelected(false);

    // A value ending in "%" is split: "50%" shows 50 with the percent radio, and "120" shows 120
    // with pixels. A null value sets state 1 with percent preselected. An absent key disables the
    // field and both radios but leaves percent selected for when the box is ticked.
    if (attributes.containsKey(HTML.Attribute.WIDTH)) {
      widthField.setEditable(true);
      if (attributes.get(HTML.Attribute.WIDTH) == null) {
        specifyWidthCheckBox.setState(1);
        widthPercentRadio.setSelected(true);
      }
      else {
        specifyWidthCheckBox.setSelected(true);
        String width = attributes.get(HTML.Attribute.WIDTH).toString();
        if (width.endsWith("%")) {
          width = width.substring(0, width.length() - 1);
          widthPercentRadio.setSelected(true);
        }
        else {
          widthPixelsRadio.setSelected(true);
        }

        widthField.setText(width);
      }
    }
    else {
      specifyWidthCheckBox.setSelected(false);
      widthField.setEnabled(false);
      widthPercentRadio.setSelected(true);
      widthPercentRadio.setEnabled(false);
      widthPixelsRadio.setEnabled(false);
      // When isMrjRuntime is set, the disabled field is left editable. Otherwise it is also made
      // read-only, as onWidthCheckChanged does.
      if (!EditorCommandHandler.isMrjRuntime)
        widthField.setEditable(false);
    }

    // Same logic as width, except that the field is made editable after its value is filled rather
    // than before.
    if (attributes.containsKey(HTML.Attribute.HEIGHT)) {
      if (attributes.get(HTML.Attribute.HEIGHT) == null) {
        specifyHeightCheckBox.setState(1);
        heightPercentRadio.setSelected(true);
      }
      else {
        specifyHeightCheckBox.setSelected(true);
        String height = attributes.get(HTML.Attribute.HEIGHT).toString();
        if (height.endsWith("%")) {
          height = height.substring(0, height.length() - 1);
          heightPercentRadio.setSelected(true);
        }
        else {
          heightPixelsRadio.setSelected(true);
        }

        heightField.setText(height);
      }
      heightField.setEditable(true);
    }
    else {
      specifyHeightCheckBox.setSelected(false);
      heightField.setEnabled(false);
      heightPercentRadio.setSelected(true);
      heightPercentRadio.setEnabled(false);
      heightPixelsRadio.setEnabled(false);
      if (!EditorCommandHandler.isMrjRuntime)
        heightField.setEditable(false);
    }
  }

  /**
   * Creates, labels and lays out every control and attaches the listeners. It must run before the
   * constructor reads the map, because it replaces colorBox and fills the combos the constructor
   * selects from.
   */
  private void initComponents() {
    UIUtils.registerEscape(this, cancelListener);
    // The colour list depends on positions: entry 0 is the first label, entries 1 to 16 are hex
    // presets, and entry 17 is the one onColorSelected uses to open the chooser. Inserting a
    // preset shifts that index.
    String autoString = new String(Languages.getString(51));
    String otherString = new String(Languages.getString(299));
    String[] colorStrings = {autoString, "#000000", "#ffffff", "#008000", "#800000", "#808000",
                      "#000080", "#800080", "#808080","#ffff00", "#00ffff", "#ff00ff",
                      "#c0c0c0", "#ff0000", "#0000ff", "#00ff00", "#008080",otherString};
    colorBox = new JComboBox(colorStrings);


    this.setResizable(false);
    this.setModal(true);

    this.setTitle(Languages.getString(32));
    // This null layout is replaced by GridBagLayout before any component is added.
    this.getContentPane().setLayout(null);


    // These setNextFocusableComponent calls form a closed Tab loop: color list, OK, Cancel, the
    // two align combos, the span fields, no-wrap, the width controls, the height controls, header,
    // and back to the colour list. A new control has to be spliced into this loop.
    okButton.setNextFocusableComponent(cancelButton);
    okButton.setText(Languages.getString(200));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okAction(e);
      }
    });

    JLabel vAlignLabel = new JLabel(Languages.getString(322));
    cancelButton.setNextFocusableComponent(alignCombo);
    cancelButton.setText(Languages.getString(29));
    cancelButton.addActionListener(this.cancelListener);

    introLabel.setText(Languages.getString(96));
    alignLabel.setText(Languages.getString(15));
    this.alignCombo.setNextFocusableComponent(this.vAlignCombo);
    vAlignCombo.setNextFocusableComponent(rowSpanField);
    spanLabel.setText(Languages.getString(216));
    wrapLabel.setNextFocusableComponent(this.noWrapCheckBox);
    wrapLabel.setText(Languages.getString(43));
    specifyWidthCheckBox.setNextFocusableComponent(widthField);
    specifyWidthCheckBox.setText(Languages.getString(230));
    sizeLabel.setText(Languages.getString(260));
    widthPixelsRadio.setNextFocusableComponent(widthPercentRadio);
    widthPixelsRadio.setText(Languages.getString(87));
    widthPercentRadio.setNextFocusableComponent(specifyHeightCheckBox);
    widthPercentRadio.setText(Languages.getString(86));
    specifyHeightCheckBox.setNextFocusableComponent(heightField);
    specifyHeightCheckBox.setText(Languages.getString(228));
    captionLabel.setText(Languages.getString(72));
    heightPixelsRadio.setNextFocusableComponent(heightPercentRadio);
    heightPixelsRadio.setText(Languages.getString(87));
    heightPercentRadio.setNextFocusableComponent(headerCheckBox);
    heightPercentRadio.setText(Languages.getString(86));
    noWrapCheckBox.setNextFocusableComponent(specifyWidthCheckBox);
    noWrapCheckBox.setText(Languages.getString(262));
    headerCheckBox.setNextFocusableComponent(colorBox);
    headerCheckBox.setText(Languages.getString(71));

    JPanel pnlButtons = new JPanel();
    UIUtils.setButtonPrefSize(cancelButton, okButton);
    // Button order follows the VM vendor: Cancel comes before OK when the vendor string contains
    // "apple", and OK comes first otherwise.
    if(System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0)
    {
            pnlButtons.add(cancelButton);
            pnlButtons.add(okButton);
    }
    else
    {
            pnlButtons.add(okButton);
            pnlButtons.add(cancelButton);
    }

    specifyHeightCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onHeightCheckChanged(e);
      }
    });
    specifyWidthCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onWidthCheckChanged(e);
      }
    });
    rowSpanField.setNextFocusableComponent(colSpanField);
    rowSpanField.setDocument(new DigitsOnlyDocument());
    rowSpanField.setHorizontalAlignment(JTextField.LEFT);
    colSpanField.setNextFocusableComponent(noWrapCheckBox);
    colSpanField.setDocument(new DigitsOnlyDocument());
    colSpanField.setHorizontalAlignment(JTextField.LEFT);
    heightField.setNextFocusableComponent(heightPixelsRadio);
    heightField.setDocument(new DigitsOnlyDocument());
    heightField.setHorizontalAlignment(JTextField.LEFT);
    widthField.setNextFocusableComponent(widthPixelsRadio);
    widthField.setDocument(new DigitsOnlyDocument());
    widthField.setHorizontalAlignment(JTextField.LEFT);
    notesLabel.setText(Languages.getString(296));
    colorLabel.setText(Languages.getString(290) + ":");

    ColorCellRenderer renderer = new ColorCellRenderer();
    colorBox.setRenderer(renderer);
    colorBox.setEditable(false);
    colorBox.setNextFocusableComponent(okButton);
    // Every selection change runs this listener, including changes made from code in the
    // constructor and inside onColorSelected itself.
    colorBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onColorSelected(e);
      }
    });
    // Grouping makes each pair of radios exclusive, so getAttributes only tests the pixels radio
    // and treats anything else as percent.
    widthGroup.add(widthPercentRadio);
    widthGroup.add(widthPixelsRadio);
    heightGroup.add(heightPercentRadio);
    heightGroup.add(heightPixelsRadio);
    alignCombo.addItem(Languages.getString(51));
    alignCombo.addItem(Languages.getString(97));
    alignCombo.addItem(Languages.getString(214));
    alignCombo.addItem(Languages.getString(34));
    alignCombo.addItem(Languages.getString(95));
    vAlignCombo.addItem(Languages.getString(27));
    vAlignCombo.addItem(Languages.getString(111));
    vAlignCombo.addItem(Languages.getString(249));
    vAlignCombo.addItem(Languages.getString(321));

    // Making OK the root pane's default button lets Enter trigger okAction.
    okButton.setDefaultCapable(true);
    this.getRootPane().setDefaultButton(okButton);

    // One GridBagConstraints object is reused for every add, so each component inherits all
    // settings from the previous add unless they are changed, and REMAINDER ends a row. Labels
    // span columns 0 to 2 and combos and span fields sit in column 3. The width and height fields
    // sit in column 4 and span two rows, with their radio pairs in column 5.
    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;

    gbc.insets.top    = 20;
    gbc.insets.left   = 20;
    getContentPane().add(introLabel, gbc);

    gbc.gridwidth     = GridBagConstraints.REMAINDER;
    gbc.insets.left   = 0;
    gbc.insets.right  = 20;
    getContentPane().add(topSeparator, gbc);

    gbc.gridwidth = 3;
    gbc.insets.top = 14;
    gbc.insets.left   = 20;
    gbc.insets.right  = 0;
    getContentPane().add(alignLabel, gbc);

    gbc.gridwidth = 1;
    gbc.insets.left   = 0;
    getContentPane().add(this.alignCombo, gbc);

    gbc.gridwidth    = GridBagConstraints.REMAINDER;
    gbc.insets.left  = 12;
    gbc.insets.right = 20;
    getContentPane().add(specifyWidthCheckBox, gbc);

    gbc.gridwidth    = 3;
    gbc.insets.left  = 20;
    gbc.insets.right = 0;
    getContentPane().add(vAlignLabel, gbc);

    gbc.gridwidth = 1;
    gbc.insets.left   = 0;
    getContentPane().add(vAlignCombo, gbc);

    gbc.gridheight = 2;
    gbc.insets.top = 4;
    gbc.insets.left = 12;
    getContentPane().add(widthField, gbc);

    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.gridheight = 1;
    gbc.insets.top    = 6;
    gbc.insets.left   = 6;
    gbc.insets.right = 20;
    getContentPane().add(widthPixelsRadio, gbc);

    gbc.gridx = 0;
    gbc.gridwidth  = 3;
    gbc.insets.top = 8;
    gbc.insets.left = 20;
    gbc.insets.right = 0;
    getContentPane().add(spanLabel, gbc);

    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.gridwidth = 1;
    gbc.insets.left   = 0;
    getContentPane().add(rowSpanField, gbc);

    // Pinned to column 5 so it lands under widthPixelsRadio, beside the second row of widthField.
    // The NORTH anchor keeps it against the radio above.
    gbc.gridx = 5;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.insets.top    = 6;
    gbc.insets.left   = 6;
    gbc.insets.right = 20;
    getContentPane().add(widthPercentRadio, gbc);

    gbc.gridx = 0;
    gbc.gridwidth = 3;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets.top = 8;
    gbc.insets.left = 20;
    gbc.insets.right = 0;
    getContentPane().add(wrapLabel, gbc);

    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.gridwidth = 1;
    gbc.insets.left   = 0;
    getContentPane().add(colSpanField, gbc);

    gbc.gridx = 4;
    gbc.gridwidth    = GridBagConstraints.REMAINDER;
    gbc.insets.top   = 14;
    gbc.insets.left  = 12;
    gbc.insets.right = 20;
    getContentPane().add(specifyHeightCheckBox, gbc);

    gbc.gridwidth  = 1;
    gbc.gridheight = 2;
    gbc.insets.top = 0;
    gbc.insets.right = 0;
    getContentPane().add(heightField, gbc);

    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.gridheight = 1;
    gbc.insets.left   = 6;
    gbc.insets.right = 20;
    getContentPane().add(heightPixelsRadio, gbc);

    gbc.anchor = GridBagConstraints.NORTH;
    gbc.insets.top = 6;
    getContentPane().add(heightPercentRadio, gbc);

    gbc.gridwidth = 2;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets.top = 12;
    gbc.insets.left = 20;
    gbc.insets.right = 0;
    getContentPane().add(noWrapCheckBox, gbc);

    // Fill NONE with a WEST anchor keeps the header box at its natural width on the left of its
    // cell. Later adds inherit NONE until the divider sets HORIZONTAL again.
    gbc.gridx = 4;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor      = GridBagConstraints.WEST;
    gbc.fill        = GridBagConstraints.NONE;
    gbc.insets.left = 12;
    getContentPane().add(headerCheckBox, gbc);

    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.gridwidth = 1;
    gbc.anchor      = GridBagConstraints.CENTER;
    gbc.insets.top  = 14;
    gbc.insets.left = 20;
    getContentPane().add(notesLabel, gbc);

    gbc.gridwidth     = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.left   = 0;
    gbc.insets.right  = 20;
    getContentPane().add(divider, gbc);

    gbc.gridwidth     = 3;
    gbc.insets.left = 20;
    gbc.insets.right = 0;
    getContentPane().add(colorLabel, gbc);

    gbc.gridwidth = 1;
    gbc.insets.left   = 0;
    getContentPane().add(colorBox, gbc);


    gbc.gridx = 0;
    gbc.gridwidth     = GridBagConstraints.REMAINDER;
    gbc.insets.left   = 20;
    gbc.insets.bottom = 14;
    gbc.insets.right = 20;
    getContentPane().add(bottomSeparator, gbc);

    // A gridheight of REMAINDER makes the button panel the last row, and the EAST anchor aligns it
    // to the right.
    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.gridheight = GridBagConstraints.REMAINDER;
    gbc.anchor     = GridBagConstraints.EAST;
    gbc.fill       = GridBagConstraints.NONE;
    gbc.insets.top    = 0;
    gbc.insets.bottom = 0;
    getContentPane().add(pnlButtons, gbc);

    // pack sizes the dialog to its preferred size. The Dimension from getSize is clamped to the
    // screen only to compute the centred position and does not resize the dialog. For example, a
    // 1280x800 screen and a 500x420 dialog give the location (390, 190).
    pack();

    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frame = this.getSize();

    if (frame.height > screen.height)
      frame.height = screen.height;

    if (frame.width > screen.width)
      frame.width = screen.width;

    int newLocX = (screen.width - frame.width) / 2;
    int newLocY = (screen.height - frame.height) / 2;
    this.setLocation(newLocX, newLocY);
    // Runs last, once every component exists, including the replacement colorBox.
    setComponentNames();
  }

  /**
   * Gives fixed names, readable through Component.getName, to the input controls, the buttons and
   * divider. Renaming them changes what any lookup by name finds.
   */
  public void setComponentNames(){
    noWrapCheckBox.setName("jchkNoWrap");
    okButton.setName("jbtnOK");
    cancelButton.setName("jbtnCancel");
    rowSpanField.setName("jtxtRowSpan");
    colSpanField.setName("jtxtColSpan");
    heightField.setName("jtxtHeight");
    widthField.setName("jtxtWidth");
    divider.setName("divBackground");
    heightPercentRadio.setName("jradioHeightPercent");
    heightPixelsRadio.setName("jradioHeightPixels");
    widthPercentRadio.setName("jradioWidthPercent");
    widthPixelsRadio.setName("jradioWidthPixels");
    specifyHeightCheckBox.setName("jchkSpecifyHeight");
    specifyWidthCheckBox.setName("jchkSpecifyWidth");
    headerCheckBox.setName("jchkHeader");
    alignCombo.setName("jcomboAlign");
    vAlignCombo.setName("jcomboVAlign");
    colorBox.setName("colorBox");
  }

  /**
   * Sets the OK code and closes. The map is not changed here; getAttributes applies the edits.
   */
  private void okAction(ActionEvent e) {
    result = 0;
    this.dispose();
  }

  /**
   * Used by both the Cancel button and the Escape key through cancelListener.
   */
  void cancelAction(ActionEvent e) {
    result = 2;
    this.dispose();
  }

  public int getResult() {
    return result;
  }

  /**
   * Enables or disables the field and both radios together. When it enables them, it forces the
   * field editable and sets its background to the look-and-feel's TextField.background colour, so
   * it shows as a normal text field again.
   */
  void onWidthCheckChanged(ActionEvent e) {
    if (!specifyWidthCheckBox.isSelected()) {
      widthField.setEnabled(false);
      widthPercentRadio.setEnabled(false);
      widthPixelsRadio.setEnabled(false);
      if (!EditorCommandHandler.isMrjRuntime)
        widthField.setEditable(false);
    }
    else {
      widthField.setEnabled(true);
      widthPercentRadio.setEnabled(true);
      widthPixelsRadio.setEnabled(true);
      widthField.setEditable(true);
      Color bg = UIManager.getColor("TextField.background");
      widthField.setBackground(bg);
    }
  }

  /**
   * Does for the height controls what onWidthCheckChanged does for the width controls.
   */
  void onHeightCheckChanged(ActionEvent e) {
    if (!specifyHeightCheckBox.isSelected()) {
      heightField.setEnabled(false);
      heightPercentRadio.setEnabled(false);
      heightPixelsRadio.setEnabled(false);
      if (!EditorCommandHandler.isMrjRuntime)
        heightField.setEditable(false);
    }
    else {
      heightField.setEnabled(true);
      heightField.setEditable(true);
      heightPercentRadio.setEnabled(true);
      heightPixelsRadio.setEnabled(true);
      Color bg = UIManager.getColor("TextField.background");
      heightField.setBackground(bg);
    }
  }

  /**
   * Writes the control state into the shared map and returns it, and repeats the edits on the same
   * object each time it is called. For an empty span field, it puts null if the key held a value
   * and removes the key otherwise. For example, a ROWSPAN of "2" that was cleared becomes a null
   * entry, while a key already mapped to null is removed.
   */
  public Map getAttributes() {
    if(!rowSpanField.getText().equals("")) {
      attributes.put(HTML.Attribute.ROWSPAN, rowSpanField.getText());
    }
    else {
      if (attributes.get(HTML.Attribute.ROWSPAN) != null)
        attributes.put(HTML.Attribute.ROWSPAN, null);
      else
        attributes.remove(HTML.Attribute.ROWSPAN);
    }

    if(!colSpanField.getText().equals("")) {
      attributes.put(HTML.Attribute.COLSPAN, colSpanField.getText());
    }
    else {
      if (attributes.get(HTML.Attribute.COLSPAN) != null)
        attributes.put(HTML.Attribute.COLSPAN, null);
      else
        attributes.remove(HTML.Attribute.COLSPAN);
    }

    // Index 0 stores a null ALIGN. The appended entry at index 5 falls to the default case and
    // removes the key.
    switch (this.alignCombo.getSelectedIndex()) {
      case 0:
        attributes.put(HTML.Attribute.ALIGN, null);
        break;
      case 1:
        attributes.put(HTML.Attribute.ALIGN, "left");
        break;
      case 2:
        attributes.put(HTML.Attribute.ALIGN, "right");
        break;
      case 3:
        attributes.put(HTML.Attribute.ALIGN, "center");
        break;
      case 4:
        attributes.put(HTML.Attribute.ALIGN, "justify");
        break;
      default:
        attributes.remove(HTML.Attribute.ALIGN);
        break;
    }

    // Index 1 stores a null VALIGN instead of "middle". The appended entry at index 4 removes the
    // key.
    switch (this.vAlignCombo.getSelectedIndex()) {
      case 0:
        attributes.put(HTML.Attribute.VALIGN, "bottom");
        break;
      case 1:
        attributes.put(HTML.Attribute.VALIGN, null);
        break;
      case 2:
        attributes.put(HTML.Attribute.VALIGN, "top");
        break;
      case 3:
        attributes.put(HTML.Attribute.VALIGN, "baseline");
        break;
      default:
        attributes.remove(HTML.Attribute.VALIGN);
        break;
    }

    // Only a ticked box with text writes a value. Pixels writes the text as typed, and percent
    // appends "%", so 50 becomes "50%". Otherwise state 1 removes WIDTH and any other state writes
    // a null WIDTH.
    if (specifyWidthCheckBox.isSelected() && !widthField.getText().equals("") ) {
      if (widthPixelsRadio.isSelected())
        attributes.put(HTML.Attribute.WIDTH, widthField.getText());
      else {
        String width = widthField.getText() + "%";
        attributes.put(HTML.Attribute.WIDTH, width);
      }
    }
    else if (this.specifyWidthCheckBox.getState() == 1)
      this.attributes.remove(HTML.Attribute.WIDTH);
    else
      this.attributes.put(HTML.Attribute.WIDTH, null);

    // Same rules as width, applied to HEIGHT.
    if ( (specifyHeightCheckBox.isSelected()) && !heightField.getText().equals("")) {
      if (heightPixelsRadio.isSelected())
        attributes.put(HTML.Attribute.HEIGHT, heightField.getText());
      else {
        String height = heightField.getText() + "%";
        attributes.put(HTML.Attribute.HEIGHT, height);
      }
    }
    else if (this.specifyHeightCheckBox.getState() == 1)
      this.attributes.remove(HTML.Attribute.HEIGHT);
    else
      this.attributes.put(HTML.Attribute.HEIGHT, null);

    // Inverted: an unticked box writes NOWRAP="nowrap", state 1 removes the key, and a ticked box
    // writes null.
    if (!this.noWrapCheckBox.isSelected())
      this.attributes.put(HTML.Attribute.NOWRAP, "nowrap");
    else if (this.noWrapCheckBox.getState() == 1)
      this.attributes.remove(HTML.Attribute.NOWRAP);
    else
      this.attributes.put(HTML.Attribute.NOWRAP, null);

    // A ticked box writes the TH tag, state 1 removes the tag key, and any other state writes TD.
    if (this.headerCheckBox.isSelected())
      this.attributes.put(AttributeSet.NameAttribute, HTML.Tag.TH);
    else if (this.headerCheckBox.getState() == 1)
      this.attributes.remove(AttributeSet.NameAttribute);
    else
      this.attributes.put(AttributeSet.NameAttribute, HTML.Tag.TD);

    // A selected hex entry is stored as it is. The entry from key 873 removes BGCOLOR, and any
    // other entry, such as entry 0, writes null.
    if((this.colorBox.getSelectedItem().toString()).startsWith("#"))
      attributes.put(HTML.Attribute.BGCOLOR, this.colorBox.getSelectedItem().toString());
    else{
      if (this.colorBox.getSelectedItem().equals(Languages.getString(873)))
        this.attributes.remove(HTML.Attribute.BGCOLOR);
      else
      attributes.put(HTML.Attribute.BGCOLOR, null);
    }

    return attributes;
  }

  void onColorSelected(ActionEvent e){
    // entry 17 is the last preset entry, which opens the colour chooser
    if(colorBox.getSelectedIndex()  == 17){
      // The chooser's result is read right after it is constructed, and 0 means a colour was
      // accepted.
      ColorChooserDialog colorDialog = new ColorChooserDialog(this);
      if(colorDialog.getResult() == 0){
        Color colorPicked = colorDialog.getColor();
        // Each channel becomes lowercase hex padded to two digits. For example, red 10, green 255
        // and blue 0 give "0a", "ff" and "00", so the entry is "#0aff00".
        String red = Integer.toString(colorPicked.getRed(),16);
        String green = Integer.toString(colorPicked.getGreen(),16);
        String blue = Integer.toString(colorPicked.getBlue(),16);

        if (red.length() < 2)
          red = "0" + red;
        if (green.length() < 2)
          green = "0" + green;
        if (blue.length() < 2)
          blue = "0" + blue;

        // An entry is appended for every accepted pick, even one that matches an existing entry.
        // Selecting it re-enters this method with an index other than 17, as does restoring
        // lastColorIndex after a cancel.
        colorBox.addItem("#" + red + green + blue);
        colorBox.setSelectedIndex(colorBox.getItemCount() - 1);
      }
      else
        colorBox.setSelectedIndex(lastColorIndex);
    }

    // Recorded after the chooser branch has moved the selection off entry 17, so a later cancel
    // returns to this entry.
    lastColorIndex = colorBox.getSelectedIndex();
  }
}
