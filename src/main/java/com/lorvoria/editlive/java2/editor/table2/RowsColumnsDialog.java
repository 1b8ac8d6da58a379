/*
 * Shows a modal dialog where the user picks rows or columns, enters a count, chooses one of two
 * positions, and confirms with OK or Cancel. The constructor builds and centres the dialog. The
 * dialog listens to its own buttons: switching between rows and columns relabels the count label
 * and the two position radios, and OK or Cancel records the result and disposes the dialog. After
 * `setVisible(true)` returns, the caller reads `getResult`, then `getColumnsSelected`,
 * `getAlignment` and `getNumber`, which read the widgets' final state.
 */
package com.lorvoria.editlive.java2.editor.table2;

import com.lorvoria.editlive.common.DigitsOnlyDocument;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

/**
 * The dialog is its own `ActionListener` and tells its buttons apart only by the action command
 * strings set in `initialize`.
 */
public class RowsColumnsDialog extends JDialog implements ActionListener
{
   GridBagLayout layout = new GridBagLayout();
   JRadioButton rowsButton = new JRadioButton();
   JRadioButton columnsButton = new JRadioButton();
   JLabel countLabel = new JLabel();
   JTextField numberField = new JTextField();
   DigitsOnlyDocument numberDocument = new DigitsOnlyDocument();
   JLabel numberLabel = new JLabel();
    JRadioButton topRadio = new JRadioButton();
    JRadioButton bottomRadio = new JRadioButton();
   JButton okButton = new JButton();
   JButton cancelButton = new JButton();
   JSeparator topSeparator = new JSeparator();
   JSeparator bottomSeparator = new JSeparator();

   /**
    * `rowsButton` is selected before the grouping and a `ButtonGroup` never lets the user deselect
    * both, so exactly one of rows or columns is selected from then on.
    */
   ButtonGroup rowsGroup = new ButtonGroup();
   ButtonGroup alignGroup = new ButtonGroup();

   Dimension prefSize;
   /**
    * Starts as `CANCEL_OPTION`, so closing the dialog by any path other than OK leaves the caller
    * seeing a cancel.
    */
   int result = JOptionPane.CANCEL_OPTION;

