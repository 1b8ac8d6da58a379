/*
 * Builds and runs a modal dialog that collects the settings for a new HTML table: rows, columns,
 * alignment, border, padding, spacing, an optional width with a pixel or percent unit, and a
 * background colour. The constructor lays everything out with one reused GridBagConstraints. While
 * the dialog is open, actionPerformed keeps the width state (widthEnabled, widthUnit,
 * savedWidthUnit) and the colour list (lastColorIndex, custom entries) in step. After it closes,
 * getResult tells OK (0) from cancel (2), and getTableSettings packs the field values into an
 * 11-element int array, using fallback values for blank or unparsable input.
 */
package com.lorvoria.editlive.java2.editor.table2;

import com.lorvoria.editlive.common.DigitsOnlyDocument;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.editor.color.ColorCellRenderer;
import com.lorvoria.editlive.java2.editor.color.ColorChooserDialog;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InsertTableDialog extends JDialog implements ActionListener {
  /**
   * Used only to log parse failures at debug level in getTableSettings.
   */
  private static final Log LOG =
    LogFactory.getLog("com.lorvoria.editlive.java2.editor.table.InsertTableDialog");

  // Controls on frame
  JLabel colLabel = new JLabel();
  JLabel rowLabel = new JLabel();
  JLabel titleLabel = new JLabel();

  // Digits-only documents for the numeric fields.
  DigitsOnlyDocument rowDocument = new DigitsOnlyDocument();
  DigitsOnlyDocument colDocument = new DigitsOnlyDocument();
  DigitsOnlyDocument borderDocument = new DigitsOnlyDocument();
  DigitsOnlyDocument padDocument = new DigitsOnlyDocument();
  DigitsOnlyDocument spaceDocument = new DigitsOnlyDocument();
  DigitsOnlyDocument widthDocument = new DigitsOnlyDocument();

  JTextField rowField = new JTextField();
  JTextField colField = new JTextField();
  JLabel bordersLabel = new JLabel();
  JLabel alignLabel = new JLabel();
  JLabel borderLabel = new JLabel();
  JLabel padLabel = new JLabel();
  JLabel spaceLabel = new JLabel();
  JLabel previewLabel = new JLabel();
  JLabel colorLabel = new JLabel();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  JTextField borderField = new JTextField();
  JTextField padField = new JTextField();
  JTextField spaceField = new JTextField();
  JComboBox alignBox = new JComboBox();
  /**
   * Replaced in layoutComponents by a combo built from the colour list, so the renderer and
   * listener are attached to that second instance, not this one.
   */
  JComboBox colorBox = new JComboBox();
  /**
   * Starts checked, matching widthEnabled = true; actionPerformed toggles both together on each
   * "widthAction".
   */
  JCheckBox widthCheckBox = new JCheckBox("", true);
  JTextField widthField = new JTextField(5);
  JRadioButton pixelRadio = new JRadioButton();
  JRadioButton percentRadio = new JRadioButton();
  ButtonGroup buttonGroup = new ButtonGroup();
  JSeparator titleSeparator = new JSeparator();
  JSeparator middleSeparator = new JSeparator();
  JSeparator lowerSeparator = new JSeparator();
  JSeparator bottomSeparator = new JSeparator();

  // 0 = OK, 2 = cancel
  int result = 2;
  boolean widthEnabled = true;
  // 0 = unset, 1 = pixels, 2 = percent
  int widthUnit = 0;
  /**
   * Holds the chosen unit while the width checkbox is cleared, so re-checking it restores pixels
   * or percent instead of 0.
   */
  int savedWidthUnit = 0;
  /**
   * Index to fall back to when the custom colour chooser is cancelled, so the combo never stays on
   * the custom entry.
   */
  int lastColorIndex = 0;

  // Closes the dialog as cancelled (cancel button and escape key).
  private ActionListener closeListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      onCancel(e);
    }
  };

  /**
   * Constructor for the InsertTableDialog object
   *
   * @param pane  parent text pane - used to find the owner frame
   */
  public InsertTableDialog(JTextPane pane) {
    // The owner is the frame holding the pane; JOptionPane falls back to its shared root frame
    // when there is none.
    super(JOptionPane.getFrameForComponent(pane));
    try {
      layoutComponents();
    } catch (Exception e) {
      // A layout failure is only printed, so the dialog can still be shown with whatever was added
      // before the exception.
      e.printStackTrace();
    }
  }

  /** Set the component names */
  private void setComponentNames(){
    rowField.setName("rowField");
    colField.setName("colField");
    borderField.setName("borderField");
    padField.setName("padField");
    spaceField.setName("spaceField");
    alignBox.setName("alignBox");
    colorBox.setName("colorBox");
    widthCheckBox.setName("jckboxWidth");
    widthField.setName("widthField");
    pixelRadio.setName("jbtnPixel");
    percentRadio.setName("jbtnPercent");
  }

  /**
   *  Layouts the components on the screen.
   */
  private void layoutComponents() throws Exception {
    UIUtils.registerEscape(this, closeListener);
    String auto = new String(Languages.getString(51));
    String custom = new String(Languages.getString(299));

    // Index 0 is the localized automatic entry, 1 to 16 are fixed hex colours, and 17 is the
    // localized custom entry; colours picked through the chooser are appended from index 18 on.
    String[] colorValues = new String[] {
      auto, "#000000", "#ffffff", "#008000", "#800000", "#808000", "#000080",
      "#800080", "#808080", "#ffff00", "#00ffff", "#ff00ff", "#c0c0c0",
      "#ff0000", "#0000ff", "#00ff00", "#008080", custom};

    colorBox = new JComboBox(colorValues);

    this.setResizable(false);
    this.setModal(true);
    this.setTitle(Languages.getString(94));
    this.getContentPane().setLayout(new GridBagLayout());
    // The same constraints object is reused for every add; GridBagLayout copies it on each add,
    // but every field carries over to the next component, so each block must reset whatever the
    // previous block changed.
    GridBagConstraints c = new GridBagConstraints();
    titleLabel.setText(Languages.getString(227));

    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;

    c.insets.top = 14;
    c.insets.left = 20;
    this.getContentPane().add(titleLabel, c);

    // REMAINDER makes the separator the last cell of the title row, so the next add starts a new
    // row.
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 0.0;
    c.anchor = GridBagConstraints.CENTER;
    c.insets.left = 0;
    c.insets.right = 20;
    this.getContentPane().add(titleSeparator, c);

    rowLabel.setText(Languages.getString(215) + ":");
    c.gridwidth = 1;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.WEST;
    c.insets.left = 20;
    c.insets.right = 0;

    this.getContentPane().add(rowLabel, c);

    rowField.setHorizontalAlignment(SwingConstants.LEFT);
    rowField.setNextFocusableComponent(colField);
    rowField.setDocument(rowDocument);
    rowField.setText("2");

    colField.setHorizontalAlignment(SwingConstants.LEFT);
    colField.setNextFocusableComponent(alignBox);
    colField.setDocument(colDocument);
    colField.setText("2");

    c.weightx = 0.0;
    c.insets.left = 0;
    this.getContentPane().add(rowField, c);

    colLabel.setText(Languages.getString(267) + ":");
    // RELATIVE makes the column label the next-to-last cell, leaving the column field to close the
    // row with REMAINDER.
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.weightx = 1.0;
    c.insets.left = 20;
    this.getContentPane().add(colLabel, c);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 0.0;
    c.anchor = GridBagConstraints.CENTER;
    c.insets.left = 0;
    c.insets.right = 20;
    this.getContentPane().add(colField, c);

    bordersLabel.setText(Languages.getString(96));
    c.gridwidth = 1;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.WEST;
    c.insets.left = 20;
    c.insets.right = 0;

    this.getContentPane().add(bordersLabel, c);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.CENTER;
    c.insets.left = 0;
    c.insets.right = 20;
    this.getContentPane().add(middleSeparator, c);

    alignLabel.setText(Languages.getString(15));
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.WEST;
    c.insets.left = 20;
    c.insets.right = 0;

    this.getContentPane().add(alignLabel, c);

    alignBox.setEditable(false);
    // Items are added in this order, and getTableSettings reports the selected position (0 to 3),
    // not the text.
    alignBox.addItem(Languages.getString(51));
    alignBox.addItem(Languages.getString(97));
    alignBox.addItem(Languages.getString(214));
    alignBox.addItem(Languages.getString(34));
    alignBox.setNextFocusableComponent(borderField);
    alignBox.setEditable(false);


    c.weightx = 0.0;
    c.anchor = GridBagConstraints.CENTER;
    c.insets.left = 0;
    this.getContentPane().add(alignBox, c);

    widthCheckBox.setNextFocusableComponent(widthField);
    widthCheckBox.setText(Languages.getString(230));
    widthCheckBox.setActionCommand("widthAction");
    widthCheckBox.addActionListener(this);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.EAST;
    c.insets.left = 20;
    c.insets.right = 20;
    this.getContentPane().add(widthCheckBox, c);

    borderLabel.setText(Languages.getString(24));
    c.gridwidth = 1;

    c.anchor = GridBagConstraints.CENTER;
    // From here on, rows get a smaller top inset than the title row's 14.
    c.insets.top = 5;
    c.insets.right = 0;
    this.getContentPane().add(borderLabel, c);

    borderField.setHorizontalAlignment(SwingConstants.LEFT);
    borderField.setNextFocusableComponent(padField);
    borderField.setDocument(borderDocument);
    borderField.setText("1");

    c.weightx = 0.0;
    c.anchor = GridBagConstraints.WEST;
    c.insets.left = 0;
    this.getContentPane().add(borderField, c);

    widthField.setNextFocusableComponent(pixelRadio);
    widthField.setDocument(widthDocument);
    widthField.setText("100");
    widthField.setHorizontalAlignment(SwingConstants.LEFT);
    c.anchor = GridBagConstraints.EAST;
    c.insets.left = 20;
    this.getContentPane().add(widthField, c);

    pixelRadio.setNextFocusableComponent(percentRadio);
    pixelRadio.setText(Languages.getString(87));
    pixelRadio.setActionCommand("pixelAction");
    pixelRadio.addActionListener(this);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.CENTER;
    c.insets.left = 5;
    c.insets.right = 20;
    this.getContentPane().add(pixelRadio, c);

    padLabel.setText(Languages.getString(31));
    c.gridwidth = 1;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.WEST;
    c.insets.left = 20;
    c.insets.right = 0;

    this.getContentPane().add(padLabel, c);

    padField.setNextFocusableComponent(spaceField);
    padField.setDocument(padDocument);
    padField.setText("1");
    padField.setHorizontalAlignment(SwingConstants.LEFT);
    c.weightx = 0.0;
    c.anchor = GridBagConstraints.CENTER;
    c.insets.left = 0;
    this.getContentPane().add(padField, c);

    // Empty placeholder under the width field, so the percent radio lines up in the same column as
    // the pixel radio above it.
    JPanel ph = new JPanel();
    this.getContentPane().add(ph, c);
    percentRadio.setText(Languages.getString(86));
    percentRadio.setNextFocusableComponent(colorBox);
    percentRadio.setSelected(true);
    percentRadio.setActionCommand("percentAction");
    percentRadio.addActionListener(this);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets.left = 5;
    c.insets.right = 20;
    this.getContentPane().add(percentRadio, c);
    buttonGroup.add(pixelRadio);
    buttonGroup.add(percentRadio);
    // Matches percentRadio being preselected; without this, widthUnit would stay 0 until the user
    // clicked a radio.
    widthUnit = 2;

    spaceLabel.setText(Languages.getString(33));
    c.gridwidth = 1;
    c.weightx = 1.0;
    c.insets.left = 20;
    c.insets.right = 0;

    this.getContentPane().add(spaceLabel, c);

    spaceField.setNextFocusableComponent(widthCheckBox);
    spaceField.setDocument(spaceDocument);
    spaceField.setText("1");
    spaceField.setHorizontalAlignment(SwingConstants.LEFT);
    c.weightx = 0.0;
    c.insets.left = 0;
    this.getContentPane().add(spaceField, c);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets.right = 20;
    // Fills the rest of the spacing row so the preview row starts fresh.
    this.getContentPane().add(new JPanel(), c);

    previewLabel.setText(Languages.getString(296));
    // Forces the preview label back to column 0; gridx is reset to RELATIVE just after, so later
    // components flow normally.
    c.gridx = 0;
    c.gridwidth = 1;

    c.insets.top = 14;
    c.insets.left = 20;
    c.insets.right = 0;
    this.getContentPane().add(previewLabel, c);

    c.gridx = GridBagConstraints.RELATIVE;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0;
    c.insets.left = 0;
    c.insets.right = 20;
    this.getContentPane().add(bottomSeparator, c);

    colorLabel.setText(Languages.getString(290) + ":");
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.WEST;
    c.insets.left = 20;
    c.insets.right = 0;
    this.getContentPane().add(colorLabel, c);

    ColorCellRenderer r = new ColorCellRenderer();
    colorBox.setRenderer(r);
    colorBox.setEditable(false);
    colorBox.setNextFocusableComponent(okButton);
    // Listening on the rebuilt combo lets actionPerformed open the chooser when the custom entry
    // is picked.
    colorBox.addActionListener(this);
    c.weightx = 0.0;
    c.anchor = GridBagConstraints.CENTER;
    c.insets.left = 0;
    this.getContentPane().add(colorBox, c);

    JComponent[] comps = {rowField, colField, pixelRadio, percentRadio,
      borderField, alignBox, padField, spaceField, colorBox};
    UIUtils.setPrefSize(comps, new Dimension(0, 0));

    c.gridx = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0;
    c.insets.left = 20;
    c.insets.right = 20;
    this.getContentPane().add(lowerSeparator, c);

    JPanel jbuttonPanel = new JPanel();

    okButton.setText(Languages.getString(200));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onOk(e);
      }
    });
    okButton.setNextFocusableComponent(cancelButton);
    okButton.setDefaultCapable(true);
    // Makes Enter trigger OK anywhere in the dialog.
    this.getRootPane().setDefaultButton(okButton);

    c.gridx = GridBagConstraints.RELATIVE;
    c.gridwidth = GridBagConstraints.REMAINDER;
    // A gridheight of 0 equals GridBagConstraints.REMAINDER, so the button panel takes the last
    // row.
    c.gridheight = 0;
    c.weightx = 0;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    c.insets.left = 0;
    c.insets.right = 20;

    cancelButton.setText(Languages.getString(29));
    cancelButton.addActionListener(closeListener);
    cancelButton.setNextFocusableComponent(rowField);
    UIUtils.setButtonPrefSize(okButton, cancelButton);

    // put the OK and Cancel buttons in an order appropriate for the platform.
    String vmVendor = System.getProperty("java.vm.vendor");
    // Any VM vendor string containing "apple", in any case, gets cancel-then-OK ordering; all
    // others get OK-then-cancel.
    if (vmVendor.toLowerCase().indexOf("apple") >= 0) {
      // Macintosh: cancel then OK
      jbuttonPanel.add(cancelButton);
      jbuttonPanel.add(Box.createHorizontalStrut(4));
      jbuttonPanel.add(okButton);
    } else {
      // Default for Windows and others: OK then cancel
      jbuttonPanel.add(okButton);
      jbuttonPanel.add(Box.createHorizontalStrut(4));
      jbuttonPanel.add(cancelButton);
    }

    getContentPane().add(jbuttonPanel, c);

    // The dialog is sized to its preferred layout before centring, so getSize below returns the
    // real packed size.
    pack();

    Dimension puSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension hSize = getSize();

    // The size is clamped to the screen so the centring offsets below are never negative.
    if (hSize.height > puSize.height) {
      hSize.height = puSize.height;
    }

    if (hSize.width > puSize.width) {
      hSize.width = puSize.width;
    }

    // The dialog is centred on the screen, for example a 400x300 dialog on a 1920x1080 screen goes
    // to (760, 390).
    setLocation((puSize.width - hSize.width) / 2,
      (puSize.height - hSize.height) / 2);
    setComponentNames();
  }

  /**
   * Sets the dialog result and closes the dialog
   *
   * @param e  ActionEvent
   */
  void onOk(ActionEvent e) {
    // Set before dispose so that a caller reading getResult after the modal dialog returns sees
    // OK.
    result = 0;
    dispose();
  }

  /**
   * Cancels the dialog
   *
   * @param e  ActionEvent
   */
  void onCancel(ActionEvent e) {
    result = 2;
    dispose();
  }

  /**
   * Gets the result attribute of the InsertTableDialog object
   *
   * @return   The result value.
   */
  public int getResult() {
    return result;
  }

  /**
   * Gets the tableSettings attribute of the InsertTableDialog object
   *
   * @return   The tableSettings value
   */
  public int[] getTableSettings() {
    // These stay -1 when no hex colour is selected, for example when the automatic entry is
    // chosen, so indices 8 to 10 all read -1.
    int red = -1;
    int green = -1;
    int blue = -1;

    // Only entries starting with "#" are parsed, whether fixed or added from the chooser;
    // StyleSheet turns "#008000" into red 0, green 128, blue 0.
    if (colorBox.getSelectedItem().toString().startsWith("#")) {
      StyleSheet ss = new StyleSheet();
      Color stuff = ss.stringToColor(colorBox.getSelectedItem().toString());
      red = stuff.getRed();
      green = stuff.getGreen();
      blue = stuff.getBlue();
    }

    // The layout is: 0 rows, 1 columns, 2 alignment index, 3 border, 4 padding, 5 spacing, 6
    // width, 7 width unit (0 none, 1 pixels, 2 percent), 8 to 10 red, green and blue.
    int[] tableSettings = new int[11];

    try {
      // An empty field or a value too large for an int throws NumberFormatException, so rows fall
      // back to 0 instead of failing.
      tableSettings[0] = Integer.parseInt(rowField.getText());
    } catch (Exception ex) {
      LOG.debug("Invalid row count.", ex);

      tableSettings[0] = 0;
    }

    try {
      tableSettings[1] = Integer.parseInt(colField.getText());
    } catch (Exception ex) {
      LOG.debug("Invalid col count.", ex);

      tableSettings[1] = 0;
    }

    tableSettings[2] = alignBox.getSelectedIndex();

    try {
      tableSettings[3] = Integer.parseInt(borderField.getText());
    } catch (Exception ex) {
      LOG.debug("Invalid border.", ex);

      // Border, padding and spacing fall back to -1 rather than 0, so a blank field stays distinct
      // from an explicit zero.
      tableSettings[3] = -1;
    }

    try {
      tableSettings[4] = Integer.parseInt(padField.getText());
    } catch (Exception ex) {
      LOG.debug("Invalid pad.", ex);

      tableSettings[4] = -1;
    }

    try {
      tableSettings[5] = Integer.parseInt(spaceField.getText());
    } catch (Exception ex) {
      LOG.debug("Invalid space", ex);

      tableSettings[5] = -1;
    }

    try {
      // Width is parsed even when the checkbox is cleared; in that case widthUnit is already 0.
      tableSettings[6] = Integer.parseInt(widthField.getText());
    } catch (Exception ex) {
      LOG.debug("Invalid width.", ex);

      tableSettings[6] = -1;
      // An unparsable width also clears the unit, so index 7 reads 0 along with the -1 width, and
      // the field stays 0 after this call.
      widthUnit = 0;
    }

    tableSettings[7] = widthUnit;

    tableSettings[8] = red;

    tableSettings[9] = green;
    tableSettings[10] = blue;
    return tableSettings;
  }

  /**
   * Handles all action events
   *
   * @param e  The action event.
   */
  public void actionPerformed(ActionEvent e) {
    // Colour handling runs only for combo events; the combo's action command does not match any of
    // the three commands below, so it falls through them.
    if (e.getSource() == colorBox) {
      // index 17 is the "custom" entry
      if (colorBox.getSelectedIndex() == 17) {
        // ColorChooserDialog is asked for its result right after construction; 0 is treated as the
        // user accepting a colour.
        ColorChooserDialog ccd = new ColorChooserDialog(InsertTableDialog.this);

        if (ccd.getResult() == 0) {
          Color newColor = ccd.getColor();

          // Each channel is turned to hex separately and padded to two digits, for example red 10,
          // green 200, blue 5 gives "a", "c8", "5", which become "#0ac805".
          String redPartOfColor = Integer.toString(newColor.getRed(), 16);
          String greenPartOfColor = Integer.toString(newColor.getGreen(), 16);
          String bluePartOfColor = Integer.toString(newColor.getBlue(), 16);

          if (redPartOfColor.length() < 2) {
            redPartOfColor = "0" + redPartOfColor;
          }

          if (greenPartOfColor.length() < 2) {
            greenPartOfColor = "0" + greenPartOfColor;
          }

          if (bluePartOfColor.length() < 2) {
            bluePartOfColor = "0" + bluePartOfColor;
          }

          // The new hex entry is appended and selected, so getTableSettings parses it like any
          // fixed colour.
          colorBox.addItem("#" + redPartOfColor + greenPartOfColor + bluePartOfColor);
          colorBox.setSelectedIndex(colorBox.getItemCount()-1);
        } else  {
          // On cancel, the previous selection comes back so the custom entry is never left
          // selected.
          colorBox.setSelectedIndex(lastColorIndex);
        }
      }

      // Recorded after any redirect above, so it holds the colour actually selected, never index
      // 17 after a chooser round trip.
      lastColorIndex = colorBox.getSelectedIndex();
    }
    if (e.getActionCommand().equals("widthAction")) {
      if (widthEnabled){
        widthEnabled = false;
        // The current unit is stashed and widthUnit is zeroed, so getTableSettings reports no unit
        // while width is disabled.
        savedWidthUnit = widthUnit;
        widthUnit = 0;
        widthField.setEnabled(false);
        percentRadio.setEnabled(false);
        pixelRadio.setEnabled(false);
        // The field is also made non-editable, except when EditorCommandHandler.isMrjRuntime is
        // set.
        if (!EditorCommandHandler.isMrjRuntime) {
          widthField.setEditable(false);
        }
      } else {
        widthEnabled = true;
        // Restores the unit that was active before the width was disabled.
        widthUnit = savedWidthUnit;
        widthField.setEnabled(true);
        percentRadio.setEnabled(true);
        pixelRadio.setEnabled(true);
        widthField.setEditable(true);
        // The background is reset from the look-and-feel's text field colour so the re-enabled
        // field looks editable again.
        Color c = UIManager.getColor("TextField.background");
        widthField.setBackground(c);
      }
    }
    if (e.getActionCommand().equals("pixelAction")){
      // The radio buttons share one ButtonGroup, so only one of these two commands reflects the
      // current selection.
      widthUnit = 1;
    }
    if (e.getActionCommand().equals("percentAction")) {
      widthUnit = 2;
    }
  }
}
