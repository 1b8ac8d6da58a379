/*
 * Builds a modal login form with a message, user name and password rows, an optional domain row, a
 * remember checkbox and OK and Cancel buttons, and saves accepted entries per site and
 * operating-system user. The constructor lays out the form, centers it and pre-fills it through
 * loadCredentials. showDialog then adds or drops the domain row and blocks until the dialog
 * closes. Only when the dialog was accepted does it store or clear the saved entries, according to
 * the checkbox. Saved values live in the registry from EditorCommandHandler under keys of the form
 * host:user:field, with the password passed block by block through codec and written as
 * comma-separated signed byte values. Callers read the outcome through okay and the getters after
 * showDialog returns.
 */
package com.lorvoria.editlive.java2.http;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.a.AttributeStore;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.commons.a.am;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This dialog allows the user to type a user name and password for a given site.
 */

public class AuthDialog extends JDialog {

    private final static Log logger = LogFactory.getLog("com.lorvoria.editlive.java2.http.AuthDialog");
    /**
     * Static and shared by every dialog; each constructor passes it to codec.if_ before any
     * credential is read.
     */
    private static byte[] key = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * One codec per dialog, used by both encrypt and decrypt, so both rely on the if_ call made
     * first in the constructor.
     */
    private am codec = new am();


    /**
     * Prefix of every saved-credential key, taken from the constructor's third argument;
     * AuthManager passes the realm there.
     */
    private String host = "";

    // -------------------------------------------------
    // Private Instance variables
    // -------------------------------------------------
    private boolean accepted = false;

    private JTextField usernameField = new JTextField(12);
    private JTextField passwordField = new JPasswordField(12);
    /**
     * The domain label and field are not placed by the constructor; only showDialog(true) adds
     * them to the form.
     */
    private JTextField domainField = new JTextField(12);
    private JLabel domainLabel = new JLabel(Languages.getString(303), SwingConstants.LEFT);
    private JButton okButton = new JButton(Languages.getString(200));
    private JButton cancelButton = new JButton(Languages.getString(29));
    private JLabel messageLabel = new JLabel("", SwingConstants.LEFT);
    private JPanel buttonPanel = new JPanel();
    private JCheckBox rememberCheckBox = new JCheckBox(Languages.getString(319));