   public RowsColumnsDialog(JTextPane owner)
   {
      // The dialog is owned by the frame that contains the text pane. Any exception from
      // `initialize` is only printed, so the dialog may come back partly built.
      super(JOptionPane.getFrameForComponent(owner));
      try
      {
         initialize();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   private void initialize() throws Exception
   {
      // Because the dialog is modal, the caller's `setVisible(true)` blocks until
      // `actionPerformed` disposes the dialog.
      this.setModal(true);
      this.setResizable(false);
      this.setTitle(Languages.getString(92));
      rowsButton.setText(Languages.getString(215));
      rowsButton.setSelected(true);
      rowsButton.setActionCommand("rowsAction");
      rowsButton.addActionListener(this);

      this.getContentPane().setLayout(layout);
      columnsButton.setText(Languages.getString(267));
      columnsButton.setActionCommand("colsAction");
      columnsButton.addActionListener(this);
      rowsGroup.add(rowsButton);
      rowsGroup.add(columnsButton);
      // size the label to fit the wider of its two texts
      countLabel.setText(Languages.getString(118));
      prefSize = countLabel.getPreferredSize();
      // The text set last is the one `rowsAction` sets, which matches `rowsButton` being selected
      // at start.
      countLabel.setText(Languages.getString(119));
      // For example, preferred widths of 80 and 95 give a fixed width of 95, so switching texts
      // never changes the layout.
      prefSize = new Dimension((int)Math.max(prefSize.getWidth(), countLabel.getPreferredSize().getWidth()), (int)prefSize.getHeight());
      countLabel.setPreferredSize(prefSize);
      numberField.setHorizontalAlignment(SwingConstants.TRAILING);
      numberField.setDocument(numberDocument);
      // With the field left untouched, `getNumber` returns 1.
      numberField.setText("1");
      numberLabel.setText(Languages.getString(106));
      topRadio.setText(Languages.getString(13));
      topRadio.setSelected(true);
      bottomRadio.setText(Languages.getString(21));
      alignGroup.add(topRadio);
      alignGroup.add(bottomRadio);
      okButton.setText(Languages.getString(200));
      okButton.setActionCommand("okAction");
      okButton.addActionListener(this);
      cancelButton.setText(Languages.getString(29));
      cancelButton.setActionCommand("cancelAction");
      cancelButton.addActionListener(this);
      UIUtils.registerEscape(this, this);
      UIUtils.setButtonPrefSize(cancelButton, okButton);


      JPanel buttonPanel = new JPanel();
      okButton.setDefaultCapable(true);
      // Makes Enter fire OK, which goes through `actionPerformed` as `okAction`.
      getRootPane().setDefaultButton(okButton);

      this.getContentPane().setLayout(new GridBagLayout());
      // One constraints object is reused for every `add`, and `GridBagLayout` copies it on each
      // `add`. A field set here keeps its value for later components until it is reassigned; for
      // example, `insets.bottom` of 20 is set only before `buttonPanel` and so applies to it
      // alone.
      GridBagConstraints labelConstraints = new GridBagConstraints();

      // Add the action group stuff at the top
      labelConstraints.gridwidth = 2;
      labelConstraints.fill = GridBagConstraints.HORIZONTAL;
      labelConstraints.insets.top = 20;
      labelConstraints.insets.left = 20;
      this.getContentPane().add(rowsButton, labelConstraints);
      labelConstraints.insets.left = 14;
      labelConstraints.insets.right = 20;
      this.getContentPane().add(columnsButton, labelConstraints);

      labelConstraints.gridx = 0;
      labelConstraints.insets.top = 8;
      labelConstraints.insets.left = 20;
      labelConstraints.insets.right = 0;
      this.getContentPane().add(countLabel, labelConstraints);
      labelConstraints.gridx = 2;
      labelConstraints.gridwidth = GridBagConstraints.REMAINDER;
      labelConstraints.insets.left = 0;
      labelConstraints.insets.right = 20;
      this.getContentPane().add(numberField, labelConstraints);

      labelConstraints.gridx = GridBagConstraints.RELATIVE;
      labelConstraints.gridwidth = 1;
      labelConstraints.insets.top = 14;
      labelConstraints.insets.left = 20;
      labelConstraints.insets.right = 0;
      this.getContentPane().add(numberLabel, labelConstraints);
      labelConstraints.gridwidth = GridBagConstraints.REMAINDER;
      labelConstraints.insets.left = 0;
      labelConstraints.insets.right = 20;
      this.getContentPane().add(topSeparator, labelConstraints);
      labelConstraints.gridx = 0;
      labelConstraints.anchor = GridBagConstraints.WEST;
      labelConstraints.fill = GridBagConstraints.NONE;
      labelConstraints.insets.left = 20;
      this.getContentPane().add(topRadio, labelConstraints);
      labelConstraints.gridx = GridBagConstraints.RELATIVE;
      labelConstraints.insets.top = 6;
      this.getContentPane().add(bottomRadio, labelConstraints);

      labelConstraints.anchor = GridBagConstraints.CENTER;
      labelConstraints.fill = GridBagConstraints.HORIZONTAL;
      labelConstraints.gridwidth = GridBagConstraints.REMAINDER;
      labelConstraints.insets.top = 14;
      this.getContentPane().add(bottomSeparator, labelConstraints);
      // on Mac runtimes (mrj.version set) Cancel is placed before OK
      if (System.getProperty("mrj.version") != null) {
         buttonPanel.add(cancelButton);
         buttonPanel.add(Box.createHorizontalStrut(6));
         buttonPanel.add(okButton);
      } else {
         buttonPanel.add(okButton);
         buttonPanel.add(Box.createHorizontalStrut(6));
         buttonPanel.add(cancelButton);
      }

      labelConstraints.gridx = GridBagConstraints.RELATIVE;
      labelConstraints.gridwidth = GridBagConstraints.REMAINDER;
      labelConstraints.anchor = GridBagConstraints.EAST;
      labelConstraints.fill = GridBagConstraints.NONE;
      labelConstraints.insets.bottom = 20;
      labelConstraints.insets.right = 20;
      this.getContentPane().add(buttonPanel, labelConstraints);
      pack();

      // The size is clamped to the screen so the centring offsets cannot go negative. For example,
      // a 300x200 dialog on a 1024x768 screen is placed at (362, 284).
      Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frmSize = this.getSize();

      if (frmSize.height > scrSize.height)
      {
         frmSize.height = scrSize.height;
      }
      if (frmSize.width > scrSize.width)
      {
         frmSize.width = scrSize.width;
      }

      // center the dialog on the screen
      this.setLocation((scrSize.width - frmSize.width) / 2, (scrSize.height - frmSize.height) / 2);

       setComponentNames();
   }

    /**
     * <p> Adds the required names to the components of RowsColumnsDialog </p>
     */
    public void setComponentNames(){
        // These names are fixed strings, unlike the localized texts, so a lookup by component name
        // works in any language.
        rowsButton.setName("rowsRadio");
        columnsButton.setName("columnsRadio");
        numberField.setName("numberField");
        topRadio.setName("radioTop");
        bottomRadio.setName("radioBottom");
        okButton.setName("jbtnOk");
        cancelButton.setName("jbtnCancel");
    }

   public void actionPerformed(ActionEvent evt)
   {
      // A null command is handled the same as `cancelAction`. A non-null command other than the
      // four set in `initialize` does nothing.
      if (evt.getActionCommand() != null && !evt.getActionCommand().equals("cancelAction"))
      {
         if (evt.getActionCommand().equals("rowsAction"))
         {

            // Only the texts change; whichever position radio is selected stays selected.
            countLabel.setText(Languages.getString(119));
            topRadio.setText(Languages.getString(13));
            bottomRadio.setText(Languages.getString(21));
         }
         else if (evt.getActionCommand().equals("colsAction"))
         {

            countLabel.setText(Languages.getString(118));
            topRadio.setText(Languages.getString(98));
            bottomRadio.setText(Languages.getString(270));
         }
         else if (evt.getActionCommand().equals("okAction"))
         {
            // `dispose` ends the modal loop, so the caller resumes with `result` already set to
            // OK.
            result = JOptionPane.OK_OPTION;
            this.dispose();
         }
      }
      else
      {
         result = JOptionPane.CANCEL_OPTION;
         this.dispose();
      }
   }

   /**
    * Returns `OK_OPTION` only after OK was pressed, and `CANCEL_OPTION` otherwise.
    */
   public int getResult()
   {
      return result;
   }

   public int getColumnsSelected()
   {
      // Returns 1 when columns are selected and 0 when rows are.
      int columnsSelected = 0;
      if (columnsButton.isSelected())
      {
         columnsSelected = 1;
      }
      return columnsSelected;
   }

   public int getAlignment()
   {
      // Returns 1 whenever `bottomRadio` is selected, in either mode, and 0 otherwise. For
      // example, rows with the bottom option gives 1, and columns with the top option gives 0.
      int alignment = 0;
      if (rowsButton.isSelected() && bottomRadio.isSelected())
      {
         alignment = 1;
      }
      else if (columnsButton.isSelected() && bottomRadio.isSelected())
      {
         alignment = 1;
      }
      else if (columnsButton.isSelected() && topRadio.isSelected())
      {
         alignment = 0;
      }
      return alignment;
   }

   public int getNumber()
   {
      // Empty text or a number beyond int range is not a usable count, so 0 is returned for it.
      try
      {
         // The parse uses the field's whole text, so text that is not a valid integer throws and
         // falls through to the catch.
         return (new Integer(numberField.getText())).intValue();
      }
      catch (NumberFormatException e)
      {
         return 0;
      }
   }

}
