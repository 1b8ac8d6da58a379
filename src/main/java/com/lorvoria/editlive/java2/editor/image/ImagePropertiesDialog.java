/*
 * Modal dialog for editing an image's HTML attributes. The constructor builds the form and then
 * fills it from a table of string-keyed attributes; the caller shows the dialog and afterwards
 * reads getResult and getAttributes. While the form is built, the image is downloaded to learn its
 * natural size. When that succeeds the keep-aspect check box is usable, and while it is ticked,
 * edits to width or height rewrite the other field through the document listener methods.
 * getAttributes returns a table keyed by HTML.Attribute constants, with the marker blank standing
 * for most empty fields.
 */
package com.lorvoria.editlive.java2.editor.image;

import com.lorvoria.editlive.common.DigitsOnlyDocument;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.http.HttpLoader;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImagePropertiesDialog
        extends JDialog
        implements DocumentListener
{
    private static final Log log = LogFactory.getLog(ImagePropertiesDialog.class.getName());
    
    /**
     * Stays CANCEL_OPTION unless OK is pressed, so any other way of closing reads as a cancel.
     */
    int result = JOptionPane.CANCEL_OPTION;
    /**
     * Input table with lower-case string keys and String values; buildLayout reads src, width and
     * height from it, and the constructor reads the rest.
     */
    private Hashtable attributes;
    JLabel srcLabel = new JLabel();
    JLabel layoutLabel = new JLabel();
    JLabel alignLabel = new JLabel();
    JLabel horizSpaceLabel = new JLabel();
    JLabel vertSpaceLabel = new JLabel();
    JComboBox alignmentCombo = new JComboBox();
    JTextField borderField = new JTextField();
    JTextField horizSpaceField = new JTextField(4);
    JTextField vertSpaceField = new JTextField();
    JTextField srcField = new JTextField();
    JCheckBox specSizeCheck = new JCheckBox();
    JLabel borderLabel = new JLabel();
    JTextField widthField = new JTextField();
    JLabel sizeLabel = new JLabel();
    JTextField heightField = new JTextField();
    JLabel widthLabel = new JLabel();
    JTextField altField = new JTextField();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();
    /**
     * Models for the five numeric fields, installed in buildLayout; only the width and height ones
     * also carry this dialog as a document listener.
     */
    DigitsOnlyDocument widthDocument = new DigitsOnlyDocument();
    DigitsOnlyDocument heightDocument = new DigitsOnlyDocument();
    DigitsOnlyDocument borderDocument = new DigitsOnlyDocument();
    DigitsOnlyDocument horizSpaceDocument = new DigitsOnlyDocument();
    DigitsOnlyDocument vertSpaceDocument = new DigitsOnlyDocument();
    JSeparator altDivider = new JSeparator();
    JLabel heightLabel = new JLabel();
    JSeparator sizeDivider = new JSeparator();
    JLabel aspectLabel = new JLabel();
    JLabel altLabel = new JLabel();
    JSeparator layoutDivider = new JSeparator();
    JSeparator lineDivider = new JSeparator();

    /**
     * Shared by the Cancel button and UIUtils.registerEscape; onCancel only disposes, so result
     * keeps its CANCEL_OPTION value.
     */
    private ActionListener closeListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent evt)
        {
            onCancel(evt);
        }
    };

    /**
     * Created in buildLayout rather than at field initialisation, so it is null until buildLayout
     * runs; it can only become enabled or ticked when imageSize was loaded.
     */
    private JCheckBox keepAspectCheck;

    private EditorCommandHandler commandHandler;

    /**
     * Natural pixel size of the image from loadImageSize, or null when it could not be determined;
     * keepAspectRatio divides by its width and height.
     */
    private Dimension imageSize;

    /**
     * Base URL against which a src without a colon is resolved in loadImageSize.
     */
    private String baseUrl;

    /**
     * Any exception thrown while building or filling the form is printed, leaving the dialog
     * partly filled rather than failing the caller.
     */
    public ImagePropertiesDialog(EditorCommandHandler commandHandler, Frame frame, Hashtable attributes,
                                 String baseUrl)
    {
        super(frame);
        this.commandHandler = commandHandler;
        this.baseUrl = baseUrl;

        try
        {
            // Must be assigned before buildLayout, which reads src, width and height from this
            // table.
            this.attributes = attributes;
            buildLayout();

            if (attributes.containsKey("src"))
            {
                srcField.setText((String) attributes.get("src"));
            }

            if (attributes.containsKey("alt"))
            {
                altField.setText((String) attributes.get("alt"));
            }

            if (attributes.containsKey("border"))
            {
                borderField.setText((String) attributes.get("border"));
            }

            // Keep-aspect is paused while both stored dimensions are filled, so neither overwrites
            // the other. A single stored dimension still fills in the other one.
            boolean keepAspect = keepAspectCheck.isSelected();
            // Example: with width 200 and height 100 both stored, the box is off while the fields
            // are set, so setting height does not overwrite the stored width with a computed
            // value.
            keepAspectCheck.setSelected(keepAspect && !(attributes.containsKey("height") && attributes.containsKey("width")));
            if (attributes.containsKey("height"))
            {
                heightField.setText((String) attributes.get("height"));
            }

            if (attributes.containsKey("width"))
            {
                widthField.setText((String) attributes.get("width"));
            }
            // Restores the state chosen in buildLayout so later user edits are linked again.
            keepAspectCheck.setSelected(keepAspect);

            if (attributes.containsKey("hspace"))
            {
                horizSpaceField.setText((String) attributes.get("hspace"));
            }

            if (attributes.containsKey("vspace"))
            {
                vertSpaceField.setText((String) attributes.get("vspace"));
            }

            // A stored width or height turns on specific sizing and enables both fields with the
            // normal text field background, even when only one of them is stored.
            if ((attributes.containsKey("height")) || (attributes.containsKey("width")))
            {
                specSizeCheck.setSelected(true);
                heightField.setEnabled(true);
                widthField.setEnabled(true);
                heightField.setEditable(true);
                widthField.setEditable(true);
                Color fieldColor = UIManager.getColor("TextField.background");
                heightField.setBackground(fieldColor);
                widthField.setBackground(fieldColor);
            }
            else
            {
                // Without stored dimensions the fields are disabled; if the image size was loaded
                // they show its natural width and height.
                specSizeCheck.setSelected(false);
                keepAspectCheck.setEnabled(false);
                heightField.setEnabled(false);
                widthField.setEnabled(false);

                if (imageSize != null) {
                    widthField.setText(String.valueOf(imageSize.width));
                    heightField.setText(String.valueOf(imageSize.height));
                }
                // The disabled fields are also made non-editable unless
                // EditorCommandHandler.isMrjRuntime is set.
                if (!EditorCommandHandler.isMrjRuntime)
                {
                    heightField.setEditable(false);
                    widthField.setEditable(false);
                }

            }

            if (attributes.containsKey("align"))
            {
                // These indices follow the item order added in buildLayout; any other value,
                // including differently cased ones, leaves the first item (index 0) selected.
                String align = (String) attributes.get("align");

                if (align.equals("left"))
                {
                    alignmentCombo.setSelectedIndex(1);
                }

                if (align.equals("right"))
                {
                    alignmentCombo.setSelectedIndex(2);
                }

                if (align.equals("top"))
                {
                    alignmentCombo.setSelectedIndex(3);
                }

                if (align.equals("middle"))
                {
                    alignmentCombo.setSelectedIndex(4);
                }

                if (align.equals("bottom"))
                {
                    alignmentCombo.setSelectedIndex(5);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets texts, focus order and listeners, loads the image size and presets keep-aspect, then
     * lays out the content pane with GridBagLayout, packs the dialog and centres it on screen. It
     * has to run before the constructor fills fields, because it creates keepAspectCheck and swaps
     * in the numeric documents, and swapping a document would discard text already typed.
     */
    private void buildLayout() throws Exception
    {
        JLabel filler1 = new JLabel();
        Dimension zeroSize = new Dimension(0, 0);
        filler1.setMinimumSize(zeroSize);
        filler1.setPreferredSize(zeroSize);

        JLabel filler2 = new JLabel();
        filler2.setMinimumSize(zeroSize);
        filler2.setPreferredSize(zeroSize);

        JLabel filler3 = new JLabel();
        filler3.setMinimumSize(zeroSize);
        filler3.setPreferredSize(zeroSize);

        UIUtils.registerEscape(this, closeListener);

        srcLabel.setText(Languages.getString(84));
        layoutLabel.setText(Languages.getString(96));
        alignLabel.setText(Languages.getString(15));
        borderLabel.setText(Languages.getString(25));
        horizSpaceLabel.setText(Languages.getString(75));
        vertSpaceLabel.setText(Languages.getString(256));
        sizeLabel.setText(Languages.getString(227));
        specSizeCheck.setNextFocusableComponent(widthField);
        specSizeCheck.setText(Languages.getString(229));
        widthLabel.setText(Languages.getString(260));
        heightLabel.setText(Languages.getString(72));
        aspectLabel.setText(Languages.getString(17));
        altLabel.setText(Languages.getString(18));

        JPanel buttonPanel = new JPanel();

        // Apple VMs get the cancel button first
        String sysVendor = System.getProperty("java.vm.vendor");
        if (sysVendor.toLowerCase().indexOf("apple") >= 0)
        {
            buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
        }
        else
        {
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
        }

        this.setResizable(false);
        this.setModal(true);
        this.setTitle(Languages.getString(83));
        this.getContentPane().setLayout(null);
        specSizeCheck.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onSpecSizeToggled(evt);
            }
        });

        heightField.setNextFocusableComponent(altField);
        // The new document is installed before the listener is attached; attaching first would
        // leave the listener on the discarded default document.
        heightField.setDocument(heightDocument);
        heightField.setHorizontalAlignment(SwingConstants.LEFT);
        // Only the height and width documents notify this dialog, so only those two fields drive
        // keepAspectRatio.
        heightField.getDocument().addDocumentListener(this);

        vertSpaceField.setNextFocusableComponent(specSizeCheck);
        vertSpaceField.setDocument(vertSpaceDocument);
        vertSpaceField.setHorizontalAlignment(SwingConstants.LEFT);
        horizSpaceField.setNextFocusableComponent(vertSpaceField);
        horizSpaceField.setDocument(horizSpaceDocument);
        horizSpaceField.setHorizontalAlignment(SwingConstants.LEFT);
        srcField.setNextFocusableComponent(alignmentCombo);
        srcField.setPreferredSize(null);
        borderField.setNextFocusableComponent(horizSpaceField);
        borderField.setDocument(borderDocument);
        borderField.setHorizontalAlignment(SwingConstants.LEFT);
        widthField.setNextFocusableComponent(heightField);
        widthField.setDocument(widthDocument);
        widthField.setHorizontalAlignment(SwingConstants.LEFT);
        widthField.getDocument().addDocumentListener(this);
        altField.setNextFocusableComponent(okButton);
        alignmentCombo.setNextFocusableComponent(borderField);
        okButton.setNextFocusableComponent(cancelButton);
        okButton.setText(Languages.getString(200));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onOkClicked(evt);
            }
        });
        cancelButton.setNextFocusableComponent(srcField);
        cancelButton.setText(Languages.getString(29));
        cancelButton.addActionListener(closeListener);
        UIUtils.setButtonPrefSize(cancelButton, okButton);

        // Item order fixes the indices used by the constructor and getAttributes: 0 means no
        // alignment, then 1 left, 2 right, 3 top, 4 middle and 5 bottom.
        alignmentCombo.addItem(Languages.getString(51));
        alignmentCombo.addItem(Languages.getString(97));
        alignmentCombo.addItem(Languages.getString(214));
        alignmentCombo.addItem(Languages.getString(249));
        alignmentCombo.addItem(Languages.getString(111));
        alignmentCombo.addItem(Languages.getString(27));

        okButton.setDefaultCapable(true);
        // Enter anywhere in the dialog triggers OK through the root pane's default button.
        getRootPane().setDefaultButton(okButton);

        keepAspectCheck = new JCheckBox(Languages.getString(870));
        // Ticking the box at once recomputes height from the current width; unticking it does
        // nothing, because keepAspectRatio checks the box first.
        keepAspectCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
               keepAspectRatio(widthField.getDocument());
            }
        });
        // A missing src makes loadImageSize fail and return null, which leaves keep-aspect
        // disabled.
        imageSize = loadImageSize((String) attributes.get("src"));
        if (imageSize == null)
            keepAspectCheck.setEnabled(false);
        else {
            // Width over height; for example, a natural size of 400x200 gives 2.0.
            double ratio = (double) imageSize.getWidth() / imageSize.getHeight();
            try {
                if (attributes.containsKey("width") && attributes.containsKey("height"))
                {
                    // When both dimensions are stored, the box is ticked only if the width equals
                    // the height times the ratio, truncated. With natural size 400x200, stored
                    // height 50 and width 100 match (50*2.0=100), but width 101 does not;
                    // non-numeric values throw and leave the box unticked.
                    if (Integer.parseInt((String) attributes.get("width")) ==
                         (int) (Integer.parseInt((String) attributes.get("height")) * ratio))
                    {
                        keepAspectCheck.setSelected(true);
                    }
                }
                else
                {
                    // With at most one stored dimension, the link starts ticked.
                    keepAspectCheck.setSelected(true);
                }
            }
            catch (Exception e)
            {
                log.debug("Failed to check if images are in correct ratio.", e);
            }
        }

        UIUtils.setPrefSize(new JComponent[]{
            borderField, widthField, heightField, horizSpaceField, vertSpaceField, alignmentCombo
        }, new Dimension(0, 0), true, true);

        // layout dialog:
        getContentPane().setLayout(new GridBagLayout());

        // One constraints object is reused and changed between adds; GridBagLayout copies it on
        // each add, so only the values set before each add apply to that component.
        GridBagConstraints con = new GridBagConstraints();
        con.gridwidth = 2;
        con.anchor = GridBagConstraints.WEST;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.insets.top = 20;
        con.insets.left = 20;
        getContentPane().add(srcLabel, con);
        // REMAINDER makes this component the last in its row; the next add starts a new row.
        con.gridwidth = GridBagConstraints.REMAINDER;
        con.anchor = GridBagConstraints.CENTER;
        con.insets.left = 0;
        con.insets.right = 20;
        getContentPane().add(srcField, con);
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        con.fill = GridBagConstraints.NONE;
        con.insets.top = 14;
        con.insets.left = 20;
        con.insets.right = 0;
        getContentPane().add(layoutLabel, con);
        con.gridwidth = GridBagConstraints.REMAINDER;
        con.anchor = GridBagConstraints.CENTER;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.insets.left = 0;
        con.insets.right = 20;
        getContentPane().add(layoutDivider, con);
        con.gridwidth = 2;
        con.insets.left = 20;
        con.insets.right = 0;
        getContentPane().add(alignLabel, con);
        con.insets.left = 0;
        getContentPane().add(alignmentCombo, con);
        con.gridwidth = 1;
        con.insets.left = 14;
        getContentPane().add(horizSpaceLabel, con);
        con.gridwidth = GridBagConstraints.REMAINDER;
        con.insets.left = 0;
        con.insets.right = 20;
        getContentPane().add(horizSpaceField, con);
        con.gridwidth = 2;
        con.insets.top = 8;
        con.insets.left = 20;
        con.insets.right = 0;
        getContentPane().add(borderLabel, con);
        con.insets.left = 0;
        getContentPane().add(borderField, con);
        con.gridwidth = 1;
        con.insets.left = 14;
        getContentPane().add(vertSpaceLabel, con);
        con.gridwidth = GridBagConstraints.REMAINDER;
        con.insets.left = 0;
        con.insets.right = 20;
        getContentPane().add(vertSpaceField, con);
        con.gridwidth = 1;
        con.insets.top = 14;
        con.insets.left = 20;
        con.insets.right = 0;
        getContentPane().add(sizeLabel, con);
        con.gridwidth = GridBagConstraints.REMAINDER;
        con.insets.left = 0;
        con.insets.right = 20;
        getContentPane().add(sizeDivider, con);
        con.anchor = GridBagConstraints.WEST;
        con.fill = GridBagConstraints.NONE;
        con.insets.left = 20;
        con.insets.right = 0;
        getContentPane().add(specSizeCheck, con);
        con.gridwidth = 2;
        con.anchor = GridBagConstraints.CENTER;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.insets.top = 6;
        getContentPane().add(widthLabel, con);
        con.insets.left = 0;
        getContentPane().add(widthField, con);
        // Explicit gridx values 0 and 2 put the height label and field in the same columns as the
        // width label and field; gridx goes back to RELATIVE before the keep-aspect box is added.
        con.gridx = 0;
        con.insets.left = 20;
        getContentPane().add(heightLabel, con);
        con.gridx = 2;
        con.insets.left = 0;
        getContentPane().add(heightField, con);
        con.gridx = GridBagConstraints.RELATIVE;
        con.gridwidth = GridBagConstraints.REMAINDER;
        con.gridheight = 2;
        con.anchor = GridBagConstraints.WEST;
        con.fill = GridBagConstraints.NONE;
        con.insets.left = 14;
        getContentPane().add(keepAspectCheck, con);
        con.gridwidth = 3;
        con.gridheight = 1;
        con.anchor = GridBagConstraints.CENTER;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.insets.top = 14;
        con.insets.left = 20;
        getContentPane().add(aspectLabel, con);
        con.gridwidth = GridBagConstraints.REMAINDER;
        con.insets.left = 0;
        con.insets.right = 20;
        getContentPane().add(altDivider, con);
        con.gridwidth = 2;
        con.insets.left = 20;
        con.insets.right = 0;
        getContentPane().add(altLabel, con);
        con.gridwidth = GridBagConstraints.REMAINDER;
        con.insets.left = 0;
        con.insets.right = 20;
        getContentPane().add(altField, con);
        con.insets.left = 20;
        con.insets.bottom = 14;
        getContentPane().add(lineDivider, con);
        con.anchor = GridBagConstraints.EAST;
        con.fill = GridBagConstraints.NONE;
        con.insets.top = 0;
        con.insets.bottom = 20;
        getContentPane().add(buttonPanel, con);

        this.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        // The size is clamped to the screen before centring so the location is never negative; for
        // example, a 400x300 dialog on a 1280x1024 screen lands at 440,362.
        if (frameSize.height > screenSize.height)
            frameSize.height = screenSize.height;
        if (frameSize.width > screenSize.width)
            frameSize.width = screenSize.width;
        this.setLocation(
                (screenSize.width - frameSize.width) / 2, (screenSize.height -
                frameSize.height) / 2
        );

        setComponentNames();
    }

    /**
     * Gives fixed names to the input components, buttons and dividers so they can be found by
     * name; the labels stay unnamed.
     */
    private void setComponentNames()
    {
        alignmentCombo.setName("jcomboAlignment");
        borderField.setName("jtxtBorder");
        horizSpaceField.setName("jtxtHorizSpace");
        vertSpaceField.setName("jtxtVertSpace");
        srcField.setName("jtxtSrc");
        specSizeCheck.setName("jchkSpecSize");
        widthField.setName("jtxtWidth");
        heightField.setName("jtxtHeight");
        altField.setName("jtxtAlt");
        okButton.setName("okButton");
        cancelButton.setName("cancelButton");
        altDivider.setName("divAlt");
        sizeDivider.setName("divSize");
        layoutDivider.setName("divLayout");
        lineDivider.setName("divLine");
        keepAspectCheck.setName("jchkKeepAspect");
    }

    /**
     * YES_OPTION after OK, otherwise CANCEL_OPTION; meaningful once the modal dialog has been
     * closed.
     */
    public int getResult()
    {
        return result;
    }

    void onOkClicked(ActionEvent event)
    {
        // The result is set before dispose so it is already in place when the caller's modal show
        // call returns.
        result = JOptionPane.YES_OPTION;
        dispose();
    }

    void onCancel(ActionEvent event)
    {
        dispose();
    }

    /**
     * Repeats the constructor's enable and disable logic for the size fields; keep-aspect is
     * re-enabled only when imageSize was loaded. Field text is kept either way, but getAttributes
     * ignores it while the box is unticked.
     */
    void onSpecSizeToggled(ActionEvent event)
    {
        if (specSizeCheck.isSelected() == false)
        {
            heightField.setEnabled(false);
            widthField.setEnabled(false);
            if (!EditorCommandHandler.isMrjRuntime)
            {
                heightField.setEditable(false);
                widthField.setEditable(false);
            }
            keepAspectCheck.setEnabled(false);
        }
        else
        {
            heightField.setEnabled(true);
            widthField.setEnabled(true);
            heightField.setEditable(true);
            widthField.setEditable(true);
            Color fieldColor = UIManager.getColor("TextField.background");
            heightField.setBackground(fieldColor);
            widthField.setBackground(fieldColor);
            if (imageSize != null)
                keepAspectCheck.setEnabled(true);
        }
    }

    /**
     * Builds a fresh table from the current field text. It always holds all eight keys: src,
     * border, hspace, vspace, alt, height, width and align. Empty fields map to blank, except src,
     * which maps to an empty string. The input table used string keys, while this one uses
     * HTML.Attribute constants.
     */
    public Hashtable getAttributes()
    {
        Hashtable retVal = new Hashtable(10);

        if (!srcField.getText().equals(""))
        {
            retVal.put(HTML.Attribute.SRC, srcField.getText());
        }
        else
        {
            retVal.put(HTML.Attribute.SRC, "");
        }

        if (!borderField.getText().equals(""))
        {
            retVal.put(HTML.Attribute.BORDER, borderField.getText());
        }
        else
        {
            retVal.put(HTML.Attribute.BORDER, "blank");
        }

        if (!horizSpaceField.getText().equals(""))
        {
            retVal.put(HTML.Attribute.HSPACE, horizSpaceField.getText());
        }
        else
        {
            retVal.put(HTML.Attribute.HSPACE, "blank");
        }

        if (!vertSpaceField.getText().equals(""))
        {
            retVal.put(HTML.Attribute.VSPACE, vertSpaceField.getText());
        }
        else
        {
            retVal.put(HTML.Attribute.VSPACE, "blank");
        }

        if (!altField.getText().equals(""))
        {
            retVal.put(HTML.Attribute.ALT, altField.getText());
        }
        else
        {
            retVal.put(HTML.Attribute.ALT, "blank");
        }

        // While specific sizing is unticked, width and height are reported as blank whatever the
        // fields contain.
        if (specSizeCheck.isSelected() == true)
        {
            if (!heightField.getText().equals(""))
            {
                retVal.put(HTML.Attribute.HEIGHT, heightField.getText());
            }
            else
            {
                retVal.put(HTML.Attribute.HEIGHT, "blank");
            }

            if (!widthField.getText().equals(""))
            {
                retVal.put(HTML.Attribute.WIDTH, widthField.getText());
            }
            else
            {
                retVal.put(HTML.Attribute.WIDTH, "blank");
            }

        }
        else
        {
            retVal.put(HTML.Attribute.HEIGHT, "blank");
            retVal.put(HTML.Attribute.WIDTH, "blank");
        }

        // Inverse of the constructor's align mapping; index 0, or -1 when nothing is selected,
        // yields blank.
        switch (alignmentCombo.getSelectedIndex())
        {
            case 1:
                retVal.put(HTML.Attribute.ALIGN, "left");
                break;

            case 2:
                retVal.put(HTML.Attribute.ALIGN, "right");
                break;

            case 3:
                retVal.put(HTML.Attribute.ALIGN, "top");
                break;

            case 4:
                retVal.put(HTML.Attribute.ALIGN, "middle");
                break;

            case 5:
                retVal.put(HTML.Attribute.ALIGN, "bottom");
                break;

            default:
                retVal.put(HTML.Attribute.ALIGN, "blank");
                break;
        }

        return retVal;
    }

    /**
     * All three notifications run the same recomputation, so one setText on a field, which may
     * fire a remove and then an insert, can recompute twice.
     */
    public void changedUpdate(DocumentEvent documentEvent) {
        keepAspectRatio(documentEvent.getDocument());
    }

    public void insertUpdate(DocumentEvent documentEvent) {
        keepAspectRatio(documentEvent.getDocument());
    }

    public void removeUpdate(DocumentEvent documentEvent) {
        keepAspectRatio(documentEvent.getDocument());
    }

    /**
     * When keep-aspect is ticked, recomputes the other dimension from the changed one using the
     * natural ratio, truncating toward zero. With natural size 400x200, typing width 150 sets
     * height to (int)(150*0.5)=75, and typing height 75 sets width to 150. Any document other than
     * the height field's is treated as the width. A ticked box implies imageSize is non-null,
     * because it is only ticked or enabled when the size was loaded.
     */
    private void keepAspectRatio(Document changedDocument) {
        if (keepAspectCheck.isSelected())
        {
            double ratio;
            JTextComponent fieldFrom, fieldTo;
            if (changedDocument == heightField.getDocument()) {
                fieldFrom = heightField;
                fieldTo = widthField;
                ratio = (double) imageSize.getWidth() / imageSize.getHeight();
            }
            else {
                fieldFrom = widthField;
                fieldTo = heightField;
                ratio = (double) imageSize.getHeight() / imageSize.getWidth();
            }
            try {
                int valFrom = 0;
                // Empty text counts as 0, so clearing one field sets the other to 0; text that
                // cannot be parsed is logged below and the other field keeps its value.
                if (!fieldFrom.getText().equals(""))
                    valFrom = Integer.parseInt(fieldFrom.getText());

                int valTo = (int) (valFrom * ratio);

                // detach while updating so the change does not feed back into this listener
                fieldTo.getDocument().removeDocumentListener(this);
                fieldTo.setText(String.valueOf(valTo));
                fieldTo.getDocument().addDocumentListener(this);
            }
            catch (Exception e)
            {
                log.debug("Failed to keep aspect ratio.", e);
            }
        }
    }

    /**
     * Downloads the image through HttpLoader and decodes the bytes with ImageIcon to read its
     * width and height. Returns null when the src is missing, the URL or download fails, or the
     * icon reports a negative size.
     */
    private Dimension loadImageSize(String stringURL) {
        try {
            // A src with no colon, such as images/a.gif, is resolved against baseUrl; anything
            // with a scheme, such as http: or file:, is used as given.
            if (stringURL.indexOf(":") < 0)
            {
                stringURL = URLUtils.resolveUrl(baseUrl, stringURL);
            }
            HttpLoader loader = new HttpLoader(commandHandler.getStateHolder(), new URL(stringURL));
            loader.start();
            Icon img = new ImageIcon(loader.getBytes());
            // ImageIcon reports -1 for width and height when the bytes cannot be decoded as an
            // image.
            if (img.getIconWidth() < 0 || img.getIconHeight() < 0)
            {
                return null;
            }
            return new Dimension(img.getIconWidth(), img.getIconHeight());
        }
        catch (Exception e) {
            log.debug("Could not load image: keep aspect ratio will be disabled.", e);
        }
        return null;
    }
}
