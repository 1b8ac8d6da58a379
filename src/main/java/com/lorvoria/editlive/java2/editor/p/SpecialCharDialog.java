/*
 * Builds a modal dialog that shows HTML character entities as a grid of buttons and gathers the
 * ones the user clicks into a preview label. Each click appends the button's entity to labelText
 * and shows it in previewLabel, and Clear strips the last appended entity again. OK sets result to
 * 0, while Cancel or Escape sets it to 2, and each of them disposes the dialog. A caller shows the
 * dialog, which blocks because it is modal, and then reads getResult() and getEnteredText().
 * Buttons, preview and returned text all cut off the same HTML prefix by its length, so that
 * prefix must stay identical from building through reading.
 */
package com.lorvoria.editlive.java2.editor.p;

import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.w3c.tidy.EntityTable;

/**
 * The dialog is its own listener for the character buttons. Action events append an entity, and
 * mouse enter and exit swap the button border to show hover.
 */
public class SpecialCharDialog extends JDialog implements MouseListener, ActionListener
{
  /**
   * Assigned in createButtonPanel. initLayout then makes it the root pane's default button, so
   * Enter confirms the dialog.
   */
  JButton okButton;
  // Layouts
  GridBagLayout charLayout = new GridBagLayout();
  GridBagLayout contentLayout = new GridBagLayout();
  GridBagLayout buttonLayout = new GridBagLayout();

  //Listeners
  private ActionListener cancelListener = new ActionListener()
                                          { public void actionPerformed(ActionEvent e) { onCancel(e); } };

  /**
   * Holds the entity from the last character click, for example "&copy;", without the prefix.
   */
  String selectedText = "";
  // 0 when OK was pressed, 2 when cancelled
  int result = 2;

  /**
   * Decides which characters get a button. Entities this font cannot display are left out of the
   * grid.
   */
  private Font displayFont;
  /**
   * Growing preview text: always htmlPrefix followed by every entity appended so far. It starts as
   * the prefix alone, which renders as an empty preview.
   */
  String labelText = "<html><body><font size=\"4\">";

  /**
   * Prepended to every button label so Swing renders it as HTML. It must contain no '&', because
   * removeLastEntity relies on that to stop at the prefix.
   */
  String htmlPrefix = "<html><body><font size=\"4\">";
  JLabel previewLabel;

  /**
   * initLayout is wrapped so that construction itself never throws. Any exception is printed to
   * the error stream and the constructor returns normally.
   */
  public SpecialCharDialog( Frame owner, Font f )
  {
    super(owner);
    displayFont = f;
    try
    {
      initLayout();
    }
    catch ( Exception ex )
    {
      ex.printStackTrace();
    }
  }

