/*
 * Builds and runs a modal dialog for choosing an image, then turns the choice into an img tag. A
 * column of toggle buttons on the left switches a CardLayout between sources. The sources are a
 * library table fed by commandHandler.getDataTable(), a local-file browse card, a DAV file chooser
 * built only when script links exist, and one card per ItemProvider plugin. Table selection, DAV
 * selection, browsing and typing all write the URL field and put back a preview label that loads
 * the image when pressed. An ImageLoader then calls imageLoadedHandler to swap in the picture. The
 * constructor blocks in show() until OK or Cancel disposes the dialog; getHtml() then reads
 * result, userEdited and the selected source to build the markup.
 */
package com.lorvoria.editlive.java2.editor.image;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.item.ItemHandle;
import com.lorvoria.editlive.item.ItemProvider;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.b.FileChooserPanel;
import com.lorvoria.editlive.java2.b.LinkTarget;
import com.lorvoria.editlive.java2.http.ImageLoader;
import com.lorvoria.editlive.languages.Languages;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens to selection changes from both the library table and the DAV chooser, and to mouse
 * presses on the preview label. It implements ItemHandle so it can be passed to each plugin
 * provider's addListener.
 */
public class ServerImageDialog extends JDialog implements ListSelectionListener,
                                                          MouseListener, ItemHandle {

    private JPanel cardPanel;
    private CardLayout cardLayout;
    /**
     * Declared as Object and cast to FileChooserPanel at each use. It stays null when the document
     * has no script links; the casts run only on its own events or while webDavButton is selected.
     */
    private Object davComponent;
    private JPanel buttonPanel;
    /**
     * Package-visible so ToggleButtonMouseListener can reset their look. All three are always
     * created, even when the local or DAV source is not offered.
     */
    JToggleButton imageLibraryButton;
    JToggleButton webDavButton;
    JToggleButton localFileButton;
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JScrollPane previewScrollPane;
    /**
     * Replaced rather than updated whenever the preview changes. The key handlers read its text to
     * tell whether a preview is already showing, and the reset labels carry this dialog as mouse
     * listener.
     */
    private JLabel previewLabel = new JLabel();
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    private JScrollPane libraryScrollPane;
    private JTable imageTable;
    private JTextField urlField = new JTextField();
    private ListSelectionModel selectionModel;
    /**
     * Built during field initialization, before imageData is read, so it starts empty; refresh()
     * must run after layoutDialog has loaded imageData.
     */
    private ImageTableModel tableModel = new ImageTableModel(this);
    /**
     * The URL column (index 2) of each imageData row, indexed the same way as the table rows.
     */
    private String[] imageUrls;
    // 0 once confirmed, 2 while cancelled
    private int result = 2;

    /**
     * Rows from commandHandler.getDataTable(). As used here, column 0 is the name and column 1 the
     * description shown in the table, column 2 the URL to preview, and column 3 the markup getHtml
     * returns for a library pick.
     */
    private String [][] imageData;
    private EditorCommandHandler commandHandler;
    private String documentUrl;
    /**
     * True when the URL field's text came from typing or browsing rather than from a selection.
     * While it is set, getHtml emits an img tag from the field text whatever source is selected;
     * valueChanged clears it.
     */
    private boolean userEdited = false;

    private static final Dimension buttonSize = new Dimension(85, 75);

    /**
     * Replaced by each loadPreview call; imageLoadedHandler reads whichever loader is current when
     * it runs.
     */
    private ImageLoader imageLoader;

    /**
     * Completion callback given to every ImageLoader. A null image means the load failed, so the
     * preview becomes a label with Languages.getString(307) text under the broken-image icon, or
     * the text alone if that icon can't be read.
     */
    private Runnable imageLoadedHandler = new Runnable() {
        public void run() {
            log.debug("Finished loading image.");
            Image image = imageLoader.getImage();

            Icon icon = null;

            if (image == null) {
                try {
                    icon = EmbeddedViewBase.getBrokenImageIcon();
                } catch (IOException e1) {
                    log.debug("Failed to load broken image icon.");
                }

                previewScrollPane.remove(previewLabel);
                if (icon != null) {
                    previewLabel = new JLabel(
                            Languages.getString(307),
                            icon, SwingConstants.CENTER);
                } else {
                    previewLabel = new JLabel(
                            Languages.getString(307),
                            SwingConstants.CENTER);
                }
                previewLabel.setHorizontalTextPosition(JLabel.CENTER);
                previewLabel.setVerticalTextPosition(JLabel.BOTTOM);
                previewScrollPane.setViewportView(previewLabel);

                return;
            }

            ImageIcon icon2 = new ImageIcon(image);
            previewScrollPane.remove(previewLabel);
            // Neither label made by this callback has the dialog as mouse listener, so pressing
            // the preview does nothing until a selection, browse or key press puts back a reset
            // label.
            previewLabel = new JLabel(icon2);
            previewScrollPane.setViewportView(previewLabel);
        }
    };
    /**
     * Logs under the InsertServerImageAction category name rather than under this class's own
     * name.
     */
    private Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.image.InsertServerImageAction");

    /**
     * Shared by the Cancel button and the Escape key registration, so both leave result at 2.
     */
    private ActionListener cancelListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            cancel(e);
        }
    };

    /**
     * Package-visible so ToggleButtonMouseListener uses the same palette: background for idle
     * buttons, hover for an unselected button under the pointer, pressed for the chosen one, and
     * border for the line border on hover or press.
     */
    static final Color backgroundColor = new Color(219, 216, 209);
    static final Color hoverColor = new Color(182, 189, 210);
    static final Color pressedColor = new Color(212, 213, 216);
    static final Color borderColor = new Color(10, 36, 106);
    private static final Color highlightColor = Color.white;
    private static final Color shadowColor = new Color(128, 128, 128);

    /**
     * A mapping of plugin buttons to the plugins they map to.
     */
    private HashMap buttonPlugins = new HashMap();

    /**
     * Because the dialog is modal, the constructor returns only after confirm or cancel disposes
     * it. Any exception during layout is printed and leaves result at 2, so getHtml then returns
     * an empty string.
     */
    public ServerImageDialog(Frame owner, EditorCommandHandler commandHandler, String documentUrl) {
        super(owner);
        this.commandHandler = commandHandler;
        this.documentUrl = documentUrl;
        try {
            layoutDialog();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order matters here: imageData must be loaded before tableModel.refresh(), every card and
     * button must exist before pack(), and show() comes last because it blocks while the dialog is
     * open.
     */
    private void layoutDialog() throws Exception {
        UIUtils.registerEscape(this, cancelListener);

        String str = new String();
        // An empty data table gives a zero-length imageUrls and an empty library list.
        imageData = commandHandler.getDataTable();
        int dataRows = Array.getLength(imageData);
        // Reflective equivalent of new String[dataRows].
        imageUrls = (String[])Array.newInstance(str.getClass(), dataRows);

        for (int i = 0; i < imageData.length; i++) {
            imageUrls[i] = imageData[i][2];
        }

        setModal(true);
        getContentPane().setLayout( new GridBagLayout() );
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        buttonPanel.setBackground(backgroundColor);
        buttonPanel.setForeground(backgroundColor);
        buttonPanel.setOpaque(true);
        // The highlight and the shadow appear to be backwards but this it to make it so that the upper and left hand
        // borders appear shadowed and the bottom and right borders appear slightly highlighted
        buttonPanel.setBorder(new BevelBorder(BevelBorder.LOWERED, highlightColor, backgroundColor, shadowColor,
                backgroundColor));
        // Each button takes a whole row of the button panel, so the buttons stack vertically and
        // stretch to the panel's width.
        GridBagConstraints panelConstraints = new GridBagConstraints();
        panelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        panelConstraints.weightx = 1.0;
        panelConstraints.weighty = 0.0;
        panelConstraints.fill = GridBagConstraints.BOTH;

        getContentPane().add(buttonPanel);

        ToggleButtonMouseListener toggleButtonMouseListener = new ToggleButtonMouseListener(this);

        imageLibraryButton = new JToggleButton();
        imageLibraryButton.setText(Languages.getString(9));
        // Each source button's action shows its card by name and clears border painting on every
        // grouped button. The pressedColor background that ToggleButtonMouseListener sets on mouse
        // press is what still marks the choice.
        imageLibraryButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                ((JToggleButton)e.getSource()).setSelected(true);
                Enumeration buttons = buttonGroup.getElements();
                while (buttons.hasMoreElements()) {
                    JToggleButton button = (JToggleButton)buttons.nextElement();
                    button.setBorderPainted(false);
                }
                cardLayout.show(cardPanel, "Library");
            }
        });
        try {
            imageLibraryButton.setIcon(new ImageIcon(this.getClass().getResource("/com/lorvoria/editlive/java2/editor/images/imagelibrary.gif")));
        } catch(Exception ex) {
            log.error("Failed to load image library image.", ex);
        }
        imageLibraryButton.setPreferredSize(buttonSize);
        imageLibraryButton.addMouseListener(toggleButtonMouseListener);
        imageLibraryButton.setHorizontalTextPosition(SwingConstants.CENTER);
        imageLibraryButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        // Starts as the selected source. This matches the Library card, which CardLayout shows
        // first because it is the first card added to cardPanel.
        imageLibraryButton.setBorderPainted(true);
        imageLibraryButton.setSelected(true);
        imageLibraryButton.setBorder(BorderFactory.createLineBorder(borderColor));
        imageLibraryButton.setBackground(pressedColor);
        buttonPanel.add(imageLibraryButton, panelConstraints);

        localFileButton = new JToggleButton();
        // Local files are offered unless the mediaSettings.images.allowLocalImages setting is
        // "false" in any letter case. Otherwise the button stays unconfigured and off the panel,
        // but the Local card is still added.
        if (!commandHandler.getDocumentSource()
            .getValue("mediaSettings.images.allowLocalImages").equalsIgnoreCase("false")) {
            localFileButton.setText(Languages.getString(10));
            localFileButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    ((JToggleButton)e.getSource()).setSelected(true);
                    Enumeration buttons = buttonGroup.getElements();
                    while (buttons.hasMoreElements()) {
                        JToggleButton button = (JToggleButton)buttons.nextElement();
                        button.setBorderPainted(false);
                    }
                    cardLayout.show(cardPanel, "Local");
                }
            });
            try {
                localFileButton.setIcon(new ImageIcon(this.getClass().getResource("/com/lorvoria/editlive/java2/editor/images/mycomputer.gif")));
            } catch(Exception ex) {
                log.error("Failed to load local file image.", ex);
            }
            localFileButton.setPreferredSize(buttonSize);
            localFileButton.addMouseListener(toggleButtonMouseListener);
            localFileButton.setHorizontalTextPosition(SwingConstants.CENTER);
            localFileButton.setVerticalTextPosition(SwingConstants.BOTTOM);
            localFileButton.setBorderPainted(false);
            localFileButton.setBorder(BorderFactory.createLoweredBevelBorder());
            localFileButton.setBackground(backgroundColor);
            buttonPanel.add(localFileButton, panelConstraints);
        }

        // Always created so that webDavButton.isSelected() checks work without a DAV tab. Without
        // script links it never joins the group or the panel, so it stays unselected.
        webDavButton = new JToggleButton();

        buttonGroup.add(imageLibraryButton);
        // The local button joins the group even when it isn't on the panel.
        buttonGroup.add(localFileButton);

        // The button panel spans two grid rows at the left and stretches vertically. These shared
        // constraints are then changed step by step for each later component.
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets.top = 20;
        gridBagConstraints.insets.left = 20;
        gridBagConstraints.insets.bottom = 14;
        getContentPane().add(buttonPanel, gridBagConstraints);

        previewScrollPane = new JScrollPane();
        previewScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        previewScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);


        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;

        // Must follow the imageData load above, because the table's rows are fixed by this call.
        tableModel.refresh();
        imageTable = new JTable(tableModel);
        // Single selection makes getSelectedRow the one row that valueChanged, getHtml and
        // handleTableKey index with.
        imageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The header renderer is shared by the columns, so left alignment applies to both headers.
        DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)imageTable.getTableHeader().getDefaultRenderer();
        renderer.setHorizontalAlignment(SwingConstants.LEFT);

        TableColumnModel columnModel = imageTable.getColumnModel();
        TableColumn nameColumn = columnModel.getColumn(0);
        TableColumn descriptionColumn = columnModel.getColumn(1);

        nameColumn.setPreferredWidth(58);
        descriptionColumn.setPreferredWidth(174);

        imageTable.addKeyListener(new EditorKeyAdapter(this));

        // The dialog also listens to the DAV chooser, so valueChanged tells the two apart by the
        // event source.
        selectionModel = imageTable.getSelectionModel();
        selectionModel.addListSelectionListener(this);

        libraryScrollPane = new JScrollPane(imageTable);
        // The preferred width follows the table; a zero height leaves the vertical size to the
        // surrounding GridBagLayout.
        libraryScrollPane.setPreferredSize(new Dimension(imageTable.getPreferredSize().width, 0));
        cardPanel.add(libraryScrollPane, "Library");

        // The DAV chooser filters its listing by these MIME types and file extensions.
        String[] mimeTypes = new String[] { "image/jpeg", "image/pjpeg", "image/gif", "image/png", "image/tiff" };
        String[] extensions = new String[] { ".jpg", ".jpeg", ".gif", ".png", ".tiff" };
        // The DAV source exists only when the handler supplies at least one script link, and each
        // link becomes a target in the chooser.
        if (commandHandler.getScriptLinks().size() > 0) {
            try {

                davComponent = new FileChooserPanel(commandHandler.getStateHolder(), "", mimeTypes, extensions,
            		null, null);
                ((FileChooserPanel)davComponent).addSelectionListener(this);
                ((FileChooserPanel)davComponent).addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            loadPreview(urlField.getText());
                        }
                    });

    			Vector targets = commandHandler.getScriptLinks();
                for (int i = 0; i < targets.size(); ++i) {
                    ((FileChooserPanel)davComponent).addLinkTarget((LinkTarget)targets.get(i));

                }

                org.apache.b.a.g.a = EditorCommandHandler.getHttpClient();

                ((JComponent)davComponent).setPreferredSize(((Component)davComponent).getMinimumSize());
                cardPanel.add((Component)davComponent, "DAV");
                try {
                    webDavButton.setIcon(new ImageIcon(this.getClass().getResource("/com/lorvoria/editlive/java2/editor/images/webdav.gif")));
                } catch(Exception ex) {
                    log.error("Failed to load web dav image.", ex);
                }
                webDavButton.setPreferredSize(buttonSize);
                webDavButton.addMouseListener(toggleButtonMouseListener);
                webDavButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e) {
                        ((JToggleButton)e.getSource()).setSelected(true);
                        Enumeration buttons = buttonGroup.getElements();
                        while (buttons.hasMoreElements()) {
                            JToggleButton button = (JToggleButton)buttons.nextElement();
                            button.setBorderPainted(false);
                        }
                        // The chooser is refreshed each time its card is shown.
                        cardLayout.show(cardPanel, "DAV");
                        ((FileChooserPanel)davComponent).refresh();
                    }
                });
                webDavButton.setHorizontalTextPosition(SwingConstants.CENTER);
                webDavButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                webDavButton.setBorderPainted(false);
                webDavButton.setBorder(BorderFactory.createLoweredBevelBorder());
                webDavButton.setBackground(backgroundColor);
                webDavButton.setText(Languages.getString(6));
                buttonGroup.add(webDavButton);
                buttonPanel.add(webDavButton, panelConstraints);
            } catch (NoClassDefFoundError ex) {
                ex.printStackTrace();
            }
        }

        // A spacer with all the extra vertical weight follows the built-in buttons and pushes them
        // to the top. panelConstraints keeps this weight for the plugin buttons added later.
        panelConstraints.weighty = 1.0;
        JPanel panelSpacer = new JPanel();
        panelSpacer.setOpaque(false);
        panelSpacer.setPreferredSize(new Dimension(0, 0));
        buttonPanel.add(panelSpacer, panelConstraints);

        // The label text is HTML so that it can wrap.
        Box box = Box.createVerticalBox();
        String line1 = Languages.getString(42);
        box.add(new JLabel("<html><body>" + line1));
        JButton browseButton = new JButton(Languages.getString(28));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                browseLocalFile(ev);
            }
        });
        box.add(browseButton);
        cardPanel.add(box, "Local");

        // The card panel sits right of the button panel and takes all extra width; RELATIVE makes
        // it the next-to-last cell in its row.
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets.left = 14;
        gridBagConstraints.insets.right = 14;
        getContentPane().add(cardPanel, gridBagConstraints);

        // The preview closes the first row with a preferred size of 200 by 200.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets.left = 0;
        gridBagConstraints.insets.right = 20;
        previewScrollPane.setPreferredSize(new Dimension(200, 200));
        getContentPane().add(previewScrollPane, gridBagConstraints);

        urlField.setText("");
        urlField.setEditable(true);
        // A zero preferred width means the URL field adds no width to pack(). It still stretches
        // across the rest of the second row through HORIZONTAL fill.
        urlField.setPreferredSize(new Dimension(0, (int)urlField.getPreferredSize().getHeight()));
        // When mediaSettings.images.allowUserSpecified is "false", the field is read-only and gets
        // no key listener, so only browsing a local file can set userEdited.
        if (commandHandler.getDocumentSource().getValue("mediaSettings.images.allowUserSpecified")
            .equalsIgnoreCase("false")) {
            urlField.setEditable(false);
        } else {
            urlField.addKeyListener(new PreviewUrlKeyListener(this));
        }
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets.top = 0;
        gridBagConstraints.insets.left = 14;
        getContentPane().add(urlField, gridBagConstraints);

        this.setTitle(Languages.getString(90));

        okButton.setText(Languages.getString(200));
        okButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirm(e);
            }
        });

        cancelButton.setText(Languages.getString(29));
        cancelButton.addActionListener(cancelListener);

        UIUtils.setButtonPrefSize(cancelButton, okButton);

        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets.left = 0;
        gridBagConstraints.insets.bottom = 20;
        gridBagConstraints.insets.right = 0;

        // These final constraints put the OK/Cancel panel at the right end of the last row.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets.right = 20;

        JPanel dialogButtonPanel = new JPanel();
        // On a VM whose vendor name contains "apple", Cancel is placed before OK; on other VMs OK
        // comes first.
        if (System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0) {
            dialogButtonPanel.add(cancelButton);
            dialogButtonPanel.add(okButton);
        } else {
            dialogButtonPanel.add(okButton);
            dialogButtonPanel.add(cancelButton);
        }

        getContentPane().add(dialogButtonPanel, gridBagConstraints);

        // The initial preview text is Languages.getString(12). handleTableKey treats that text,
        // like the reset text from getString(11), as "no preview shown yet".
        previewLabel.setHorizontalAlignment(JLabel.CENTER);
        previewLabel.setText(Languages.getString(12));
        previewLabel.addMouseListener(this);
        previewScrollPane.setViewportView(previewLabel);

        okButton.setDefaultCapable(true);
        // With OK as the default button, an Enter that isn't consumed confirms the dialog. The key
        // handlers blank the key code when Enter should load a preview instead.
        this.getRootPane().setDefaultButton(okButton);

        // Each key of getNamedObjects is a class name. The class needs a public constructor taking
        // Object[], and it is passed the map's value for that key.
        Map buttonMap = commandHandler.getNamedObjects();
        Iterator buttonIterator = buttonMap.keySet().iterator();

        while (buttonIterator.hasNext()) {
            final String sClass = (String)buttonIterator.next();
            try {
                // Any failure here, such as a missing class, a wrong constructor or a value that
                // isn't an Object[], is printed, and the loop moves on to the next plugin.
                final ItemProvider provider = (ItemProvider)Class.forName(sClass).getConstructor(new Class[] {Object[].class}).newInstance(new Object[] {((Object[])commandHandler.getNamedObjects().get(sClass))});
                provider.addListener(this);
                JToggleButton toggleButton = new JToggleButton();
                toggleButton.setText(provider.getLabel());
                toggleButton.setIcon(provider.getIcon());
                toggleButton.setPreferredSize(buttonSize);
                toggleButton.addMouseListener(toggleButtonMouseListener);
                toggleButton.setHorizontalTextPosition(SwingConstants.CENTER);
                toggleButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                toggleButton.setBorderPainted(false);
                toggleButton.setBorder(BorderFactory.createLoweredBevelBorder());
                toggleButton.setBackground(backgroundColor);
                buttonGroup.add(toggleButton);
                toggleButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e) {
                        ((JToggleButton)e.getSource()).setSelected(true);
                        Enumeration buttons = buttonGroup.getElements();
                        while (buttons.hasMoreElements()) {
                            JToggleButton button = (JToggleButton)buttons.nextElement();
                            button.setBorderPainted(false);
                        }
                        // The card name is the plugin's class name, which matches the name its
                        // component is added under below.
                        cardLayout.show(cardPanel, sClass);
                    }
                });
                buttonPanel.add(toggleButton, panelConstraints);
                // getHtml uses this map to find the provider behind the selected button.
                buttonPlugins.put(toggleButton, provider);
                JComponent component = provider.getComponent();
                cardPanel.add(component, sClass);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Centers the dialog on the screen. For example, a 600x400 dialog on a 1024x768 screen
        // goes to (212, 184), and a dialog taller than the screen is placed at y = 0. getSize()
        // returns a copy, so the clamping changes only the position, not the dialog's size.
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = getSize();
        if (dialogSize.height > screenSize.height) {
            dialogSize.height = screenSize.height;
        }
        if (dialogSize.width > screenSize.width) {
            dialogSize.width = screenSize.width;
        }
        setLocation( (screenSize.width - dialogSize.width) / 2,
                     (screenSize.height - dialogSize.height) / 2);
        urlField.requestFocus();
        this.setResizable(false);
        // Blocks here until the modal dialog is disposed.
        this.show();
    }

    /**
     * dispose() ends the modal show(), so the constructor returns and getHtml sees result 0.
     */
    void confirm(ActionEvent event) {
        result = 0;
        dispose();
    }

    /**
     * Used by both the Cancel button and Escape; getHtml then returns an empty string.
     */
    void cancel(ActionEvent event) {
        result = 2;
        dispose();
    }

    /**
     * Called from the Local card's browse button. An empty path from LocalImageChooser means
     * nothing was picked and nothing changes. Otherwise the file becomes a file: URL in the URL
     * field, userEdited is set so getHtml emits that URL, and the preview resets to a label that
     * loads the image when pressed.
     */
    void browseLocalFile(ActionEvent event) {

        webDavButton.setBorderPainted(false);
        localFileButton.setBorderPainted(false);

        LocalImageChooser localImageChooser = new LocalImageChooser(this);
        String str = new String();
        str = localImageChooser.chooseImagePath();
        if (!str.equals("")) {
            File popFile = new File(str);
            try {
                userEdited = true;
                URL url = popFile.toURL();
                urlField.setText(url.toString());
                previewScrollPane.remove(previewLabel);
                previewLabel = new JLabel(Languages.getString(11));
                previewLabel.setHorizontalAlignment(JLabel.CENTER);
                previewScrollPane.setViewportView(previewLabel);
                previewLabel.addMouseListener(this);
            } catch(Exception ex) {
                System.err.println("Exception while trying to insert a local image from the server image dialog.");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs for both the library table and the DAV chooser. It clears userEdited so getHtml follows
     * the selection, copies the selected URL into the field, and resets the preview label. A table
     * event with no selected row (-1) leaves the field text alone but still resets the preview.
     */
    public void valueChanged(ListSelectionEvent e) {
        userEdited = false;
        if (e.getSource() == davComponent) {
            urlField.setText(((FileChooserPanel)davComponent).getSelectedUrl());
        } else if (imageTable.getSelectedRow() != -1) {
            // The table row index maps straight into imageUrls because the model keeps imageData's
            // row order.
            urlField.setText(imageUrls[imageTable.getSelectedRow()]);
        }
        previewScrollPane.remove(previewLabel);
        previewLabel = new JLabel(Languages.getString(11));
        previewLabel.setHorizontalAlignment(JLabel.CENTER);
        previewScrollPane.setViewportView(previewLabel);
        previewLabel.addMouseListener(this);
    }

    /**
     * Returns "" unless the dialog was confirmed. The source is chosen in this order: typed or
     * browsed text or a DAV pick first, then the library's column-3 markup for the selected row
     * ("" with no row), then the selected plugin's transformed attributes.
     */
    public String getHtml() {
        String str = new String();

        if (result == 0) {
            // Typed or browsed text wins over any selection; a DAV pick counts only when the field
            // text is not empty.
            if (userEdited || (webDavButton.isSelected() && !urlField.getText().equals(""))) {
                return "<img src=\"" + urlField.getText() + "\">";
            }
            if (imageLibraryButton.isSelected()) {
                if (imageTable.getSelectedRow() != -1) {
                    str = imageData[imageTable.getSelectedRow()][3];
                }
            } else {
                // Searches the group for the selected button. The local and DAV buttons have no
                // provider and are skipped, so either of them selected with userEdited false
                // yields "".
                Enumeration enu = buttonGroup.getElements();
                while (enu.hasMoreElements()) {
                    JToggleButton button = (JToggleButton)enu.nextElement();
                    if (button.isSelected()) {
                        ItemProvider provider = (ItemProvider)buttonPlugins.get(button);
                        // Only plugin buttons have a provider
                        if (provider == null) {
                            continue;
                        }
                        // The provider receives a map holding only src, set to the field text, and
                        // may return any attribute map. For example, a returned {src=a.png,
                        // alt=Logo} builds <img src="a.png" alt="Logo" >, with the attributes in
                        // the map's iteration order.
                        Map attrs = new HashMap();
                        attrs.put("src", urlField.getText());
                        Map newAttrs = provider.transform(attrs);
                        StringBuffer out = new StringBuffer("<img");
                        Iterator it = newAttrs.keySet().iterator();
                        while (it.hasNext()) {
                            String key = (String)it.next();
                            out.append(" ");
                            out.append(key);
                            out.append("=\"");
                            out.append((String)newAttrs.get(key));
                            out.append("\"");
                        }
                        // An empty returned map leaves just "<img", which is not returned; the
                        // loop goes on and, with no other selected button, "" is the result.
                        if (!out.toString().equals("<img")) {
                            out.append(" >");
                            return out.toString();
                        }
                    }
                }
            }
        }

        return str;
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Only the reset and initial preview labels carry this listener. Pressing one loads a preview
     * from the DAV chooser's selection while that source is selected, and from the URL field
     * otherwise.
     */
    public void mousePressed(MouseEvent e) {
        String url2load;
        try {
            if (webDavButton.isSelected()) {
                url2load = ((FileChooserPanel)davComponent).getSelectedUrl();
            } else {
                url2load = urlField.getText();
            }
            loadPreview(url2load);
        } catch(Exception ex) {
            System.err.println("An invalid image URL was specified.");
            ex.printStackTrace();
        }
    }

    /**
     * Text that doesn't start with http:, https: or file: is resolved against documentUrl by
     * URLUtils.resolveUrl. A malformed URL or a failure to start the loader is logged, and the
     * preview keeps its current label. Each call starts a new ImageLoader, whose completion runs
     * imageLoadedHandler.
     */
    private void loadPreview(String url2load) {
        try {
            // If we have a relative URL, try to prepend document's
            // url automatically.
            if (!url2load.startsWith ("http:")
                && !url2load.startsWith ("https:")
                && !url2load.startsWith ("file:")) {
           		url2load = URLUtils.resolveUrl (documentUrl, url2load);
            }
            URL target = new URL(url2load);
            imageLoader = new ImageLoader(commandHandler.getStateHolder(), target, imageLoadedHandler);
            imageLoader.start();
        } catch (Exception e) {
            log.error("Failed to load image preview.", e);
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    /**
     * Any key in the URL field marks the text as user-edited. Enter loads a preview only while the
     * label still holds the text compared by identity with Languages.getString(11), and then
     * blanks the key code so the default OK button doesn't also fire. Once a preview is showing,
     * Enter passes through and confirms. Any other key puts back the reset label if it isn't
     * already there, so the next Enter or press reloads the image.
     */
    void handleUrlKey(KeyEvent event) {
        userEdited = true;
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            if (previewLabel.getText() == Languages.getString(11)) {
                event.setKeyCode(KeyEvent.VK_UNDEFINED);
                try {
                    loadPreview(urlField.getText());
                } catch(Exception ex) {
                    System.err.println("An invalid image URL was specified.");
                    ex.printStackTrace();
                }
            }
        } else {
            if (previewLabel.getText() != Languages.getString(11)) {
                previewScrollPane.remove(previewLabel);
                previewLabel = new JLabel(Languages.getString(11));
                previewLabel.setHorizontalAlignment(JLabel.CENTER);
                previewScrollPane.setViewportView(previewLabel);
                previewLabel.addMouseListener(this);
            }
        }
    }

    /**
     * The key code is blanked for every Enter so the default button doesn't act on its own. While
     * the label shows the reset or initial text, Enter previews the selected row; once a preview
     * is showing, it clicks OK instead. With no row selected, the -1 index throws, and the catch
     * prints the error.
     */
    void handleTableKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            event.setKeyCode(KeyEvent.VK_UNDEFINED);

            if (previewLabel.getText() == Languages.getString(11) || previewLabel.getText() == Languages.getString(12)) {
                try {
                    String newUrl = imageUrls[imageTable.getSelectedRow()];
                    // If we have a relative URL, try to prepend document's
                    // url automatically.
                    if (!newUrl.startsWith ("http:")
                        && !newUrl.startsWith ("https:")) {
                        newUrl = URLUtils.resolveUrl (documentUrl, newUrl);
                    }
                    loadPreview(newUrl);
                } catch (Exception ex) {
                    System.err.println("An invalid image URL was specified.");
                    ex.printStackTrace();
                }
            } else {
                okButton.doClick();
            }
        }
    }

    /**
     * Table model listing the names and descriptions of the library images.
     */
    static class ImageTableModel extends AbstractTableModel {

        /**
         * Used only for its class, to create the String rows array reflectively.
         */
        String elementType;
        String[] columnNames;
        String[][] rows;
        private final ServerImageDialog dialog;

        ImageTableModel(ServerImageDialog dialog) {
            this.dialog = dialog;
            elementType = new String();
            columnNames = new String[] {
                Languages.getString(82),
                Languages.getString(56)
            };
            // Empty until refresh() runs, so a table built before that call would show no rows.
            rows = new String[0][];
        }

        /**
         * Copies the name and description (columns 0 and 1) of each imageData row into a new array
         * of size rows by 2; for example, 3 data rows give a 3x2 array. It reads dialog.imageData,
         * which must already be loaded, and it sends no change event; here it runs before the
         * JTable is created.
         */
        public void refresh() {
            int dataRows = Array.getLength(dialog.imageData);
            int[] arraySize = {dataRows, 2};

            rows = (String[][])Array.newInstance(elementType.getClass(), arraySize);

            for (int i = 0; i < dialog.imageData.length; i++) {
                rows[i][0] = dialog.imageData[i][0];
                rows[i][1] = dialog.imageData[i][1];
            }
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public int getRowCount() {
            return rows.length;
        }

        public Object getValueAt(int row, int col) {
            return rows[row][col];
        }

        public boolean isCellEditable(int row, int col){
            return false;
        }
    }

}