    /**
     * Shared by the Cancel button and the Escape key registered in the constructor; it closes the
     * dialog without setting accepted, so okay() stays false.
     */
    private ActionListener cancelListener = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            dispose();
        }
    };

    // -------------------------------------------------
    // Public Constructor
    // -------------------------------------------------

    public AuthDialog(JFrame parent, String text, String dMessage) {
        // The true argument makes the dialog modal, which is what lets showDialog wait inside show
        // until dispose is called.
        super(parent, Languages.getString(107), true);
        // Must run before loadCredentials at the end of this constructor, where decrypt first uses
        // codec.
        codec.if_(key);
        host = dMessage;

        UIUtils.registerEscape(this, cancelListener);

        JPanel cp = new JPanel();
        cp.setBorder(new EmptyBorder(15, 15, 10, 15));
        setContentPane(cp);

        getContentPane().setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        // The message spans the whole row; each later row pairs a RELATIVE label with a REMAINDER
        // field, so one label and its field share a row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.bottom = 4;
        c.fill = GridBagConstraints.BOTH;
        messageLabel.setText(text);

        getContentPane().add(messageLabel, c);

        c.gridwidth = GridBagConstraints.RELATIVE;
        c.weighty = 0;
        c.weightx = 0;

        getContentPane().add(new JLabel(Languages.getString(254), SwingConstants.LEFT), c);
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        getContentPane().add(usernameField, c);

        c.gridwidth = GridBagConstraints.RELATIVE;
        c.weightx = 0;
        getContentPane().add(new JLabel(Languages.getString(205), SwingConstants.LEFT), c);
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        getContentPane().add(passwordField, c);


        // Button Listener
        ActionListener actionListener = new ActionListener() {
            // OK, or Enter in either text field, marks the dialog accepted before closing it, so
            // okay() reports true once show returns.
            public void actionPerformed(ActionEvent ae) {
                accepted = true;
                dispose();
            }
        };
        okButton.addActionListener(actionListener);
        usernameField.addActionListener(actionListener);
        passwordField.addActionListener(actionListener);
        cancelButton.addActionListener(cancelListener);


        // Panel stuff
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        JPanel fp1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fp1.add(rememberCheckBox);
        buttonPanel.add(fp1);
        JPanel fp2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        UIUtils.setButtonPrefSize(okButton, cancelButton);
        // Button order depends on the VM vendor string: for the matched vendor Cancel comes before
        // OK, otherwise OK comes first, with a 12-pixel strut between them either way.
        if (System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0) {
            fp2.add(cancelButton);
            fp2.add(Box.createHorizontalStrut(12));
            fp2.add(okButton);

        } else {
            fp2.add(okButton);
            fp2.add(Box.createHorizontalStrut(12));
            fp2.add(cancelButton);
        }

        buttonPanel.add(fp2);

        // buttonPanel takes the remaining rows at the bottom; showDialog adds it again after the
        // domain row so it stays last.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.insets.bottom = 0;
        getContentPane().add(buttonPanel, c);


        accepted = false;
        // Center It:
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension currentSize = this.getSize();

        // The size is capped at the screen size before centering so the offsets never go negative;
        // a 300x200 dialog on a 1280x800 screen is placed at (490, 300).
        if (currentSize.height > screenSize.height) {
            currentSize.height = screenSize.height;
        }
        if (currentSize.width > screenSize.width) {
            currentSize.width = screenSize.width;
        }

        setLocation((screenSize.width - currentSize.width) / 2, (screenSize.height - currentSize.height) / 2);
        // Pre-fills the fields from the registry; a later setContents call from the caller
        // replaces these values.
        loadCredentials();

        setNames();
    }


    /**
     * Gives each component a fixed name that code can look up through Component.getName; layout is
     * unaffected.
     */
    public void setNames() {
        usernameField.setName("username");
        passwordField.setName("password");
        domainField.setName("domain");
        domainLabel.setName("domainLabel");
        okButton.setName("ok");
        cancelButton.setName("cancel");
        messageLabel.setName("message");
        buttonPanel.setName("buttons");
        rememberCheckBox.setName("remember");
    }

    // -------------------------------------------------
    // Accessors
    // -------------------------------------------------

    public String getUsername() {
        return usernameField.getText();
    }

    public String getPassword() {
        return passwordField.getText();
    }

    public String getDomain() {
        return domainField.getText();
    }

    /**
     * True only after the OK path ran; showDialog resets it to false before showing the dialog.
     */
    public boolean okay() {
        return accepted;
    }

    public void setMessage(String text) {
        messageLabel.setText(text);
    }

    public void setContents(String username, String password, String domain) {
        usernameField.setText(username);
        passwordField.setText(password);
        domainField.setText(domain);
    }

    // -------------------------------------------------
    // Public Methods
    // -------------------------------------------------


    public void showDialog(boolean showDomain) {
        // With showDomain the domain row is appended and buttonPanel is added again, which moves
        // it below the new row. Without it the domain components are removed, which does nothing
        // when they were never added.
        if (showDomain) {

            GridBagConstraints c = new GridBagConstraints();

            c.fill = GridBagConstraints.BOTH;
            c.weighty = 0;
            // -1 equals GridBagConstraints.RELATIVE.
            c.gridheight = -1;
            c.gridwidth = GridBagConstraints.RELATIVE;
            c.weightx = 0;
            c.insets.bottom = 4;
            getContentPane().add(domainLabel, c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1;
            getContentPane().add(domainField, c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.gridheight = GridBagConstraints.REMAINDER;
            c.insets.bottom = 0;
            getContentPane().add(buttonPanel, c);
        } else {
            getContentPane().remove(domainLabel);
            getContentPane().remove(domainField);
        }

        // Enter then triggers OK from components that do not handle it themselves.
        okButton.setDefaultCapable(true);
        this.getRootPane().setDefaultButton(okButton);

        accepted = false;
        // Set where the cursor is
        if (!usernameField.getText().equals("")) { // already set
            passwordField.requestFocus();
        }


        pack();
        // Blocks here because the dialog is modal, and returns after one of the listeners calls
        // dispose.
        super.show();

        // Saved entries change only after acceptance; Cancel or Escape leaves the registry
        // untouched.
        if (okay()) {
            if (rememberCheckBox.isSelected()) {
                storeCredentials();
            } else {
                clearCredentials();
            }
        }
    }

    /**
     * Writes three keys for the current host and OS user; host R and user U give R:U:password,
     * R:U:username and R:U:domain. Only the password goes through encrypt, which runs first, so an
     * encrypt failure writes nothing. Any exception is logged at debug level and not rethrown.
     */
    private void storeCredentials() {
        try {
            String user = System.getProperty("user.name");
            AttributeStore registry = EditorCommandHandler.getRegistry();
            registry.setAttribute(host + ":" + user + ":password", encrypt(passwordField.getText()));
            registry.setAttribute(host + ":" + user + ":username", usernameField.getText());
            registry.setAttribute(host + ":" + user + ":domain", domainField.getText());
        } catch (Exception e) {
            logger.debug("Could not store authentication credentials.", e);
        }
    }

    /**
     * Inverse of formatBytes: "1,-2,3" yields {1, -2, 3}. Each token must fit a signed byte, or
     * Byte.parseByte throws NumberFormatException.
     */
    private byte[] parseBytes(String string) {
        StringTokenizer tok = new StringTokenizer(string, ",");
        byte[] byteArray = new byte[tok.countTokens()];
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = Byte.parseByte(tok.nextToken());
        }
        return byteArray;
    }

    /**
     * Writes signed decimal values joined by commas with no trailing comma, so {1, -2, 3} becomes
     * "1,-2,3".
     */
    private String formatBytes(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            buffer.append(Byte.toString(bytes[i]));
            if (i + 1 < bytes.length) {
                buffer.append(",");
            }
        }
        return buffer.toString();
    }

    /**
     * Splits the UTF-8 bytes into 8-byte blocks, fills the tail of the last block with pad (which
     * stays 0) and passes each block to codec.for_. The outputs are joined with commas into one
     * flat list that parseBytes can read back. For an 11-byte password, the first block holds
     * bytes 0 to 7 and the second holds bytes 8 to 10 followed by five zero bytes.
     */
    private String encrypt(String plaintext) throws Exception {
        byte[] temp = new byte[8];
        byte[] plainBytes = plaintext.getBytes("UTF-8");
        int pad = 0;
        String encryptedText = "";
        for (int i = 0; i < plainBytes.length; ) {
            for (int j = 0; j < temp.length; j++) {
                if (i + j < plainBytes.length) {
                    temp[j] = plainBytes[i + j]; //The pad ensures we always use full blocks
                } else {
                    temp[j] = (byte) pad;
                }
            }
            // i advances by a whole block even on the short last one, which is what ends the loop.
            i += temp.length;
            byte[] encrypted = codec.for_(temp);
            if (!encryptedText.equals("")) {
                encryptedText += ",";
            }
            encryptedText += formatBytes(encrypted);
        }
        return encryptedText;
    }

    /**
     * Expects a byte count that is a multiple of 8, as encrypt writes; a shorter final block
     * throws ArrayIndexOutOfBoundsException, which loadCredentials catches. Trailing zero bytes
     * are dropped from each block's output from codec.a before it is appended, matching the zero
     * fill encrypt adds.
     */
    private String decrypt(String encryptedText) throws Exception {
        byte[] bytes = parseBytes(encryptedText);
        byte[] temp = new byte[8];
        String decryptedText = "";
        ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; ) {
            for (int j = 0; j < temp.length; j++) {
                temp[j] = bytes[i + j];
            }
            i += temp.length;
            byte[] decrypted = codec.a(temp);
            int length = decrypted.length;
            // A block whose output is all zero bytes adds nothing to the result.
            while (length > 0 && decrypted[length - 1] == 0) {
                length--;
            }
            byte[] unpaddedBytes = new byte[length];
            for (int k = 0; k < length; k++) {
                unpaddedBytes[k] = decrypted[k];
            }
            plainOut.write(unpaddedBytes, 0, length);
        }
        decryptedText = new String(plainOut.toByteArray(), "UTF-8");
        return decryptedText;
    }

    /**
     * Each of the three keys is checked separately, and finding any of them ticks the remember
     * box. Because all three share one try block, a failure partway, such as a decrypt error on
     * the password, skips the keys after it.
     */
    private void loadCredentials() {
        try {
            String user = System.getProperty("user.name");
            AttributeStore registry = EditorCommandHandler.getRegistry();
            if (registry.hasAttribute(host + ":" + user + ":password")) {
                passwordField.setText(decrypt(registry.getAttribute(host + ":" + user + ":password")));
                rememberCheckBox.setSelected(true);
            }
            if (registry.hasAttribute(host + ":" + user + ":username")) {
                usernameField.setText(registry.getAttribute(host + ":" + user + ":username"));
                rememberCheckBox.setSelected(true);
            }
            if (registry.hasAttribute(host + ":" + user + ":domain")) {
                domainField.setText(registry.getAttribute(host + ":" + user + ":domain"));
                rememberCheckBox.setSelected(true);
            }
        } catch (Exception e) {
            logger.debug("Could not retrieve authentication credentials.", e);
        }
    }

    /**
     * Called from showDialog when the user accepts with the remember box cleared. It touches the
     * same three host:user keys that storeCredentials writes, and any exception is logged at debug
     * level and swallowed.
     */
    private void clearCredentials() {
        try {
            String user = System.getProperty("user.name");
            AttributeStore registry = EditorCommandHandler.getRegistry();
            registry.getAttributeSize(host + ":" + user + ":password");
            registry.getAttributeSize(host + ":" + user + ":username");
            registry.getAttributeSize(host + ":" + user + ":domain");
        } catch (Exception e) {
            logger.debug("Failed to foret authentication credentials.", e);
        }
    }

}
// end AuthDialog