  /**
   * Initialize the GUI components i.e. build or layout the panel
   */
  private void initLayout() throws Exception
  {
    // register escape
    UIUtils.registerEscape(this, cancelListener);

    // When the mrj.version property is set and java.version starts with "1.3", a face attribute is
    // added. htmlPrefix is set to the same string so that later length-based cuts still remove
    // exactly the prefix. This must happen before createCharacterPanel, because the button texts
    // are built from htmlPrefix.
    if ( !(System.getProperty("mrj.version") == null) && System.getProperty("java.version").startsWith("1.3") )
    {
      labelText = "<html><body><font size=\"4\" face=\"lucida\">";
      htmlPrefix = labelText;
    }

    // Modal, so the caller's setVisible(true) returns only after onOk or onCancel disposes the
    // dialog.
    setModal(true);
    setResizable(false);
    getContentPane().setLayout(contentLayout);
    setTitle(Languages.getString(93));
    // The character panel spans both columns of row 0. The preview and the button panel share row
    // 1 beneath it.
    JPanel charPanel = createCharacterPanel();
    getContentPane().add(charPanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
                                                           , GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                                                           new Insets(20, 20, 14, 20), 0, 0));
    // Starts with the bare prefix, so the preview is blank until the first click.
    previewLabel = new JLabel(labelText);
    previewLabel.setPreferredSize(new Dimension( 150, 25 ));
    previewLabel.setBackground(Color.white);
    previewLabel.setVisible(true);
    previewLabel.setOpaque(true);
    getContentPane().add(previewLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                                              , GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                                              new Insets(0, 20, 20, 10), 0, 0));
    // Add the buttons
    JPanel buttonPanel = createButtonPanel();
    getContentPane().add(buttonPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                                                             , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                             new Insets(0, 0, 20, 20), 0, 0));

    okButton.setDefaultCapable(true);
    getRootPane().setDefaultButton(okButton);

    //Size the dialog
    pack();

    // Clamps the packed size to the screen, then centres it. For example, a 1024x768 screen and a
    // 500x300 dialog place the dialog at (262, 234).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = getSize();
    //Make sure that the frame is no larger than the screen
    if (frameSize.height > screenSize.height)
    {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width)
    {
      frameSize.width = screenSize.width;
    }

    // Place the dialog in the center of the screen
    setLocation((screenSize.width - frameSize.width) / 2,
                (screenSize.height - frameSize.height) / 2);

  }

  /**
   * Create the panel to display Special Chars
   */
  private JPanel createCharacterPanel()
  {

    // Every entity string below is htmlPrefix plus the entity, and each one ends in ';'. The loop
    // further down relies on that shape.
    JPanel charPanel = new JPanel();
    /*** Add special characters here **************************************************/

    Vector chars = new Vector();
    chars.add(htmlPrefix + "&acute;");
    chars.add(htmlPrefix + "&uml;");
    chars.add(htmlPrefix + "&amp;");
    chars.add(htmlPrefix + "&quot;");
    chars.add(htmlPrefix + "&brvbar;");
    chars.add(htmlPrefix + "&copy;");
    chars.add(htmlPrefix + "&reg;");
    chars.add(htmlPrefix + "&#8482;");

    chars.add(htmlPrefix + "&cent;");
    chars.add(htmlPrefix + "&#8364;");
    chars.add(htmlPrefix + "&pound;");
    chars.add(htmlPrefix + "&yen;");
    chars.add(htmlPrefix + "&curren;");
    chars.add(htmlPrefix + "&deg;");
    chars.add(htmlPrefix + "&divide;");
    chars.add(htmlPrefix + "&plusmn;");
    chars.add(htmlPrefix + "&times;");
    chars.add(htmlPrefix + "&cedil;");
    chars.add(htmlPrefix + "&frac12;");
    chars.add(htmlPrefix + "&frac14;");
    chars.add(htmlPrefix + "&frac34;");
    chars.add(htmlPrefix + "&lt;");
    chars.add(htmlPrefix + "&gt;");
    chars.add(htmlPrefix + "&laquo;");
    chars.add(htmlPrefix + "&raquo;");
    chars.add(htmlPrefix + "&iquest;");
    chars.add(htmlPrefix + "&macr;");
    chars.add(htmlPrefix + "&micro;");
    chars.add(htmlPrefix + "&middot;");
    chars.add(htmlPrefix + "&not;");
    chars.add(htmlPrefix + "&ordf;");
    chars.add(htmlPrefix + "&ordm;");
    chars.add(htmlPrefix + "&para;");
    chars.add(htmlPrefix + "&sect;");
    chars.add(htmlPrefix + "&shy;");
    chars.add(htmlPrefix + "&szlig;");
    chars.add(htmlPrefix + "&sup1;");
    chars.add(htmlPrefix + "&sup2;");
    chars.add(htmlPrefix + "&sup3;");

    // Arrows
    chars.add(htmlPrefix + "&#8592;");
    chars.add(htmlPrefix + "&#8593;");
    chars.add(htmlPrefix + "&#8594;");
    chars.add(htmlPrefix + "&#8595;");
    chars.add(htmlPrefix + "&#8596;");
    chars.add(htmlPrefix + "&#8658;");
    chars.add(htmlPrefix + "&#8660;");
    // operators
    chars.add(htmlPrefix + "&#8704;");
    chars.add(htmlPrefix + "&#8706;");
    chars.add(htmlPrefix + "&#8707;");
    chars.add(htmlPrefix + "&#8711;");
    chars.add(htmlPrefix + "&#8712;");
    chars.add(htmlPrefix + "&#8715;");
    chars.add(htmlPrefix + "&#8719;");
    chars.add(htmlPrefix + "&#8721;");
    chars.add(htmlPrefix + "&#8730;");
    chars.add(htmlPrefix + "&#8733;");
    chars.add(htmlPrefix + "&#8734;");
    chars.add(htmlPrefix + "&#8736;");
    chars.add(htmlPrefix + "&#8743;");
    chars.add(htmlPrefix + "&#8744;");
    chars.add(htmlPrefix + "&#8745;");
    chars.add(htmlPrefix + "&#8746;");
    chars.add(htmlPrefix + "&#8747;");
    chars.add(htmlPrefix + "&#8756;");
    chars.add(htmlPrefix + "&#8764;");
    chars.add(htmlPrefix + "&#8776;");
    chars.add(htmlPrefix + "&#8800;");
    chars.add(htmlPrefix + "&#8801;");
    chars.add(htmlPrefix + "&#8804;");
    chars.add(htmlPrefix + "&#8805;");
    chars.add(htmlPrefix + "&#8834;");
    chars.add(htmlPrefix + "&#8835;");
    chars.add(htmlPrefix + "&#8838;");
    chars.add(htmlPrefix + "&#8839;");
    chars.add(htmlPrefix + "&#8853;");
    chars.add(htmlPrefix + "&#8869;");

    // Other
    chars.add(htmlPrefix + "&#9674;");
    chars.add(htmlPrefix + "&#9824;");
    chars.add(htmlPrefix + "&#9827;");
    chars.add(htmlPrefix + "&#9829;");
    chars.add(htmlPrefix + "&#9830;");

    // Greek
    chars.add(htmlPrefix + "&#913;"); 
    chars.add(htmlPrefix + "&#914;"); 
    chars.add(htmlPrefix + "&#915;"); 
    chars.add(htmlPrefix + "&#916;"); 
    chars.add(htmlPrefix + "&#917;"); 
    chars.add(htmlPrefix + "&#918;"); 
    chars.add(htmlPrefix + "&#919;"); 
    chars.add(htmlPrefix + "&#920;"); 
    chars.add(htmlPrefix + "&#921;"); 
    chars.add(htmlPrefix + "&#922;"); 
    chars.add(htmlPrefix + "&#923;"); 
    chars.add(htmlPrefix + "&#924;"); 
    chars.add(htmlPrefix + "&#925;"); 
    chars.add(htmlPrefix + "&#926;"); 
    chars.add(htmlPrefix + "&#927;"); 
    chars.add(htmlPrefix + "&#928;"); 
    chars.add(htmlPrefix + "&#929;"); 
    chars.add(htmlPrefix + "&#931;"); 
    chars.add(htmlPrefix + "&#932;"); 
    chars.add(htmlPrefix + "&#933;"); 
    chars.add(htmlPrefix + "&#934;"); 
    chars.add(htmlPrefix + "&#935;"); 
    chars.add(htmlPrefix + "&#936;"); 
    chars.add(htmlPrefix + "&#937;"); 

    chars.add(htmlPrefix + "&#945;"); 
    chars.add(htmlPrefix + "&#946;"); 
    chars.add(htmlPrefix + "&#947;"); 
    chars.add(htmlPrefix + "&#948;"); 
    chars.add(htmlPrefix + "&#949;"); 
    chars.add(htmlPrefix + "&#950;"); 
    chars.add(htmlPrefix + "&#951;"); 
    chars.add(htmlPrefix + "&#952;"); 
    chars.add(htmlPrefix + "&#953;"); 
    chars.add(htmlPrefix + "&#954;"); 
    chars.add(htmlPrefix + "&#955;"); 
    chars.add(htmlPrefix + "&#956;"); 
    chars.add(htmlPrefix + "&#957;"); 
    chars.add(htmlPrefix + "&#958;"); 
    chars.add(htmlPrefix + "&#959;"); 
    chars.add(htmlPrefix + "&#960;"); 
    chars.add(htmlPrefix + "&#961;"); 
    chars.add(htmlPrefix + "&#963;"); 
    chars.add(htmlPrefix + "&#964;"); 
    chars.add(htmlPrefix + "&#965;"); 
    chars.add(htmlPrefix + "&#966;"); 
    chars.add(htmlPrefix + "&#967;"); 
    chars.add(htmlPrefix + "&#968;"); 
    chars.add(htmlPrefix + "&#969;"); 

    // Accented letters
    chars.add(htmlPrefix + "&Aacute;");
    chars.add(htmlPrefix + "&aacute;");
    chars.add(htmlPrefix + "&Acirc;");
    chars.add(htmlPrefix + "&acirc;");
    chars.add(htmlPrefix + "&AElig;");
    chars.add(htmlPrefix + "&aelig;");
    chars.add(htmlPrefix + "&Agrave;");
    chars.add(htmlPrefix + "&agrave;");
    chars.add(htmlPrefix + "&Aring;");
    chars.add(htmlPrefix + "&aring;");
    chars.add(htmlPrefix + "&Atilde;");
    chars.add(htmlPrefix + "&atilde;");
    chars.add(htmlPrefix + "&Auml;");
    chars.add(htmlPrefix + "&auml;");
    chars.add(htmlPrefix + "&Ccedil;");
    chars.add(htmlPrefix + "&ccedil;");
    chars.add(htmlPrefix + "&Eacute;");
    chars.add(htmlPrefix + "&eacute;");
    chars.add(htmlPrefix + "&Ecirc;");
    chars.add(htmlPrefix + "&ecirc;");
    chars.add(htmlPrefix + "&Egrave;");
    chars.add(htmlPrefix + "&egrave;");
    chars.add(htmlPrefix + "&ETH;");
    chars.add(htmlPrefix + "&eth;");
    chars.add(htmlPrefix + "&Euml;");
    chars.add(htmlPrefix + "&euml;");
    chars.add(htmlPrefix + "&Iacute;");
    chars.add(htmlPrefix + "&iacute;");
    chars.add(htmlPrefix + "&Icirc;");
    chars.add(htmlPrefix + "&icirc;");
    chars.add(htmlPrefix + "&iexcl;");
    chars.add(htmlPrefix + "&Igrave;");
    chars.add(htmlPrefix + "&igrave;");
    chars.add(htmlPrefix + "&Iuml;");
    chars.add(htmlPrefix + "&iuml;");
    chars.add(htmlPrefix + "&Ntilde;");
    chars.add(htmlPrefix + "&ntilde;");
    chars.add(htmlPrefix + "&Oacute;");
    chars.add(htmlPrefix + "&oacute;");
    chars.add(htmlPrefix + "&Ocirc;");
    chars.add(htmlPrefix + "&ocirc;");
    chars.add(htmlPrefix + "&Ograve;");
    chars.add(htmlPrefix + "&ograve;");
    chars.add(htmlPrefix + "&Oslash;");
    chars.add(htmlPrefix + "&oslash;");
    chars.add(htmlPrefix + "&Otilde;");
    chars.add(htmlPrefix + "&otilde;");
    chars.add(htmlPrefix + "&Ouml;");
    chars.add(htmlPrefix + "&ouml;");
    chars.add(htmlPrefix + "&THORN;");
    chars.add(htmlPrefix + "&thorn;");
    chars.add(htmlPrefix + "&Uacute;");
    chars.add(htmlPrefix + "&uacute;");
    chars.add(htmlPrefix + "&Ucirc;");
    chars.add(htmlPrefix + "&ucirc;");
    chars.add(htmlPrefix + "&Ugrave;");
    chars.add(htmlPrefix + "&ugrave;");
    chars.add(htmlPrefix + "&Uuml;");
    chars.add(htmlPrefix + "&uuml;");
    chars.add(htmlPrefix + "&Yacute;");
    chars.add(htmlPrefix + "&yacute;");
    chars.add(htmlPrefix + "&yuml;");
/************************************************************************************/

    charPanel.setLayout(charLayout);
    // index and row give each displayed button's grid cell. They advance only when a button is
    // actually added, so skipped entities leave no gaps.
    Enumeration charList = chars.elements();
    int index = 0;
    int row = 0;
    JButton tempButton;
    Dimension charButtonSize = new Dimension(20, 30);
    // Maps an entity name such as "&copy" to its character code, so the font can be asked whether
    // it has a glyph.
    EntityTable parser = EntityTable.getDefaultEntityTable();

    while ( charList.hasMoreElements() )
    {
      String currentString = (String)charList.nextElement();
      // Entity without the HTML prefix and the trailing ';'
      String unicodeVal = currentString.substring(htmlPrefix.length(), currentString.length()-1);
      // The code is cast to char before the check, so only its low 16 bits are tested. If the font
      // lacks the glyph, no button is created and the entity is skipped silently.
      if( displayFont.canDisplay((char)parser.entityCode(unicodeVal)) )
      {
        // The button text keeps the prefix so the entity renders as its character. actionPerformed
        // later cuts the prefix back off to recover the entity.
        tempButton = new JButton(currentString);
        tempButton.setBorder(BorderFactory.createLineBorder(Color.black));
        tempButton.setBackground(Color.white);
        tempButton.setContentAreaFilled(false);
        tempButton.setOpaque(true);
        tempButton.setBorderPainted(true);
        // Preferred, minimum and maximum sizes are all set to 20x30. GridBagLayout therefore keeps
        // every cell the same size.
        tempButton.setPreferredSize(charButtonSize);
        tempButton.setMinimumSize(charButtonSize);
        tempButton.setMaximumSize(charButtonSize);
        // This object handles the mouse events for hover borders and the action events for clicks.
        // Only these buttons register it, which is what makes the casts in those handlers hold.
        tempButton.addMouseListener(this);
        tempButton.addActionListener(this);

        charPanel.add(tempButton, new GridBagConstraints(index, row, 1, 1, 0.0, 0.0
                                                    , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0, 0));
        // Wraps after 20 buttons per row. For example, the 21st displayed button lands at column
        // 0, row 1, and the 41st at column 0, row 2.
        if (++index == 20)
        {
          index = 0;
          row++;
        }
      }
    }

    return charPanel;
  } // end private JPanel createCharacterPanel

  /**
   * Create the panel for the OK, Cancel and Clear buttons
   */
  private JPanel createButtonPanel()
  {
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(buttonLayout);

    // The Cancel button uses the same listener as the Escape key.
    JButton cancelButton = new JButton(Languages.getString(29));
    cancelButton.setName("cancelButton");
    cancelButton.setVisible(true);
    cancelButton.addActionListener(cancelListener);
    buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                                            , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                            new Insets(0, 0, 0, 5), 0, 0));

    // Stored in the field rather than a local, because initLayout needs it afterwards for the
    // default button.
    okButton = new JButton(Languages.getString(200));
    okButton.setName("okButton");
    okButton.addActionListener(new ActionListener()
                                                          { public void actionPerformed(ActionEvent e) { onOk(e); } });
    buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                                        , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                        new Insets(0, 0, 0, 5), 0, 0));
    JButton clearButton = new JButton(Languages.getString(41));
    clearButton.setName("clearButton");
    clearButton.addActionListener(new ActionListener()
                                                      { public void actionPerformed(ActionEvent e) { onClear(e); } });

    // Gives all three buttons the same preferred size.
    UIUtils.setPrefSize(new JComponent[]{okButton, cancelButton, clearButton},UIUtils.BUTTON_SIZE);


    // Re-adding a component moves it, so these adds decide the final order. With mrj.version set,
    // OK ends in column 2 and Cancel in column 1. Otherwise the two are swapped. Clear always
    // takes column 0.
    if ( !(System.getProperty("mrj.version") == null) )
    {
      buttonPanel.add(okButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                                          , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                          new Insets(0, 0, 0, 5), 0, 0));
      buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                                              , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                              new Insets(0, 0, 0, 5), 0, 0));
    }
    else
    {
      buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                                          , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                          new Insets(0, 0, 0, 5), 0, 0));
      buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                                              , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                              new Insets(0, 0, 0, 5), 0, 0));
    }

    buttonPanel.add(clearButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                          , GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                          new Insets(0, 0, 0, 5), 0, 0));
    return buttonPanel;
  } // end private JPanel createButtonPanel

  /**
   * Closing the window by other means also leaves result at 2. Only onOk changes it.
   */
  private void onCancel(ActionEvent e)
  {
    // The preview text is kept, so getEnteredText still returns it after a cancel.
    result = 2;
    dispose();
  }

  /*
   * Marks the dialog as confirmed and disposes it; getResult() then
   * returns 0.
   */
  private void onOk(ActionEvent e)
  {
    result = 0;
    dispose();
  }

  /*
   * Removes the last entered entity from the preview.
   */
  private void onClear(ActionEvent e)
  {
    // selectedText is left as it was. Only the preview text shrinks.
    removeLastEntity();
  }

  /**
   * Returns 0 after OK and 2 otherwise. It is meant to be read once the modal show has returned.
   */
  public int getResult()
  {
    return result;
  }

  /**
   * Returns the preview text without htmlPrefix, for example "&lt;&copy;". It is an empty string
   * if nothing was picked or everything was cleared. The text is returned whether or not OK was
   * pressed, so callers should check getResult() first.
   */
  public String getEnteredText()
  {
    // Uses the same condition as initLayout, so the face wrapping appears only when the prefix was
    // changed. For example, a preview of prefix+"&copy;" is returned as "&copy;" wrapped in a
    // Lucida font tag.
    if ( !(System.getProperty("mrj.version") == null) && System.getProperty("java.version").startsWith("1.3") )
    {
      return "<font face=\"Lucida\">" + labelText.substring(htmlPrefix.length()) + "</font>";
    }
    else
    {
      // labelText always starts with htmlPrefix, so this cut leaves just the appended entities.
      // The result is empty when none remain.
      return labelText.substring(htmlPrefix.length());
    }
  }

  public void mouseClicked(MouseEvent e){}

  public void actionPerformed(ActionEvent e){
    // Only the character buttons register this listener, so the source is always one of them.
    // Their text is htmlPrefix plus the entity, so the cut leaves just the entity, for example
    // "&copy;".
    selectedText = (((JButton)e.getSource()).getText()).substring(htmlPrefix.length());
    // Appends the entity at the end of the preview. Repeated clicks on the same button add it
    // again each time.
    appendEntity(selectedText);
  }

  public void mouseEntered(MouseEvent e)
  {
   ((JButton)e.getComponent()).setBorder(BorderFactory.createLineBorder(UIManager.getColor("Tree.selectionBackground"), 2));
  }
  public void mouseExited(MouseEvent e)
  {
    ((JButton)e.getComponent()).setBorder(BorderFactory.createLineBorder(Color.black));
  }
  public void mousePressed(MouseEvent e){}
  public void mouseReleased(MouseEvent e){}

  private void appendEntity(String s)
  {
    // Unbounded concatenation: every click grows the text, and only Clear shortens it.
    labelText = labelText + s;
    // The label re-renders the whole HTML string on each change.
    previewLabel.setText(labelText);
  }

  private void removeLastEntity()
  {
    // Every appended entity starts with '&', so this removes exactly the last one. For example,
    // prefix+"&lt;&copy;" becomes prefix+"&lt;". Once only the prefix is left, no '&' is found and
    // nothing changes.
    int index = labelText.lastIndexOf('&');
    if( index == -1 )
    {
      return;
    }
    // Keeps everything before the last '&'. The result therefore still begins with htmlPrefix,
    // which the length cut in getEnteredText relies on.
    labelText = (labelText.substring(0, index));
    previewLabel.setText(labelText);
  }
} // end public class SpecialCharDialog extends JDialog
