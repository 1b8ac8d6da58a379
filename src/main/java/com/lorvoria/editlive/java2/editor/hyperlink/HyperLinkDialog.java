/*
 * Modal dialog that builds the attributes of a hyperlink for the selection in an HTML JTextPane.
 * The constructor first scans the editor's HTML for existing hrefs, mailto links and anchor names.
 * buildLayout then builds a side bar of toggle buttons that switch a CardLayout between web,
 * anchor and email cards, an optional WebDAV chooser, and plugin panels built from class names the
 * command handler supplies. Each card writes its chosen link into the shared addressField; the
 * screen-tip dialog sets titleText and the combo holds the frame target. After the dialog closes,
 * callers read getReturnCode and getLinkAttributes.
 */
package com.lorvoria.editlive.java2.editor.hyperlink;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.item.ExtendedItem;
import com.lorvoria.editlive.item.ItemContext;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.b.FileChooserPanel;
import com.lorvoria.editlive.java2.b.LinkTarget;
import com.lorvoria.editlive.languages.Languages;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLDocument;

import org.apache.b.a.g;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HyperLinkDialog extends JDialog implements ActionListener, MouseListener, ListSelectionListener, ItemContext{

    /**
     * Grey used by the side bars and by unselected buttons; hoverBackground marks a button under
     * the mouse, selectedBackground the pressed one, and both are framed in selectionBorderColor.
     */
    private static final Color panelBackground = new Color(219, 216, 209);
    private static final Color hoverBackground = new Color(182, 189, 210);
    private static final Color selectedBackground = new Color(212, 213, 216);

    private static final Color selectionBorderColor = new Color(10, 36, 106);
    private static final Color whiteColor = Color.white;
    private static final Color shadowColor = new Color(128, 128, 128);

    /**
     * Starts as CANCEL_OPTION and becomes OK_OPTION only in onCancel, which the OK button calls;
     * the Cancel button and Escape go through onDismiss and leave it unchanged.
     */
    int returnCode = JOptionPane.CANCEL_OPTION;

	/**
	 * Card container for the link editors, keyed "web", "anchor" and "email", "dav" when
	 * davBrowser exists, and each plugin's class name.
	 */
	private JPanel switchPanel;
	private CardLayout switchLayout;
	/**
	 * Holds a FileChooserPanel only when the command handler reported image links; otherwise it
	 * stays null and its button is never placed in the side bar.
	 */
	private Object davBrowser;
    private JPanel sidePanel;

	/**
	 * Second card container beside the switch panel: "target" shows the target label and combo,
	 * and "blank" hides them for the email, anchor and plugin cards.
	 */
	private JPanel auxPanel;
	private CardLayout auxLayout;

	private JToggleButton webDavButton      = new JToggleButton();
    private JToggleButton pageButton        = new JToggleButton();
    private JToggleButton emailButton       = new JToggleButton();
    private JToggleButton anchorButton      = new JToggleButton();

    private ButtonGroup buttonGroup = new ButtonGroup();

    private WebPanel webPanel = new WebPanel(this);
    private AnchorPanel anchorPanel = new AnchorPanel(this);
    private EmailPanel emailPanel = new EmailPanel(this);

    /**
     * Fixed 85 by 75 size given to every built-in side-bar button as its preferred, minimum,
     * maximum and current size, so the column stays uniform.
     */
    private Dimension buttonSize = new Dimension(85, 75);

    private JPanel spacer = new JPanel();

    JTextField addressField = new JTextField("http://");

    private static Log logger = LogFactory.getLog(HyperLinkDialog.class);

    /**
     * Plugins built in buildLayout, in the order the handler's map yields their class names;
     * clicking one plugin's button disables all the others.
     */
    private ArrayList linkPlugins = new ArrayList();

    JTextPane editorPane;

    /**
     * Sorted, duplicate-free sets filled by populateLists from the editor's HTML. hrefs feeds the
     * web list, anchorNames the anchor list and mailtoAddresses the email list, which EmailPanel
     * extends with the alternate-format labels.
     */
    Set hrefs               = new TreeSet();
    Set anchorNames         = new TreeSet();
    Set mailtoAddresses     = new TreeSet();

    JLabel infoLabel        = new JLabel();

    JLabel displayLabel     = new JLabel();
    JTextField displayField = new JTextField();

    JButton screenTipButton = new JButton();

    JButton cancelButton    = new JButton();
    JButton okButton        = new JButton();

    ScreenTipDialog screenTipDialog;
    /**
     * Screen-tip text that becomes the title attribute; ScreenTipDialog writes it on OK, and
     * WebPanel resets or replaces it when a link is picked.
     */
    String titleText = new String();

    EditorCommandHandler commandHandler;

    JLabel statusLabel = new JLabel();
    JComboBox targetComboBox = new JComboBox();

    /**
     * Rows from getDefaultFormats, loaded when the web panel's second button is pressed. In a row,
     * index 0 is the listed label, 1 the address, 3 the title and 4 the target. The field stays
     * null until then.
     */
    String[][] linkEntries;
    /**
     * Rows from getAlternateFormats: index 0 is the label shown in the email list, and index 1 is
     * the mailto text parsed when that label is picked.
     */
    String[][] mailEntries;

    /**
     * Index-1 mailto values of the alternate formats, so populateLists does not list a document
     * link that one of those entries already supplies.
     */
    private Set knownMailAddresses = new HashSet();

    JSeparator separator1 = new JSeparator();
    JSeparator separator2 = new JSeparator();

    JLabel targetLabel = new JLabel();

    /**
     * Shared by the Cancel button and the handler passed to UIUtils.registerEscape, so both close
     * the dialog through onDismiss.
     */
    private ActionListener cancelListener = new ActionListener(){

    	public void actionPerformed(ActionEvent e){
    		onDismiss(e);
    	}
    };

    /**
     * Maps each plugin toggle button to its ExtendedItem, so getLinkAttributes can find the plugin
     * behind the selected button.
     */
    private HashMap pluginsByButton = new HashMap();

    /**
     * Filled and returned by getLinkAttributes. setLinkAttributes may replace it with a caller's
     * map, whose other entries then carry through.
     */
    private HashMap linkAttributes = new HashMap();

    /**
     * The screen-tip dialog is created before populateLists and buildLayout run, because
     * buildLayout calls its buildDialog.
     */
    public HyperLinkDialog(Frame frame, JTextPane editorPane, EditorCommandHandler commandHandler){
        super(frame);

        screenTipDialog = new ScreenTipDialog(this, this);

        this.commandHandler = commandHandler;
        this.editorPane = editorPane;

        // populateLists must run first, because the web, anchor and email panels fill their lists
        // from the sets it builds. Exceptions from either step are printed and the dialog is left
        // as far as it got.
        try {
            populateLists();
        	buildLayout();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the cards, then the side bar, buttons and content-pane grid, then the plugins, and
     * finally packs and centers the dialog. Selection start and length are read first because they
     * decide below whether the display text field stays editable.
     */
    private void buildLayout() throws Exception{

        UIUtils.registerEscape(this, cancelListener);

        int selStart = editorPane.getSelectionStart();
        int selLength = (editorPane.getSelectionEnd() - selStart);

        setModal(true);
        setResizable(false);

        JLabel label3 = new JLabel(Languages.getString(14));
        // A preferred width of 0 keeps the field's text from widening the dialog; its width comes
        // from the grid cell it gets later.
        addressField.setPreferredSize(new Dimension(0,(int)addressField.getPreferredSize().getHeight()));

        displayField.setPreferredSize(new Dimension(0,(int)displayField.getPreferredSize().getHeight()));

        switchLayout = new CardLayout();
        switchPanel = new JPanel(switchLayout);
        // switchPanel and auxPanel are added here and again with grid constraints further down;
        // the second add moves each one into its final cell.
        getContentPane().add(switchPanel);

        auxLayout = new CardLayout();
        auxPanel = new JPanel(auxLayout);

        Box pTemp = Box.createVerticalBox();
        pTemp.setName("pTemp");

        targetLabel.setText(Languages.getString(241));
        targetLabel.setAlignmentX(0.0f);
        targetComboBox.setAlignmentX(0.0f);

        pTemp.add(targetLabel);
        pTemp.add(targetComboBox);
		pTemp.add(Box.createVerticalGlue());

        // The "target" card is shown first because the page button starts selected, and web links
        // are the ones that carry a frame target.
        auxPanel.add(pTemp, "target");
        auxPanel.add(new JPanel(), "blank");

        getContentPane().add(auxPanel);

        auxLayout.show(auxPanel, "target");

        // The first card added, "web", is the one CardLayout shows until a button switches cards.
        webPanel.buildLayout();
        switchPanel.add(webPanel, "web");

        anchorPanel.buildLayout();
        switchPanel.add(anchorPanel, "anchor");

        emailPanel.buildLayout();
        switchPanel.add(emailPanel, "email");

        sidePanel = new JPanel();
        sidePanel.setBackground(panelBackground);
        sidePanel.setBorder(new BevelBorder(BevelBorder.LOWERED, whiteColor, panelBackground,
                shadowColor, panelBackground));

        // Only the page button starts with a painted line border and the selected background,
        // which matches its selection at the end of this method.
        pageButton.setBorder(BorderFactory.createLineBorder(selectionBorderColor));
        pageButton.setBorderPainted(true);

        pageButton.setVerticalTextPosition(JLabel.BOTTOM);
        pageButton.setHorizontalTextPosition(JLabel.CENTER);
        pageButton.setText(Languages.getString(4));

        pageButton.setBackground(selectedBackground);

        try{
            pageButton.setIcon(new ImageIcon(this.getClass().getResource("/com/lorvoria/editlive/java2/editor/images/existingfile.gif")));
        }
        catch(Exception e){
            logger.error("Failed to load web page image.", e);
        }

        // Each built-in button gets an action listener that switches cards, plus this dialog as a
        // mouse listener that repaints borders and backgrounds on hover and press.
        pageButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                onWebClicked(e);
            }
        });
        pageButton.addMouseListener(this);

        emailButton.setText(Languages.getString(8));
        emailButton.setBackground(panelBackground);
        emailButton.setBorderPainted(false);

        emailButton.setVerticalTextPosition(JLabel.BOTTOM);
        emailButton.setHorizontalTextPosition(JLabel.CENTER);

        try{
            emailButton.setIcon(new ImageIcon(this.getClass().getResource("/com/lorvoria/editlive/java2/editor/images/emailaddress.gif")));
        }
        catch(Exception e){
            logger.error("Failed to load email image.", e);
        }

        emailButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onEmailClicked(e);
            }
        });
        emailButton.addMouseListener(this);

        anchorButton.setText(Languages.getString(5));
        anchorButton.setBorderPainted(false);
        anchorButton.setBorder(BorderFactory.createLoweredBevelBorder());

        anchorButton.setVerticalTextPosition(JLabel.BOTTOM);
        anchorButton.setHorizontalTextPosition(JLabel.CENTER);

        try{
            anchorButton.setIcon(new ImageIcon(this.getClass().getResource("/com/lorvoria/editlive/java2/editor/images/currentdoc.gif")));
        }
        catch(Exception e){
            logger.error("Failed to load anchor image.", e);
        }

        anchorButton.setActionCommand("<html>" +"  <p align=center><font color=white size=2 face=\"Control\">" + "Places in Document");
        anchorButton.setBackground(panelBackground);
        anchorButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                onAnchorClicked(e);
            }
        });
        anchorButton.addMouseListener(this);

        webDavButton.addMouseListener(this);

        webDavButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                onWebDavClicked(e);
            }
        });

        try{
            webDavButton.setIcon(new ImageIcon(this.getClass().getResource("/com/lorvoria/editlive/java2/editor/images/webdav.gif")));
        }
        catch(Exception e){
            logger.error("Failed to load web dav image.", e);
        }
        webDavButton.setHorizontalTextPosition(JLabel.CENTER);
        webDavButton.setVerticalTextPosition(JLabel.BOTTOM);
        webDavButton.setBorderPainted(false);
        webDavButton.setBorder(BorderFactory.createLoweredBevelBorder());
        webDavButton.setBackground(panelBackground);
        webDavButton.setText(Languages.getString(7));

        pageButton.setPreferredSize(buttonSize);
        emailButton.setPreferredSize(buttonSize);
        anchorButton.setPreferredSize(buttonSize);
        webDavButton.setPreferredSize(buttonSize);

        pageButton.setMaximumSize(buttonSize);
        emailButton.setMaximumSize(buttonSize);
        anchorButton.setMaximumSize(buttonSize);
        webDavButton.setMaximumSize(buttonSize);

        pageButton.setMinimumSize(buttonSize);
        emailButton.setMinimumSize(buttonSize);
        anchorButton.setMinimumSize(buttonSize);
        webDavButton.setMinimumSize(buttonSize);

        pageButton.setSize(buttonSize);
        emailButton.setSize(buttonSize);
        anchorButton.setSize(buttonSize);
        webDavButton.setSize(buttonSize);

        sidePanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Each button takes a whole row (REMAINDER) and fills it in both directions, so the
        // buttons stack in one column.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.BOTH;

        sidePanel.add(pageButton, c);
        sidePanel.add(emailButton, c);
        sidePanel.add(anchorButton, c);

        // The WebDAV card and its button exist only when the handler has image links; g.a is
        // assigned before the FileChooserPanel is constructed.
        if (commandHandler.getImageLinks().size() > 0){
        	g.a = EditorCommandHandler.getHttpClient();
            // The chooser reports selections to this dialog's valueChanged, which copies the
            // chosen URL into the address field.
            davBrowser = new FileChooserPanel(commandHandler.getStateHolder(), "", null, null, null, null);
            ((FileChooserPanel)davBrowser).setName("WebDAVBrowser");
            ((FileChooserPanel)davBrowser).addSelectionListener((ListSelectionListener)this);

            // Every element of getImageLinks must be a LinkTarget; each one is added to the
            // chooser in vector order.
            Vector urls = commandHandler.getImageLinks();
            for (int i = 0; i < urls.size(); i++){
            	((FileChooserPanel)davBrowser).addLinkTarget((LinkTarget)urls.get(i));
            }
            switchPanel.add((Component)davBrowser, "dav");

            sidePanel.add(webDavButton, c);
        }

        // A filler with weighty 1.0 takes the spare height of the side bar, so the buttons above
        // it stay packed at the top.
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;

        JPanel filler = new JPanel();
        Dimension spacerSize = new Dimension(0, 0);

        filler.setPreferredSize(spacerSize);
        filler.setOpaque(false);
        sidePanel.add(filler, c);

        // One ButtonGroup keeps the built-in buttons, and later each plugin button, mutually
        // exclusive; webDavButton joins it even when it is not in the side bar.
        buttonGroup.add(emailButton);
        buttonGroup.add(anchorButton);
        buttonGroup.add(pageButton);
        buttonGroup.add(webDavButton);

        // This null layout is replaced by a GridBagLayout further down, before any component is
        // placed with constraints.
        getContentPane().setLayout(null);
        setModal(true);
        setTitle(Languages.getString(271));
        displayLabel.setText(Languages.getString(242));

        screenTipButton.setText(Languages.getString(273));
        screenTipButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onScreenTipClicked(e);
            }
        });
        cancelButton.setText(Languages.getString(29));
        cancelButton.addActionListener(cancelListener);

        okButton.setText(Languages.getString(200));
        // The OK button calls onCancel, which is the method that records OK_OPTION and closes the
        // dialog.
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel(e);
            }
        });

        UIUtils.setButtonPrefSize(okButton, cancelButton);

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.setName("buttons");
        // When the java.vm.vendor property contains the vendor name checked here, Cancel is placed
        // before OK; on any other VM OK comes first.
        if(System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0){
            buttonBox.add(cancelButton);
            buttonBox.add(Box.createHorizontalStrut(8));
            buttonBox.add(okButton);
        }
        else{
            buttonBox.add(okButton);
            buttonBox.add(Box.createHorizontalStrut(8));
            buttonBox.add(cancelButton);
        }

        targetLabel.setText(Languages.getString(241));
        separator2.setOrientation(SwingConstants.VERTICAL);

        // The combo is editable so the user can type a frame name, which getTarget's last branch
        // returns.
        targetComboBox.setEditable(true);
        targetComboBox.getEditor().getEditorComponent().setName("jComboTargetEditField");

        // The five fixed items must keep this order, because getTarget and setTarget map indices 0
        // to 4 to no target, _self, _top, _blank and _parent. Items from index 5 on are custom
        // targets added later.
        targetComboBox.addItem(Languages.getString(1));
        targetComboBox.addItem(Languages.getString(217));
        targetComboBox.addItem(Languages.getString(258));
        targetComboBox.addItem(Languages.getString(116));
        targetComboBox.addItem(Languages.getString(203));

        UIUtils.setPrefSize(targetComboBox, screenTipButton, UIUtils.BUTTON_SIZE, true, false);

        // pageButton starts selected so that the visible "web" card, the "target" aux card and the
        // button state all agree.
        pageButton.setSelected(true);
        // This prepares the dialog kept in screenTipDialog; onScreenTipClicked builds and shows a
        // separate instance.
        screenTipDialog.buildDialog();

        okButton.setDefaultCapable(true);
        getRootPane().setDefaultButton(okButton);

        boolean flag = false;

        // The display text is locked when the selection contains an image. The element at the
        // selection start is checked first, then each offset inside the selection, and the first
        // IMG found ends the search. The document must be an HTMLDocument for the cast.
        if ((Tag.IMG == ((HTMLDocument)editorPane.getDocument()).getCharacterElement(editorPane.getSelectionStart())
                .getAttributes().getAttribute(StyleConstants.NameAttribute)))
        {
            flag = true;
        }
        else
        {
            for (int i = 0; i < selLength; i++)
            {
                if (Tag.IMG == ((HTMLDocument)editorPane.getDocument()).getCharacterElement(editorPane.getSelectionStart() + i).
                        getAttributes().getAttribute(StyleConstants.NameAttribute))
                {
                   flag = true;
                   break;
                }
            }
        }

        // A long selection also locks the field: with 38 selected characters it is disabled and
        // greyed, while 37 keeps it editable.
        if ((flag) || (selLength > 37))
        {
            Color inactiveTextBox = new Color(192,192,192);
            displayField.setEnabled(false);
            displayField.setBackground(inactiveTextBox);
        }

        // Components are placed by reusing and adjusting one constraints object, so each add
        // inherits every setting not changed just before it; moving or reordering these blocks
        // changes the positions of later components.
        this.getContentPane().setLayout(new GridBagLayout());
        c = new GridBagConstraints();

        // The side bar starts at row 1 and spans five rows, leaving row 0 for the display text
        // label.
        c.gridheight = 5;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets.left = 20;
        this.getContentPane().add(sidePanel, c);

        c.gridy = GridBagConstraints.RELATIVE;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.top = 20;
        c.insets.right = 12;
        this.getContentPane().add(infoLabel, c);

        c.gridheight = 2;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets.left = 0;
        c.insets.right = 0;
        this.getContentPane().add(separator1, c);

        c.gridy = 0;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.left = 6;
        this.getContentPane().add(displayLabel, c);

        c.gridy = 1;
        c.insets.top = 0;
        this.getContentPane().add(displayField, c);

        c.gridy = GridBagConstraints.RELATIVE;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.insets.left = 0;
        this.getContentPane().add(spacer, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.left = 12;
        c.insets.right = 20;
        this.getContentPane().add(screenTipButton, c);

        c.weightx = 1.0;
        c.insets.top = 14;
        c.insets.left = 8;
        c.insets.bottom = 14;
        this.getContentPane().add(separator2, c);

        c.gridwidth = 3;
        c.gridheight = 2;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets.top = 0;
        c.insets.bottom = 0;
        c.insets.right = 0;
        this.getContentPane().add(switchPanel, c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.NORTH;
        c.insets.left = 12;
        c.insets.right = 20;
        this.getContentPane().add(auxPanel, c);

        c.gridwidth = 2;
        c.gridheight = 1;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.top = 8;
        c.insets.left = 8;
        c.insets.right = 0;
        this.getContentPane().add(label3, c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.insets.left = 0;
        c.insets.right = 20;
        this.getContentPane().add(addressField, c);

        c.gridheight = GridBagConstraints.REMAINDER;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        c.insets.top = 14;
        c.insets.left = 20;
        c.insets.bottom = 20;
        this.getContentPane().add(buttonBox, c);

        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridwidth = GridBagConstraints.REMAINDER;

        c1.weightx = 1.0;
        c1.weighty = 0.0;

        c1.fill = GridBagConstraints.BOTH;

        // each configured plugin class is built with its Object[] arguments and gets its own button and card
        Iterator currIterator = commandHandler.getObjectArrays().keySet().iterator();

        while(currIterator.hasNext()){

            // The class name is both the key into getObjectArrays and the card name in
            // switchPanel.
            String sClass = (String)currIterator.next();

            try{
                // Looks up the constructor that takes a single Object[]; the Class for Object[] is
                // resolved once through lookupClass and cached in objectArrayClass.
                Constructor cons = Class.forName(sClass).getConstructor(objectArrayClass != null ? objectArrayClass : (objectArrayClass = lookupClass("[Ljava.lang.Object;")));

                // The handler's array is wrapped in a new Object[] so that newInstance passes it
                // as the one constructor argument instead of spreading its elements as separate
                // arguments.
                final ExtendedItem plugin = (ExtendedItem)cons.newInstance(new Object[]{(Object[])commandHandler.getObjectArrays().get(sClass)});
                linkPlugins.add(plugin);
                // register gives the plugin this dialog as its ItemContext before its label, icon
                // and component are read.
                plugin.register(this);

                final JToggleButton button = new JToggleButton();
                button.setText(plugin.getLabel());
                button.setIcon(plugin.getIcon());
                button.setPreferredSize(buttonSize);
                button.addMouseListener(this);
                button.setHorizontalTextPosition(JLabel.CENTER);
                button.setVerticalTextPosition(JLabel.BOTTOM);
                button.setBorderPainted(false);
                button.setBorder(BorderFactory.createLoweredBevelBorder());
                button.setBackground(panelBackground);
                buttonGroup.add(button);

                // Clicking a plugin button clears every group border, hides the target combo,
                // shows the plugin's card and leaves only this plugin enabled.
                button.addActionListener(new ActionListener(){

                    public void actionPerformed(ActionEvent e){

                        ((JToggleButton)e.getSource()).setSelected(true);

                        for(Enumeration elements = buttonGroup.getElements(); elements.hasMoreElements();){
                            ((JToggleButton)elements.nextElement()).setBorderPainted(false);
                        }

                        auxLayout.show(auxPanel, "blank");
                        switchLayout.show(switchPanel, sClass);

                        for(Iterator currIterator = linkPlugins.iterator(); currIterator.hasNext(); ){
                            ExtendedItem ph = (ExtendedItem)currIterator.next();
                            if(ph != plugin){
                                ph.setEnabled(false);
                            }
                        }

                        plugin.setEnabled(true);
                    }
                });

                sidePanel.add(button, c1);
                // Recorded so getLinkAttributes can run this plugin's transform when its button is
                // the selected one.
                pluginsByButton.put(button, plugin);
                switchPanel.add(plugin.getComponent(), sClass);
            }
            catch(Exception e){
                // A plugin that fails to load is skipped after its stack trace is printed, and the
                // remaining class names are still tried.
                e.printStackTrace();
            }
        }

        // pack sizes the dialog from its components' preferred sizes. getSize below returns a
        // copy, so the clamping only feeds the centering arithmetic and does not resize the
        // dialog.
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = getSize();

        // A dialog taller or wider than the screen is treated as screen-sized, so its position
        // becomes 0 rather than negative.
        if(mySize.height > screenSize.height ){
            mySize.height = screenSize.height;
        }

        if(mySize.width > screenSize.width){
            mySize.width = screenSize.width;
        }

        // On a 1280 by 800 screen, a 600 by 450 dialog is placed at (1280-600)/2 = 340 and
        // (800-450)/2 = 175.
        setLocation((screenSize.width - mySize.width) / 2, (screenSize.height - mySize.height) / 2);

        // Names are assigned after every component exists, including the three cards, so they are
        // in place before the dialog is shown.
        assignComponentNames();

        addressField.requestFocus();
    }

    /**
     * Gives the dialog's components fixed names that getName returns; the nested panels name their
     * own children in their own assignComponentNames.
     */
    public void assignComponentNames(){

        switchPanel.setName("switchPanel");
        sidePanel.setName("sidePanel");
        auxPanel.setName("auxPanel");

        webDavButton.setName("jbtnWebDAV");
        pageButton.setName("jbtnPage");
        emailButton.setName("jbtnEmail");
        anchorButton.setName("jbtnAnchor");

        webPanel.setName("webPanel");
        anchorPanel.setName("anchorPanel");
        emailPanel.setName("emailPanel");

        spacer.setName("spacer");
        addressField.setName("txtAddress");

        displayField.setName("jtxtDisplayText");
        screenTipButton.setName("jbtnScreenTip");

        cancelButton.setName("jbtnCancel");
        okButton.setName("jbtnOk");

        screenTipDialog.setName("screenTipDialog");
        targetComboBox.setName("jComboTarget");

        separator1.setName("jSeparator1");
        separator2.setName("jSeparator2");
    }

    /**
     * Fills hrefs, mailtoAddresses and anchorNames from the editor text by plain string search,
     * not by parsing the HTML. Only the text from the first <body tag on is scanned, so links
     * before it are ignored.
     */
    private void populateLists(){

        logger.trace("enter populateLists()");

        //get the text from the editor
        String strBuffer = editorPane.getText();

        //get the relevant html
        if (strBuffer.toLowerCase().indexOf("<body") >= 0)
            strBuffer = strBuffer.substring(strBuffer.toLowerCase().indexOf("<body"));

        String tmpBuffer = new String();

        int pointer = 0;
        int newPos  = 0;

        // mailEntries is set here so that knownMailAddresses is filled before the href scan
        // decides which mailto links to list.
        mailEntries = commandHandler.getAlternateFormats();

        for(int i = 0; i < mailEntries.length; i++){

            knownMailAddresses.add(mailEntries[i][1]);
        }

        // pointer holds the next search start, or -1 once no further href= is found, which ends
        // the loop.
        while(pointer != -1){

            pointer = strBuffer.toLowerCase().indexOf("href=", pointer);

            if(pointer != -1){

                newPos  = pointer;
                // Offset 6 skips href=" when a double quote follows it, otherwise the match is
                // passed over: for <a
                // href="x.html"> the value is x.html, read up to the next quote. Searches use the
                // lower-cased copy while substrings come from the original text.
                pointer = strBuffer.indexOf("\"", newPos + 6);

                if(!strBuffer.startsWith("\"", newPos + 5) || pointer == -1){
                    pointer = newPos + 5;
                    continue;
                }

                String link = strBuffer.substring(newPos + 6, pointer);

                // A mailto link goes to the email list unless an alternate format already supplies
                // that exact text; every other value, including anchors such as #top, goes to
                // hrefs.
                if(link.toLowerCase().startsWith("mailto:")){

                    if(!knownMailAddresses.contains(link)){

                        mailtoAddresses.add(link);
                    }
                }
                else{

                    hrefs.add(link);
                }
            }
        }

        // Second pass: each <a start, found case-insensitively, whose tag holds name=" before its
        // closing > adds the quoted name. For <a name="top"> the name top is added, and the search
        // resumes at its closing quote.
        pointer = 0;

        while(strBuffer.toLowerCase().indexOf("<a", pointer) != -1){

            // Adding 1 moves past the matched < so the next search cannot find the same tag; the
            // while condition already guarantees a match, so pointer is at least 1 here.
            pointer = strBuffer.toLowerCase().indexOf("<a", pointer) + 1;

            if(pointer != -1){

                int namePos = strBuffer.toLowerCase().indexOf("name=\"", pointer);

                // The name must belong to the same tag: it is accepted only when it comes before
                // the first > after pointer.
                if(namePos >= 0 && namePos < strBuffer.indexOf(">", pointer)){

                    newPos  = namePos + "name=\"".length();
                    pointer = strBuffer.indexOf("\"", newPos);

                    anchorNames.add(strBuffer.substring(newPos, pointer));
                }
            }
        }
    }

    public String getTitleText()
    {
        return this.titleText;
    }

    public void setTitleText(String titleText)
    {
        this.titleText = titleText;
    }

    /**
     * Email and anchor links carry no target. Otherwise the combo index picks a fixed value, with
     * index 0 meaning none. Index 5 and above, or -1 for text typed into the editable combo,
     * returns the item text as entered, so typing main returns main.
     */
    private String getTarget(){

        String target = "";

        if(emailButton.isSelected() || anchorButton.isSelected()){

            target = "";
        }
        else if(targetComboBox.getSelectedIndex() == 0){

            target = "";
        }
        else if(targetComboBox.getSelectedIndex() == 1){

            target = "_self";
        }
        else if(targetComboBox.getSelectedIndex() == 2){

            target = "_top";
        }
        else if(targetComboBox.getSelectedIndex() == 3){

            target = "_blank";
        }
        else if(targetComboBox.getSelectedIndex() == 4){

            target = "_parent";
        }
        else{
            target = targetComboBox.getSelectedItem().toString();
        }

        return target;
    }

    /**
     * Built-in names match ignoring case and select indices 0 to 4; an empty string selects index
     * 0. Any other name must match a custom item from index 5 exactly, with the last match
     * winning, or else it is appended and selected, so calling setTarget("main") twice adds one
     * item. target must not be null.
     */
    public void setTarget(String target)
    {
        if(target.equalsIgnoreCase(""))
        {
            targetComboBox.setSelectedIndex(0);
        }
        else if(target.equalsIgnoreCase("_self"))
        {
            targetComboBox.setSelectedIndex(1);
        }
        else if(target.equalsIgnoreCase("_top"))
        {
            targetComboBox.setSelectedIndex(2);
        }
        else if(target.equalsIgnoreCase("_blank"))
        {
            targetComboBox.setSelectedIndex(3);
        }
        else if(target.equalsIgnoreCase("_parent"))
        {
            targetComboBox.setSelectedIndex(4);
        }
        else
        {
            int selectedIndex = 0;
            boolean pushed = false;

            if (targetComboBox.getItemCount() > 5)
            {
                for (int i = 5; i < targetComboBox.getItemCount(); i++)
                {
                    if ((targetComboBox.getItemAt(i)).toString().equals(target))
                    {
                        selectedIndex = i;
                        pushed = true;
                    }
                }
            }

            if (pushed)
            {
                targetComboBox.setSelectedIndex(selectedIndex);
            }
            else
            {
                targetComboBox.addItem(target);
                targetComboBox.setSelectedIndex(targetComboBox.getItemCount() - 1);
            }
        }
    }

    public void setDisplayText(String displayText){

        displayField.setText(displayText);
    }

    public String getDisplayText(){

        return displayField.getText();
    }

    public int getReturnCode(){

        return this.returnCode;
    }

    private String getAddress(){

        return  addressField.getText();
    }

    /**
     * Opens the dialog on an existing link. An href starting with mailto, ignoring case, shows the
     * email card and is split into address and subject. An href starting with # shows the anchor
     * card and selects that anchor. Any other href leaves the current card.
     */
    public void selectHref(String href){

        if(href.toLowerCase().startsWith("mailto")){

            switchLayout.show(switchPanel, "email");

            pageButton.setBorderPainted(false);
            emailButton.setBorderPainted(false);
            anchorButton.setBorderPainted(false);
            webDavButton.setBorderPainted(false);

            emailButton.setBorder(BorderFactory.createLoweredBevelBorder());
            emailButton.setBorderPainted(true);
            emailButton.setSelected(true);
            this.validate();
            this.repaint();

            emailButton.setSelected(true);

            emailPanel.parseMailto(href);

            // The target combo is hidden because mail links carry no target, which matches
            // getTarget.
            auxLayout.show(auxPanel, "blank");
        }
        else if(href.startsWith("#")){

            switchLayout.show(switchPanel, "anchor");

            pageButton.setBorderPainted(false);
            emailButton.setBorderPainted(false);
            anchorButton.setBorderPainted(false);

            anchorButton.setBorder(BorderFactory.createLoweredBevelBorder());
            anchorButton.setBorderPainted(true);
            anchorButton.setSelected(true);
            this.validate();
            this.repaint();

            anchorButton.setSelected(true);

            anchorPanel.selectAnchor(href);

            auxLayout.show(auxPanel, "blank");
        }

        // Runs for every href after the branches above, so the address field ends with the full
        // href even where parseMailto left only the bare address.
        addressField.setText(href);
    }

    /**
     * Does nothing; each button registers its own listener.
     */
    public void actionPerformed(ActionEvent achtung){

    }

    /**
     * Shows the web card together with the target combo and disables every plugin; the other
     * built-in buttons lose their painted borders, while this one keeps the border set by
     * mousePressed.
     */
    void onWebClicked(ActionEvent e){

        anchorButton.setBorderPainted(false);
        emailButton.setBorderPainted(false);
        webDavButton.setBorderPainted(false);

        switchLayout.show(switchPanel, "web");

        auxLayout.show(auxPanel, "target");

        for(Iterator currIterator = linkPlugins.iterator(); currIterator.hasNext(); ){
            ExtendedItem plugin = (ExtendedItem)currIterator.next();
            plugin.setEnabled(false);
        }
    }

    /**
     * Shows the anchor card and hides the target combo, since anchor links carry no target; every
     * plugin is disabled.
     */
    void onAnchorClicked(ActionEvent e){

        pageButton.setBorderPainted(false);
        emailButton.setBorderPainted(false);
        webDavButton.setBorderPainted(false);

        switchLayout.show(switchPanel, "anchor");

        auxLayout.show(auxPanel, "blank");

        for(Iterator currIterator = linkPlugins.iterator(); currIterator.hasNext(); ){
            ExtendedItem plugin = (ExtendedItem)currIterator.next();
            plugin.setEnabled(false);
        }
    }

    /**
     * Shows the email card without the target combo and disables every plugin, as the anchor
     * handler does.
     */
    void onEmailClicked(ActionEvent e){

        pageButton.setBorderPainted(false);
        anchorButton.setBorderPainted(false);
        webDavButton.setBorderPainted(false);

        switchLayout.show(switchPanel, "email");

        auxLayout.show(auxPanel, "blank");

        for(Iterator currIterator = linkPlugins.iterator(); currIterator.hasNext(); ){
            ExtendedItem plugin = (ExtendedItem)currIterator.next();
            plugin.setEnabled(false);
        }
    }

    /**
     * Relies on davBrowser, which exists only when the WebDAV button was placed in the side bar;
     * the chooser is refreshed before its card is shown.
     */
    void onWebDavClicked(ActionEvent e){

        pageButton.setBorderPainted(false);
        emailButton.setBorderPainted(false);
        anchorButton.setBorderPainted(false);

        ((FileChooserPanel)davBrowser).refresh();
        switchLayout.show(switchPanel, "dav");

        auxLayout.show(auxPanel, "target");

        for(Iterator currIterator = linkPlugins.iterator(); currIterator.hasNext(); ){
            ExtendedItem plugin = (ExtendedItem)currIterator.next();
            plugin.setEnabled(false);
        }
    }

    /**
     * Called by the OK button: it records OK_OPTION, which getReturnCode reports, and then
     * disposes the dialog.
     */
    void onCancel(ActionEvent e){

        returnCode = JOptionPane.OK_OPTION;
        dispose();
    }

    /**
     * The Cancel and Escape path: it disposes without touching returnCode, so the code stays
     * CANCEL_OPTION.
     */
    void onDismiss(ActionEvent e){

        dispose();
    }

    /**
     * Builds a fresh modal screen-tip dialog on each click, so its field is refilled from the
     * current titleText; setVisible blocks until that dialog closes.
     */
    void onScreenTipClicked(ActionEvent e){

        ScreenTipDialog screenTipDialog = new ScreenTipDialog(this, this);
        screenTipDialog.setName("ScreenTipDialog");
        screenTipDialog.buildDialog();
        screenTipDialog.setVisible(true);
    }

    /**
     * This listener is only added to toggle buttons, so the cast holds; a selected button keeps
     * its look while hovered.
     */
    public void mouseEntered(MouseEvent event){

        JToggleButton thisButton = (JToggleButton)event.getComponent();

        if(!thisButton.isSelected()){

            thisButton.setBorder(BorderFactory.createLineBorder(selectionBorderColor));
            thisButton.setBackground(hoverBackground);
            thisButton.setBorderPainted(true);
        }
    }

    public void mouseExited(MouseEvent event){

        JToggleButton thisButton = (JToggleButton)event.getComponent();

        if(!thisButton.isSelected()){

            thisButton.setBackground(panelBackground);
            thisButton.setBorderPainted(false);
        }
    }

    /**
     * Resets the four built-in buttons and marks the pressed one; plugin buttons have their
     * borders cleared by their own action listener instead. This runs on press, before the
     * button's action listener fires on release.
     */
    public void mousePressed(MouseEvent event){

        pageButton.setBorderPainted(false);
        emailButton.setBorderPainted(false);
        anchorButton.setBorderPainted(false);
        webDavButton.setBorderPainted(false);

        pageButton.setBackground(panelBackground);
        emailButton.setBackground(panelBackground);
        anchorButton.setBackground(panelBackground);
        webDavButton.setBackground(panelBackground);

        JToggleButton thisButton = (JToggleButton)event.getComponent();
        thisButton.setBackground(selectedBackground);
        thisButton.setBorder(BorderFactory.createLineBorder(selectionBorderColor));
        thisButton.setBorderPainted(true);

        thisButton.setSelected(true);
    }

    public void mouseReleased(MouseEvent event){

    }

    public void mouseClicked(MouseEvent event){

    }

    /**
     * Only selections from the WebDAV chooser are handled; the chosen URL replaces the address
     * field.
     */
    public void valueChanged(ListSelectionEvent e){
        if (e.getSource() == davBrowser){
           addressField.setText(((FileChooserPanel)davBrowser).getSelectedUrl());
        }
    }

    /**
     * Built-in buttons give href, plus title and target only when they are non-empty. A plugin
     * button gives the same map after the plugin's transform. Other entries already in
     * linkAttributes, from setLinkAttributes or an earlier call, are kept unless overwritten; an
     * empty title or target removes that entry. With no selected button an empty map is returned.
     */
    public Map getLinkAttributes(){

		// The four built-in buttons share one path. The map returned is the linkAttributes field
		// itself, so a caller's later changes to it persist into the next call.
		if (webDavButton.isSelected() || pageButton.isSelected() || emailButton.isSelected() || anchorButton.isSelected())
		{
			linkAttributes.put("href", getAddress());
	        if(!"".equals(getTitleText())){
	            linkAttributes.put("title", getTitleText());
	        }
	        else{
	            linkAttributes.remove("title");
	        }

	        if(!"".equals(getTarget())){
	            linkAttributes.put("target", getTarget());
	        }
	        else{
	            linkAttributes.remove("target");
	        }

	        return linkAttributes;
		}
		else
		{
	        // Reached only when a plugin button is selected; its plugin is looked up through
	        // pluginsByButton and transforms the same map.
	        for(Enumeration elements = buttonGroup.getElements(); elements.hasMoreElements();){

	            JToggleButton button = (JToggleButton)elements.nextElement();

	            if(button.isSelected()){

	                ExtendedItem plugin = (ExtendedItem)pluginsByButton.get(button);

	                linkAttributes.put("href", getAddress());

	                if(!"".equals(getTitleText())){

	                    linkAttributes.put("title", getTitleText());
	                }
	                else{
	                    linkAttributes.remove("title");
	                }

	                if(!"".equals(getTarget())){

	                    linkAttributes.put("target", getTarget());
	                }
	                else{
	                    linkAttributes.remove("target");
	                }

	                return plugin.transform(linkAttributes);
	            }
	        }

		}
        return new HashMap();
    }

    /**
     * The map must be a HashMap, or the cast throws ClassCastException. It is kept by reference,
     * so getLinkAttributes later writes href, title and target into the caller's own map.
     */
    public void setLinkAttributes(Map linkAttributes)
    {
        this.linkAttributes = (HashMap)linkAttributes;
    }

    /**
     * Caches the Class of Object[] after its first lookup in buildLayout.
     */
    private static Class objectArrayClass;

    /**
     * Turns a missing class into a NoClassDefFoundError, so callers need not catch the checked
     * exception.
     */
    static Class lookupClass(String className){

        try{
            return Class.forName(className);
        }
        catch(ClassNotFoundException cnfe){

            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Small modal dialog that edits the owner's titleText: OK copies the field into it, while
     * Cancel or Escape leaves it unchanged.
     */
    static class ScreenTipDialog extends JDialog{

        GridBagLayout dialogLayout;
        JLabel promptLabel;
        JTextField screenTipField;
        JButton okButton;
        JButton cancelButton;

        int defaultMode;

        private ActionListener cancelListener;

        private final HyperLinkDialog owner;

        /**
         * owner receives the title text and parent is the window the dialog belongs to; in this
         * file both are the same HyperLinkDialog.
         */
        public ScreenTipDialog(HyperLinkDialog owner, JDialog parent){

            super(parent);

            this.owner = owner;

            dialogLayout = new GridBagLayout();
            promptLabel = new JLabel();
            screenTipField = new JTextField();
            okButton = new JButton();
            cancelButton = new JButton();
            defaultMode = JOptionPane.CANCEL_OPTION;

            cancelListener = new ActionListener(){

                public void actionPerformed(ActionEvent e){
                    onCancelClicked(e);
                }
            };
        }

        /**
         * Each instance in this file is built once before it is shown; a second call would add its
         * listeners and components again.
         */
        public void buildDialog(){

            UIUtils.registerEscape(this, cancelListener);

            promptLabel.setText(Languages.getString(220));
            getContentPane().setLayout(dialogLayout);
            setTitle(Languages.getString(225));
            setModal(true);
            setResizable(false);
            // Fixed 300 by 125 size, centered on the screen with the same clamp-and-halve
            // arithmetic as the main dialog.
            setSize(new Dimension(300, 125));

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension mySize = getSize();

            if(mySize.height > screenSize.height ){
                mySize.height = screenSize.height;
            }

            if(mySize.width > screenSize.width){
                mySize.width = screenSize.width;
            }

            setLocation((screenSize.width - mySize.width) / 2, (screenSize.height - mySize.height) / 2);

            okButton.setText(Languages.getString(200));
            okButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e){
                    onOkClicked(e);
                }
            });

            cancelButton.setText(Languages.getString(29));
            cancelButton.addActionListener(cancelListener);

            UIUtils.setButtonPrefSize(cancelButton, okButton);

            screenTipField.setMinimumSize(new Dimension(270, 21));
            screenTipField.setPreferredSize(new Dimension(270, 21));

            getContentPane().add(promptLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 10, 0,
                    new Insets(0, 0, 0, 0), 0, 0));

            getContentPane().add(screenTipField, new GridBagConstraints(0, 1, 3, 1, 0.0D, 0.0D, 10, 0,
                    new Insets(0, 0, 0, 0), 0, 0));

            JPanel pnlButtons = new JPanel();

            if(System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0){
                pnlButtons.add(cancelButton);
                pnlButtons.add(Box.createHorizontalStrut(2));
                pnlButtons.add(okButton);
            }
            else{
                pnlButtons.add(okButton);
                pnlButtons.add(Box.createHorizontalStrut(2));
                pnlButtons.add(cancelButton);
            }

            getContentPane().add(pnlButtons, new GridBagConstraints(0, 2, 0, 0, 0.0D, 0.0D, 13, 0,
                    new Insets(4, 0, 0, 0), 0, 0));

            // The field starts with the owner's current title, so reopening the dialog shows the
            // last accepted tip.
            screenTipField.setText(owner.titleText);

            okButton.setDefaultCapable(true);
            getRootPane().setDefaultButton(okButton);

            assignComponentNames();
        }

        public void assignComponentNames(){

            screenTipField.setName("JTextField1");
            okButton.setName("jbtnOk");
            cancelButton.setName("jbtnCancel");
        }

        void onOkClicked(ActionEvent e){

            // Writes straight into the owner's field, which getLinkAttributes reads as the title
            // attribute.
            owner.titleText = screenTipField.getText();
            dispose();
        }

        void onCancelClicked(ActionEvent e){

            dispose();
        }
    }

    /**
     * Web card: two toggle buttons switch the link list between hrefs already in the document and
     * the handler's default link formats, and picking an entry fills the owner's address, title
     * and target.
     */
    static class WebPanel extends JPanel implements MouseListener{

        JToggleButton currentButton;
        JToggleButton webButton;

        JList linkList;
        ButtonGroup buttonGroup;

        Dimension buttonSize;

        private final HyperLinkDialog owner;

        WebPanel(HyperLinkDialog owner){

            this.owner = owner;

            currentButton = new JToggleButton();
            webButton = new JToggleButton();
            linkList = new JList();
            buttonGroup = new ButtonGroup();
            buttonSize = new Dimension(65, 60);
        }

        public void buildLayout() throws Exception{

            JScrollPane scrollPane = new JScrollPane(linkList);
            linkList.setVisibleRowCount(6);
            currentButton.setText(Languages.getString(2));
            currentButton.addMouseListener(this);
            currentButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    refreshLinks(e);
                }
            });

            webButton.setText(Languages.getString(3));
            webButton.addMouseListener(this);
            webButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    loadLinkEntries(e);
                }
            });

            linkList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

            JPanel sidePanel = new JPanel();
            sidePanel.setBackground(panelBackground);
            sidePanel.setBorder(new BevelBorder(BevelBorder.LOWERED, whiteColor, panelBackground,
                    shadowColor, panelBackground));

            currentButton.setBorder(BorderFactory.createLineBorder(selectionBorderColor));

            currentButton.setBackground(selectedBackground);

            webButton.setBackground(panelBackground);
            webButton.setBorder(BorderFactory.createLineBorder(selectionBorderColor));
            webButton.setBorderPainted(true);
            webButton.setBorderPainted(false);

            buttonGroup.add(currentButton);
            buttonGroup.add(webButton);

            // The current-document button starts selected, which matches the hrefs list set just
            // below.
            currentButton.setSelected(true);

            linkList.setListData(owner.hrefs.toArray());
            linkList.addListSelectionListener(new ListSelectionListener(){

                public void valueChanged(ListSelectionEvent e){

                    onLinkSelected(e);
                }
            });

            currentButton.setPreferredSize(buttonSize);
            webButton.setPreferredSize(buttonSize);

            // A zero preferred size lets the scroll pane take only the space its grid weights give
            // it, instead of sizing the dialog from the list's content.
            scrollPane.setPreferredSize(new Dimension(0, 0));

            sidePanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1.0;

            c.weighty = 0.0;
            c.fill = GridBagConstraints.BOTH;

            sidePanel.add(currentButton, c);
            sidePanel.add(webButton, c);

            setLayout(new GridBagLayout());
            GridBagConstraints c1 = new GridBagConstraints();

            c1.gridheight = GridBagConstraints.REMAINDER;
            c1.anchor = GridBagConstraints.NORTH;
            add(sidePanel, c1);

            c1.gridwidth = GridBagConstraints.REMAINDER;
            c1.weightx = 1.0;
            c1.weighty = 1.0;
            c1.insets.left = 4;
            c1.anchor = GridBagConstraints.CENTER;
            c1.fill = GridBagConstraints.BOTH;
            add(scrollPane, c1);

            assignComponentNames();
        }

        public void assignComponentNames(){

            currentButton.setName("btnCurrent");
            webButton.setName("btnWeb");

            linkList.setName("lstLinks");
        }

        /**
         * Ignores empty selections and blank entries. In current-document mode the list value is
         * the address, and title and target are reset. In default-formats mode the selected row
         * index indexes linkEntries, whose order matches the list that loadLinkEntries built.
         */
        public void onLinkSelected(ListSelectionEvent e){

            if(!linkList.isSelectionEmpty()&& !linkList.getSelectedValue().toString().equals("")){

                if(currentButton.isSelected()){

                    owner.addressField.setText((String)linkList.getSelectedValue());
                    owner.titleText    = new String();
                    owner.targetComboBox.setSelectedIndex(0);
                }
                else{

                    owner.addressField.setText(owner.linkEntries[linkList.getSelectedIndex()][1]);
                    owner.titleText    = owner.linkEntries[linkList.getSelectedIndex()][3];

                    // A blank target selects index 0, and the built-in names map to indices 1 to
                    // 4. Any other name is matched ignoring case, unlike setTarget, against custom
                    // items from index 5, or is appended and selected.
                    if(!owner.linkEntries[linkList.getSelectedIndex()][4].equalsIgnoreCase("")){

                        if(owner.linkEntries[linkList.getSelectedIndex()][4].equalsIgnoreCase("_self")){
                            owner.targetComboBox.setSelectedIndex(1);
                        }
                        else if(owner.linkEntries[linkList.getSelectedIndex()][4].equalsIgnoreCase("_top")){
                            owner.targetComboBox.setSelectedIndex(2);
                        }
                        else if(owner.linkEntries[linkList.getSelectedIndex()][4].equalsIgnoreCase("_blank")){
                            owner.targetComboBox.setSelectedIndex(3);
                        }
                        else if(owner.linkEntries[linkList.getSelectedIndex()][4].equalsIgnoreCase("_parent")){
                        owner.targetComboBox.setSelectedIndex(4);
                        }
                        else{
                            boolean foundItem  = false;
                            int foundItemIndex = 0;

                            if(owner.targetComboBox.getItemCount() > 5){
                                for(int i = 5; i < owner.targetComboBox.getItemCount(); i++){
                                    if((owner.targetComboBox.getItemAt(i)).toString().equalsIgnoreCase(owner.linkEntries[linkList.getSelectedIndex()][4])){
                                        foundItem = true;
                                        foundItemIndex = i;
                                    }
                                }
                            }

                            if(foundItem){
                                owner.targetComboBox.setSelectedIndex(foundItemIndex);
                            }
                            else{
                                owner.targetComboBox.addItem(owner.linkEntries[linkList.getSelectedIndex()][4]);
                                owner.targetComboBox.setSelectedIndex(owner.targetComboBox.getItemCount() - 1);
                            }
                        }
                    }
                    else{
                        owner.targetComboBox.setSelectedIndex(0);
                    }
                }
            }
        }

        /**
         * Puts the document's hrefs back after the default-formats list was shown; the selection
         * is cleared first so the old row index does not carry over.
         */
        void refreshLinks(ActionEvent e){

            linkList.clearSelection();
            linkList.removeAll();
            linkList.setListData(owner.hrefs.toArray());
        }

        /**
         * Replaces owner.linkEntries with the handler's default formats and lists column 0 of each
         * row in order, so list index i is row i.
         */
        void loadLinkEntries(ActionEvent e){

            owner.linkEntries = owner.commandHandler.getDefaultFormats();

            Vector currentList = new Vector();
            Object[] bars = owner.linkEntries;
            int n = Array.getLength(bars);

            for(int i = 0; i < n; i++){
                currentList.add(owner.linkEntries[i][0]);
            }

            linkList.setListData(currentList);
        }

        public void mouseEntered(MouseEvent event){

            JToggleButton thisButton = (JToggleButton)event.getComponent();

            if(!thisButton.isSelected()){
                thisButton.setBackground(hoverBackground);
                thisButton.setBorder(BorderFactory.createLineBorder(selectionBorderColor));
                thisButton.setBorderPainted(true);
            }
        }

        public void mouseExited(MouseEvent event){

            JToggleButton thisButton = (JToggleButton)event.getComponent();

            if(!thisButton.isSelected()){
                thisButton.setBackground(panelBackground);
                thisButton.setBorderPainted(false);
            }
        }

        /**
         * Same press handling as the dialog's, applied to the two list-mode buttons.
         */
        public void mousePressed(MouseEvent event){

            currentButton.setBorderPainted(false);
            webButton.setBorderPainted(false);

            currentButton.setBackground(panelBackground);
            webButton.setBackground(panelBackground);

            JToggleButton thisButton = (JToggleButton)event.getComponent();

            thisButton.setBackground(selectedBackground);
            thisButton.setBorder(BorderFactory.createLineBorder(selectionBorderColor));
            thisButton.setBorderPainted(true);

            thisButton.setSelected(true);
        }

        public void mouseReleased(MouseEvent event){

        }

        public void mouseClicked(MouseEvent event){

        }
    }

    /**
     * Email card with address and subject fields and a list of known addresses; any edit or
     * selection is turned into a mailto link in the owner's address field.
     */
    static class EmailPanel extends JPanel{

        JLabel addressLabel;
        JTextField addressField;
        JLabel subjectLabel;
        JTextField subjectField;
        JLabel recipientsLabel;
        JList mailList;

        final HyperLinkDialog owner;

        EmailPanel(HyperLinkDialog owner){

            this.owner = owner;

            addressLabel = new JLabel();
            addressField = new JTextField();
            subjectLabel = new JLabel();
            subjectField = new JTextField();
            recipientsLabel = new JLabel();
            mailList = new JList();
        }

        private void buildLayout() throws Exception{

            // Leaving either field rebuilds the mailto text, so typed changes reach the owner's
            // address field without a separate apply step.
            FocusAdapter mailFocusListener = new FocusAdapter(){
                public void focusLost(FocusEvent e) {
                    owner.addressField.setText(buildMailto());
                }
            };

            addressField.addFocusListener(mailFocusListener);
            subjectField.addFocusListener(mailFocusListener);

            JScrollPane scroller = new JScrollPane(mailList);
            scroller.setPreferredSize(new Dimension(337, 104));

            addressLabel.setText(Languages.getString(67));
            setLayout(null);

            subjectLabel.setText(Languages.getString(235));

            recipientsLabel.setText(Languages.getString(210));

            mailList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

            // Alternate-format labels join the document's mailto links in one sorted set, so the
            // list mixes both kinds; onMailSelected tells them apart by searching mailEntries.
            owner.mailEntries = owner.commandHandler.getAlternateFormats();

            for(int i=0 ; i < owner.mailEntries.length ; i++){

                owner.mailtoAddresses.add(owner.mailEntries[i][0]);
            }

            mailList.setListData(owner.mailtoAddresses.toArray());
            mailList.addListSelectionListener(new ListSelectionListener(){
                public void valueChanged(ListSelectionEvent e){
                    onMailSelected(e);
                }
            });

            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;

            add(addressLabel, c);
            add(addressField, c);
            c.insets.top = 12;
            add(subjectLabel, c);
            c.insets.top = 0;
            add(subjectField, c);
            c.insets.top = 12;
            add(recipientsLabel, c);

            c.gridheight = GridBagConstraints.REMAINDER;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            c.insets.top = 0;
            add(scroller, c);

            assignComponentNames();
        }

        public void assignComponentNames(){

            addressField.setName("jtxtAddress");
            subjectField.setName("jtxtSubject");

            mailList.setName("jList1");
        }

        /**
         * Both fields are cleared first, so a choice without a subject does not keep the previous
         * one. A label that matches column 0 of an entry, ignoring case, parses that entry's
         * column 1; otherwise the list value is itself a mailto link from the document. The
         * owner's address is then rebuilt from the fields.
         */
        public void onMailSelected(ListSelectionEvent e){

            if(mailList.getSelectedValue() == null){
                return;
            }

            addressField.setText("");
            subjectField.setText("");

            int i = -1;
            boolean found = false;

            // i starts at -1 and is incremented before each test, so when the loop exits with
            // found set, i is the matching row.
            while(i < owner.mailEntries.length - 1 && !found){
                i++;
                if(owner.mailEntries[i][0].equalsIgnoreCase((String) mailList.getSelectedValue()))
                    found = true;
            }

            if(found){
                parseMailto(owner.mailEntries[i][1]);
            }
            else{
                parseMailto((String) mailList.getSelectedValue());
            }

            owner.addressField.setText(buildMailto());
        }

        public void parseMailto(String mailto){

            String mailtoAddress = "";
            String mailtoSubject = "";

            if(mailto.toLowerCase().indexOf("?subject=") != -1){

                mailtoSubject = mailto.substring(mailto.toLowerCase().indexOf("=", mailto.toLowerCase().indexOf("?subject=")) + 1,
                                mailto.length());

                try{
                    mailtoSubject = URLDecoder.decode(mailtoSubject, owner.commandHandler.getEncoding());
                }
                catch(Exception e){
                    // the subject is kept as written when it cannot be decoded
                }

                subjectField.setText(mailtoSubject);

                mailtoAddress = mailto.substring(mailto.indexOf(":") + 1,
                                                 mailto.toLowerCase().indexOf("?", mailto.toLowerCase().indexOf("?subject=")));

                addressField.setText(mailtoAddress);
            }
            else{
                mailtoAddress = mailto.substring(mailto.indexOf(":") + 1, mailto.length());
                addressField.setText(mailtoAddress);
            }

            // Copies only the bare address to the owner; selectHref and onMailSelected overwrite
            // it afterwards with the full link.
            owner.addressField.setText(addressField.getText());
        }

        public String buildMailto(){

            String mailto = new String();
            String encodedSubject = "";

            if(!addressField.getText().equals("")){

                if(subjectField.getText().equals("")){

                    mailto = "mailto:" + addressField.getText();
                }
                else{

                    encodedSubject = URLUtils.encodeWithCharset(subjectField.getText(), owner.commandHandler.getEncoding());
                    mailto = "mailto:" + addressField.getText() + "?subject=" + encodedSubject;
                }
            }

            return mailto;
        }
    }

    /**
     * Anchor card listing the name values of a tags found in the document; choosing one writes
     * #name to the owner's address field.
     */
    public static class AnchorPanel extends JPanel implements ListSelectionListener{

        JLabel instructionLabel;
        JList anchorList;

        final HyperLinkDialog owner;

        public AnchorPanel(HyperLinkDialog owner){

            this.owner = owner;

            instructionLabel = new JLabel();
            anchorList = new JList();
        }

        private void buildLayout() throws Exception{

            instructionLabel.setText(Languages.getString(222));
            anchorList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

            setLayout(null);

            // The list rows follow the TreeSet's sorted order, which selectAnchor relies on to
            // turn a name into a row index.
            anchorList.setListData(owner.anchorNames.toArray());
            anchorList.addListSelectionListener(new ListSelectionListener(){

                public void valueChanged(ListSelectionEvent e){

                    owner.addressField.setText(buildAnchor());
                }
            });

            JScrollPane scroller = new JScrollPane(anchorList);
            scroller.setPreferredSize(new Dimension(0, 0));

            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;

            add(instructionLabel, c);

            c.gridheight = GridBagConstraints.REMAINDER;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            add(scroller, c);

            assignComponentNames();
        }

        public void assignComponentNames(){

            anchorList.setName("jList1");
        }

        /**
         * Returns #name for the selected anchor, or an empty string when nothing is selected.
         */
        public String buildAnchor(){

            String anchor = new String();

            if(anchorList.getSelectedValue() != null){

                anchor = "#" + anchorList.getSelectedValue().toString();
            }

            return anchor;
        }

        /**
         * Strips the leading # and walks anchorNames in the same order as the list rows, so for
         * #top with names intro and top, row 1 is selected. An unknown name leaves the selection
         * as it was. Selecting a row fires the list listener, which writes #name to the address
         * field.
         */
        public void selectAnchor(String anchor){

            String aName = anchor.substring(1);

            int i = 0;

            if(!owner.anchorNames.isEmpty()){
                Iterator anchors = owner.anchorNames.iterator();

                     while(anchors.hasNext()){
                        if(anchors.next().toString().equals(aName)){
                            anchorList.setSelectedIndex(i);
                            break;
                        }
                        i++;
                     }
            }
        }

        /**
         * Writes the selected anchor as #name into the owner's address field, the same as the list
         * listener added in buildLayout.
         */
        public void valueChanged(ListSelectionEvent e){

            owner.addressField.setText(buildAnchor());
        }
    }
}
