/*
 * Builds a modal, fixed-size about box. The constructor stores the licensee details and calls
 * layoutDialog, which sizes and centres the window, loads the logo, and fills the labels from
 * Languages strings and the registration fields. It then stacks everything in one GridBagLayout
 * column that ends with the OK button. The OK button, the default-button binding and
 * UIUtils.registerEscape all use okListener, which hides and disposes the dialog.
 */
package com.lorvoria.editlive.java2;

import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog {
    JLabel iconLabel = new JLabel();
    JLabel titleIconLabel = new JLabel();
    JButton okButton = new JButton();
    /**
     * Both strings start empty, but the constructor overwrites them with its arguments, which may
     * be null.
     */
    String registeredUser = new String();
    String registeredCompany = new String();
    JLabel registrationLabel = new JLabel();
    JLabel licenseLabel = new JLabel();
    JLabel acknowledgementLabel = new JLabel();
    JLabel titleLabel = new JLabel();
    JLabel versionLabel = new JLabel();
    JLabel nameLabel = new JLabel();
    JLabel valueLabel = new JLabel();
    JScrollPane scrollPane = new JScrollPane();
    JTextArea acknowledgeArea = new JTextArea();
    /**
     * One listener shared by the OK button and the escape registration, so both close the dialog
     * the same way.
     */
    private ActionListener okListener = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            handleOk(evt);
        }
    };

    public AboutDialog(Frame parentWindow,
                       String productName, String licenseTo, String licensee) {
        super(parentWindow);
        // The argument order is crossed: licensee becomes registeredUser and licenseTo becomes
        // registeredCompany, which later fill valueLabel and nameLabel.
        this.registeredUser = licensee;
        this.registeredCompany = licenseTo;
        // Any exception during layout is printed rather than thrown, so the dialog object still
        // exists, possibly only partly filled.
        try {
            layoutDialog(productName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void layoutDialog(final String productName) {
        UIUtils.registerEscape(this, okListener);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModal(true);
        setResizable(false);
        // Fixed size of 284 by 407. The centring below is computed from this size.
        setSize(new Dimension(284, 407));

        // workout center-point
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // getSize returns a copy, so clamping it changes only the numbers used for centring, not
        // the dialog itself.
        Dimension frameSize = this.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        // On a 1024 by 768 screen, x is (1024-284)/2 = 370 and y is (768-407)/2 = 180. On a
        // 400-pixel-high screen the height is clamped to 400, so y is 0 rather than negative.
        setLocation((screenSize.width - frameSize.width) / 2,
                    (screenSize.height - frameSize.height) / 2);

        URL iconURL;

        try {
            // The image is looked up relative to this class's package. Any failure is caught and
            // printed, leaving iconLabel without an icon.
            iconURL = getClass().getResource("images/Large_Logo.gif");
            ImageIcon icon = new ImageIcon(iconURL);

            iconLabel.setIcon(icon);
        } catch (Exception e) {
            System.err.println("Error Loading EditLive! Icon");
            e.printStackTrace();
        }

        this.getContentPane().setLayout(null);
        this.setForeground(Color.white);

        setTitle(Languages.getString(274, productName));

        // The text area sits in a scroll pane with no horizontal bar. Word wrapping below keeps
        // long lines inside the width.
        scrollPane.getViewport().add(acknowledgeArea);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        acknowledgeArea.setEditable(false);
        acknowledgeArea.setText("This product includes code licensed from RSA Security, Inc.\n\nSome portions licensed from IBM are available at http://oss.software.ibm.com/icu4j/\n\nThis product includes software developed by the Apache Software Foundation (http://www.apache.org/).\n\nContains spell checking software from Wintertree Software Inc.\nThe Sentry Spelling-Checker Engine Copyright \u00a9 2000 Wintertree Software Inc.");
        acknowledgeArea.setCaretPosition(0);
        acknowledgeArea.setEnabled(false);
        // Disabling the area blocks editing and selection. Reusing the normal foreground as the
        // disabled colour keeps the text from looking greyed out.
        acknowledgeArea.setDisabledTextColor(acknowledgeArea.getForeground());
        acknowledgeArea.setWrapStyleWord(true);
        acknowledgeArea.setLineWrap(true);

        scrollPane.setPreferredSize(new Dimension(338, 86));

        okButton.setText(Languages.getString(200));
        okButton.addActionListener(okListener);
        UIUtils.setButtonPrefSize(okButton);

        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        titleLabel.setText(productName);

        versionLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        versionLabel.setText(Languages.getString(255, "2.0.0.10"));
        versionLabel.setHorizontalAlignment(SwingConstants.CENTER);

        registrationLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        registrationLabel.setHorizontalAlignment(SwingConstants.LEFT);
        registrationLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        // && binds tighter than ||, so this reads as (user non-empty and not UNREGISTERED, in any
        // case) or (company non-empty). For example, user UNREGISTERED with a non-empty company
        // still takes the first branch, while user unregistered with an empty company takes the
        // second.
        if (registeredUser != null && !registeredUser.equals("") &&
            !registeredUser.equalsIgnoreCase("UNREGISTERED") ||
            (registeredCompany != null && !registeredCompany.equals(""))) {
            registrationLabel.setText(Languages.getString(248));
        } else {
            registrationLabel.setText(Languages.getString(280));
        }
        registrationLabel.setVerticalAlignment(SwingConstants.TOP);
        registrationLabel.setVerticalTextPosition(SwingConstants.TOP);
        licenseLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        licenseLabel.setHorizontalAlignment(SwingConstants.CENTER);
        licenseLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        licenseLabel.setText(Languages.getString(49));
        licenseLabel.setVerticalAlignment(SwingConstants.TOP);
        licenseLabel.setVerticalTextPosition(SwingConstants.TOP);
        acknowledgementLabel.setVerticalTextPosition(SwingConstants.TOP);
        acknowledgementLabel.setVerticalAlignment(SwingConstants.TOP);
        acknowledgementLabel.setText(Languages.getString(16));
        acknowledgementLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        acknowledgementLabel.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 10));
        acknowledgementLabel.setHorizontalAlignment(SwingConstants.CENTER);
        acknowledgementLabel.setVerticalTextPosition(SwingConstants.TOP);
        // This check has no null guard. A null licenseTo throws here, and the constructor's catch
        // prints the exception, ending the layout early. With an empty company, both labels stay
        // blank but are still added below.
        if (!registeredCompany.equalsIgnoreCase("")) {
            nameLabel.setText(registeredCompany);
            valueLabel.setText(registeredUser);
        }

        // As the root pane's default button, OK is triggered by Enter.
        okButton.setDefaultCapable(true);
        this.getRootPane().setDefaultButton(okButton);

        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();

        // REMAINDER puts each component on its own row. GridBagLayout copies the constraints when
        // add is called, so the later changes to gridBagConstraints1 affect only components added
        // after them.
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.insets.top = 20;
        gridBagConstraints1.insets.left = 20;
        gridBagConstraints1.insets.right = 20;
        getContentPane().add(iconLabel, gridBagConstraints1);
        gridBagConstraints1.insets.top = 14;
        getContentPane().add(titleLabel, gridBagConstraints1);
        gridBagConstraints1.insets.top = 6;
        getContentPane().add(versionLabel, gridBagConstraints1);
        // The registration rows are left-aligned. The anchor returns to CENTER for the licence and
        // acknowledgement labels.
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets.top = 14;
        getContentPane().add(registrationLabel, gridBagConstraints1);
        gridBagConstraints1.insets.top = 4;
        getContentPane().add(valueLabel, gridBagConstraints1);
        getContentPane().add(nameLabel, gridBagConstraints1);
        gridBagConstraints1.anchor = GridBagConstraints.CENTER;
        gridBagConstraints1.insets.top = 14;
        getContentPane().add(licenseLabel, gridBagConstraints1);
        gridBagConstraints1.anchor = GridBagConstraints.CENTER;
        gridBagConstraints1.insets.top = 4;
        getContentPane().add(acknowledgementLabel, gridBagConstraints1);
        gridBagConstraints1.insets.top = 14;
        // Only the scroll pane has weight and fills both ways, so it takes any extra space in the
        // column.
        gridBagConstraints1.weightx = 1;
        gridBagConstraints1.weighty = 1;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        getContentPane().add(scrollPane, gridBagConstraints1);
        // The weights and fill are reset so the OK button keeps its preferred size, with a
        // 20-pixel gap below it.
        gridBagConstraints1.gridwidth = 1;
        gridBagConstraints1.weightx = 0;
        gridBagConstraints1.weighty = 0;
        gridBagConstraints1.fill = GridBagConstraints.NONE;
        gridBagConstraints1.insets.bottom = 20;
        getContentPane().add(okButton, gridBagConstraints1);

        okButton.grabFocus();

        setComponentNames();
    }

    /**
     * Gives three components fixed names that code can find through getName.
     */
    private void setComponentNames() {
        okButton.setName("jOKButton");
        scrollPane.setName("jScroll");
        acknowledgeArea.setName("txtAcknowledge");
    }

    public void show() {
        super.show();
        okButton.grabFocus();
    }

    /**
     * Hides the dialog, then disposes it to free its native resources.
     */
    void handleOk(ActionEvent event) {
        setVisible(false);
        dispose();
    }

}
