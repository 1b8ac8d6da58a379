/*
 * Hosts the editor's Swing panel and assembles it from optional parts. The constructor reads
 * configuration and creates the action handler. It builds the edit pane and tabs either on a
 * worker from the command handler's state holder or inline. It then loads the source on the event
 * thread, marking the panel loaded and firing the load event even when a step fails. Until the
 * pane or tabs exist, the layout shows a loading panel whose progress bar is fed by updateProgress
 * and loading events. Events reaching handleEvent toggle side, bottom and north panes, which
 * offline handlers create lazily through reflective ELXLoader calls.
 */
package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;
import com.lorvoria.editlive.java2.editor.tabs.LazyTabPane;
import com.lorvoria.editlive.java2.xmlconfig.XMLConfig;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditorPanel extends JPanel implements EventHandler {
    /**
     * Shared by all instances and set by the first constructor that finds it null.
     */
    private static Log log;
    private JComponent toolBar;

    private JComponent editPane;

    private EditorCommandHandler commandHandler;

    private JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    private JComponent attributePane;

    private JScrollPane treeScroll;
    private JComponent treeView;
    private JSplitPane rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

    private LazyTabPane tabPane;

    private JPanel northPanel = new JPanel();

    private JComponent addressBar;
    private JComponent validationPane;
    private JSplitPane bottomSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

    /**
     * Visibility flags read by layoutComponents. applyXmlSettings sets them from configuration and
     * handleEvent changes them later.
     */
    private boolean attributePaneShown = false;
    private boolean treeViewShown = false;
    private boolean addressBarShown = false;
    private boolean validationPaneShown = false;
    /**
     * When true, the maintain-validation event makes the validation pane follow
     * validationRequested.
     */
    private boolean validationAuto = true;
    private boolean toolBarShown = true;
    private boolean validationRequested = false;
    private boolean suspended = false;

    private ActionHandler actionHandler;
    private boolean tabsEnabled = true;
    /**
     * Stays false until loadSource has made the toolbar and applied settings, and layoutComponents
     * returns at once while it is false. So in a synchronous load, the refreshLayout after
     * setSource lays out nothing, and the later one in loadSource does the first real layout.
     */
    private boolean built = false;
    private JProgressBar progressBar = new JProgressBar(0, 0, 100);
    private JPanel loadingPanel = new JPanel();

    /**
     * Written together with loadError and the load notification under this panel's lock.
     */
    private boolean loaded = false;
    private Exception loadError;
    private boolean asyncLoad = true;
    /**
     * The single argument for every reflective ELXLoader factory call. The parameter type is the
     * handler's runtime class, so getMethod only finds a factory declared with exactly that class.
     */
    private Object[] ctorArgs;
    private Class[] ctorTypes;
    private int progress;
    private int total = 100;

    /**
     * Computes a percentage in doubles so integer division cannot truncate it to 0, then caps it
     * at 100. For example, progress 30 of total 120 gives 25, and 150 of 120 gives 100. With total
     * 0, any positive progress gives 100, and 0 of 0 gives NaN, which casts to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            int val = (int) Math.min(100, ((double)progress)/total*100);
            progressBar.setValue(val);
            progressBar.setString(val + "%");
        }
    };

    /**
     * Constructor for the EditorPanel object.
     *
     * @param source source to be edited
     * @param styles styles for the source
     * @param argHandler the parent's command handler
     * @param async should the editor be loaded asynchronously
     */
    public EditorPanel(final String source, final String styles,
                       final EditorCommandHandler argHandler, boolean async) {
        asyncLoad = async;
        this.commandHandler = argHandler;
        commandHandler.addView(this);

        // Fixed here, before any reflective factory call made during loading.
        ctorTypes = new Class[] {commandHandler.getClass()};
        ctorArgs = new Object[] {commandHandler};

        if (log == null) {
            log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.Editor");
        }
        setLayout(new BorderLayout());

        loadingPanel.setLayout(new BoxLayout(loadingPanel, BoxLayout.Y_AXIS));
        loadingPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
        loadingPanel.add(Box.createVerticalGlue());

        JLabel label = new JLabel(Languages.getString(208));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        loadingPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        if (!EditorCommandHandler.isMrjRuntime) {
            progressBar.setStringPainted(true);
        }

        loadingPanel.add(label);
        loadingPanel.add(progressBar);
        loadingPanel.add(Box.createVerticalGlue());

        progressBar.setValue(0);
        // Must precede loadSource, because createTabs reads tabsEnabled and the pending actions
        // that readConfig adds.
        readConfig();

        loadSource(source, styles);
        // built is already true at this point, so this lays the panel out again with whatever
        // parts exist now.
        layoutComponents();
    }

    /**
     * Sets the loading progress shown on the loading panel.
     */
    public void updateProgress(int amount, int total) {
        // Stores raw counts only. The percentage is computed by progressUpdater on the event
        // thread through invokeLater, so a loading worker can call this.
        progress = amount;
        this.total = total;

        progressBar.setMaximum(100);
        SwingUtilities.invokeLater(progressUpdater);
        loadingPanel.repaint();
    }

    /**
     * Notifies the parent that this panel has loaded, if it has.
     */
    protected void notifyLoaded() {
        // Sends nothing while loaded is false. loadSource calls this under the panel's lock right
        // after setting loaded.
        if (loaded) commandHandler.sendFlagEvent(
           228
        );
    }

    public Exception getLoadError() {
        return loadError;
    }

    /**
     * In async mode, r goes to the executor returned by the state holder's acquire(). Otherwise it
     * runs on the caller's thread, so a synchronous loadSource blocks until the pane is built and
     * the source set.
     */
    private void runLater(final Runnable r) {
        if (asyncLoad) {
           commandHandler.getStateHolder().acquire().execute(r);
        }
        else {
           r.run();
        }
    }

    protected void loadSource(final String sourceAll, final String styles) {
        // Runs on the calling thread before the worker starts, because createToolBar below needs
        // actionHandler in both modes.
        createActionHandler();
        runLater(new Runnable() {
            public void run() {
                try {
                    createEditPane();
                    createTabs();
                    Runnable target = new Runnable() {
                        public void run() {
                            // Clears any error from an earlier load, so getLoadError reflects only
                            // this attempt.
                            loadError = null;
                            try {
                                setSource(sourceAll, styles);
                                refreshLayout();
                            }
                            catch (Exception ex) {
                                loadError = ex;
                                log.error("Exception while setting source.", ex);
                            }
                            finally {
                                synchronized (EditorPanel.this) {
                                    loaded = true;
                                    log.debug("Epane loaded.");
                                    notifyLoaded();
                                }
                            }
                        }
                    };
                    // Async work is queued on the event thread without waiting. A synchronous load
                    // already on the event thread runs the work directly, since invokeAndWait
                    // would throw there. Otherwise invokeAndWait blocks until the source is set.
                    if (asyncLoad) {
                        SwingUtilities.invokeLater(target);
                    }
                    else if (SwingUtilities.isEventDispatchThread()) {
                        target.run();
                    }
                    else {
                        SwingUtilities.invokeAndWait(target);
                    }
                }
                catch (Exception ex) {
                    // A failure to create the pane or tabs still marks the panel loaded, records
                    // the error and fires the load event.
                    synchronized (EditorPanel.this) {
                        loadError = ex;
                        loaded = true;
                        notifyLoaded();
                    }

                    log.fatal("Failed to create editor.", ex);
                }
            }
        });

        // In async mode this runs in parallel with the worker, so the first real layout may still
        // show the loading panel until refreshLayout runs after setSource.
        createToolBar();
        applyXmlSettings();
        built = true;
        refreshLayout();
    }

    protected void readConfig() {
        // Tabs stay on unless the placement is "off", in any case; a missing value gives null and
        // keeps tabs on.
        tabsEnabled =
            !("off".equalsIgnoreCase(
                   commandHandler.getDocumentSource().getValue(
                      "wysiwygEditor.tabPlacement"
                   )
            ));

        // Adds this entry only when no pending action exists at index 0 yet.
        if (commandHandler.getPendingAction(0) == null) {
            commandHandler.addPendingAction(
                Languages.getString(855),
                EditorCommandHandler.secondaryLock, false
            );
        }

        // Added unless the setting is "false"; a missing value still adds it, and there is no
        // check for an existing entry.
        if (!"false".equalsIgnoreCase(
              commandHandler.getDocumentSource().getValue(
                 "sourceEditor.enabled"
              )
        )) {
            commandHandler.addPendingAction(
                Languages.getString(854),
                EditorCommandHandler.primaryLock, false
            );
        }
    }

    protected void createTabs() {
        if (tabsEnabled) {
            log.debug("Creating tabs");
            tabPane = new LazyTabPane(commandHandler, editPane);
            tabPane.setName("tabs");

            // Adds one plain tab per pending action, labelled with the string of the action's
            // first element, and stops at the first index that returns null.
            for (int i = 0; commandHandler.getPendingAction(i) != null; i++) {
                Object args[] = commandHandler.getPendingAction(i);
                tabPane.addPlainTab(args[0].toString());
            }

            if ("bottom".equalsIgnoreCase(
                    commandHandler.getDocumentSource().getValue(
                        "wysiwygEditor.tabPlacement"
                    )
            )) {
                // Only "bottom" moves the tabs; any other value keeps the tab pane's default
                // placement.
                tabPane.setTabPlacement(SwingConstants.BOTTOM);
            }
        }
    }

    /**
     * Prepares the north panel and creates the toolbar, stored in the
     * toolBar member.
     */
    protected void createToolBar() {
        northPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
        toolBar = new EditorToolbar(commandHandler, actionHandler, asyncLoad);
        toolBar.setName("winEToolBar");
    }

    /**
     * Creates the document editing pane, using the XML loader when
     * the command handler requires it.
     */
    protected void createEditPane()
       throws Exception {

        // Offline handlers use ELXLoader through reflection. createFilter is invoked first and its
        // result discarded, then createXMLPane supplies the pane. Any lookup, invocation or cast
        // failure propagates to loadSource, which records it as loadError.
        if (commandHandler.isOffline()) {
            Class clazz =
                Class.forName(
                    "com.lorvoria.editlive.java2.editor.xml.ELXLoader"
                );

            Method m = clazz.getMethod("createFilter", ctorTypes);
            m.invoke(null, ctorArgs);
            m = clazz.getMethod("createXMLPane", ctorTypes);
            editPane = (EPane)m.invoke(null, ctorArgs);
        }
        else {
            editPane = new EPane(commandHandler);
         }

        editPane.setName("winEPane");
    }

    /**
     * Sets the source and styles on the document editing pane.
     *
     * @param source the source to load
     * @param styles the styles to load
     */
    protected void setSource(String source, String styles) {
           ((EPane)editPane).loadHtml(source, styles);
    }

    protected void applyXmlSettings() {
        XMLConfig config = commandHandler.getDocumentSource();
        String attributes = config.getValue(
            "wysiwygEditor.xmlEditor.showAttributePane"
        );
        String treeView = config.getValue(
            "wysiwygEditor.xmlEditor.showTreeView"
        );
        String addressBar = config.getValue(
           "wysiwygEditor.xmlEditor.showDocumentNavigator"
        );
        String validationPane = config.getValue(
           "wysiwygEditor.xmlEditor.showValidationPane"
        );
        // The attribute pane, tree view and validation pane are on only for "true". The document
        // navigator is on unless "false". "auto" turns validationAuto on but leaves the validation
        // pane hidden at first.
        attributePaneShown = "true".equalsIgnoreCase(attributes);
        treeViewShown = "true".equalsIgnoreCase(treeView);
        addressBarShown = !"false".equalsIgnoreCase(addressBar);
        validationPaneShown = "true".equalsIgnoreCase(validationPane);
        validationAuto = "auto".equalsIgnoreCase(validationPane);

        // Handlers that are not offline lose every XML pane, whatever the configuration says.
        if (!commandHandler.isOffline()) {
            attributePaneShown = false;
            treeViewShown = false;
            addressBarShown = false;
            validationPaneShown = false;
            validationAuto = false;
        }

        // show validation pane
        if (validationPaneShown) {
           commandHandler.dispatchEvent(new EditorEvent(this, 
              223,"true", -1
           ));
        }

        // show address bar
        if (addressBarShown) {
           commandHandler.dispatchEvent(new EditorEvent(this, 
              222,"true", -1
           ));
        }

        // show tree view
        if (treeViewShown) {
           commandHandler.dispatchEvent(new EditorEvent(this, 
              221,"true", -1
           ));
        }

        // show attribute pane
        if (attributePaneShown) {
           commandHandler.dispatchEvent(new EditorEvent(this, 
              220,"true", -1
           ));
        }
    }

    protected void createActionHandler() {
        // On a reflective failure, only a log entry is made. actionHandler keeps its earlier
        // value, null on the first call, and that value is what gets stored below.
        if (commandHandler.isOffline()) {
            try {
                Class clazz = Class.forName(
                    "com.lorvoria.editlive.java2.editor.xml.ELXLoader");
                Method m = clazz.getMethod(
                    "createActionHandler", ctorTypes);
                actionHandler = (ActionHandler)m.invoke(null, ctorArgs);
            }
            catch (Exception e) {
                log.fatal("Failed to instantiate XMLActionHandler.", e);
            }
        }
        else actionHandler = new ActionHandler(commandHandler);

        // store the action handler on the command handler
        commandHandler.setEditorState(actionHandler);
    }

    protected void createAttributePane() {
        // Created at most once. After a failure the field stays null, so the next layout that
        // needs it tries again.
        if (attributePane == null) {
            try {
                Class clazz = Class.forName(
                    "com.lorvoria.editlive.java2.editor.xml.ELXLoader");
                Method m = clazz.getMethod(
                    "createAttributeEditPane", ctorTypes);
                attributePane = (JComponent)m.invoke(null, ctorArgs);
            }
            catch (Exception e) {
                log.fatal("Failed to instantiate AttributeEditPane.", e);
            }
        }
    }

    protected void createValidationPane() {
        if (validationPane == null) {
            try {
                Class clazz = Class.forName(
                    "com.lorvoria.editlive.java2.editor.xml.ELXLoader");
                Method m = clazz.getMethod(
                    "createValidationPane", ctorTypes);
                validationPane = (JComponent)m.invoke(null, ctorArgs);
            }
            catch (Exception e) {
                log.fatal("Failed to instantiate Validation Pane.", e);
            }
        }
    }

    protected void createAddressBar() {
        if (addressBar == null) {
            try {
                Class clazz = Class.forName(
                    "com.lorvoria.editlive.java2.editor.xml.ELXLoader");
                Method m = clazz.getMethod(
                    "createAddressBar", ctorTypes);
                addressBar = (JComponent)m.invoke(null, ctorArgs);
            }
            catch (Exception e) {
                log.fatal("Failed to instantiate Document Navigator.", e);
            }
        }
    }

    protected void createTreeView() {
        if (treeView == null) {
            try {
                Class clazz = Class.forName(
                    "com.lorvoria.editlive.java2.editor.xml.ELXLoader");
                Method m = clazz.getMethod(
                    "createTreeView", ctorTypes);
                treeView = (JComponent)m.invoke(null, ctorArgs);
            }
            catch (Exception e) {
                log.fatal("Failed to instantiate TreeView.", e);
            }
            // Wraps treeView even when creation failed and treeView is still null.
            treeScroll = new JScrollPane(treeView);
        }
    }

    public void focusEditor() {
        if (editPane != null) editPane.requestFocus();
    }

    /**
     * Handles editor events that change the loading state or the layout
     * of the panel.
     *
     * @param e The editor event
     */
    public void handleEvent(EditorEvent e) {
        switch(e.getType()) {
            // Suspension only hides the bottom validation pane in layoutComponents;
            // validationPaneShown keeps its value, so waking restores it.
            case 30: { // editor suspended
                suspended = true;
                refreshLayout();
                break;
            }
            case 29: { // editor waking up
                suspended = false;
                refreshLayout();
                break;
            }
            case 6: { // editor destroyed
                // let the GC collect
                commandHandler = null;
                editPane = null;
                toolBar = null;
                removeAll();
                break;
            }
            case 83: { // loading input stream
                // Adds the event's flags to progress as a loading increment. Off the event thread,
                // the bar update is queued. On it, the bar is updated and painted at once, because
                // a queued update would wait until the current event work ends.
                progress += e.getFlags();
                if (!SwingUtilities.isEventDispatchThread()) {
                   SwingUtilities.invokeLater(progressUpdater);
                   loadingPanel.repaint();
                }
                else {
                    progressUpdater.run();
                    loadingPanel.paintImmediately(
                       0, 0, loadingPanel.getWidth(), loadingPanel.getHeight()
                    );
                }
                break;
            }
            case 220: { // show attribute pane
                // These show and hide cases act only on a change of state: "true" when hidden or
                // "false" when shown. Repeats therefore cause no relayout, and any other string is
                // ignored.
                if (!attributePaneShown &&
                    "true".equalsIgnoreCase(e.getStringData())) {
                    attributePaneShown = true;
                    refreshLayout();
                }
                else if (attributePaneShown &&
                         "false".equalsIgnoreCase(e.getStringData())) {
                    attributePaneShown = false;
                    refreshLayout();
                }
                break;
            }
            case 221: // show tree view
                if (!treeViewShown &&
                    "true".equalsIgnoreCase(e.getStringData())) {
                    treeViewShown = true;
                    refreshLayout();
                }
                else if (treeViewShown &&
                         "false".equalsIgnoreCase(e.getStringData())) {
                    treeViewShown = false;
                    refreshLayout();
                }
                break;
            case 222: // show address bar
                if (!addressBarShown &&
                    "true".equalsIgnoreCase(e.getStringData())) {
                    addressBarShown = true;
                    refreshLayout();
                }
                else if (addressBarShown &&
                         "false".equalsIgnoreCase(e.getStringData())) {
                    addressBarShown = false;
                    refreshLayout();
                }
                break;
            case 223: // show validation pane
                if (!validationPaneShown && "true".equalsIgnoreCase(e.getStringData())) {
                   validationPaneShown = true;
                   refreshLayout();
                   // Sent only when the pane is newly shown, not when it is hidden.
                   commandHandler.sendFlagEvent(206);
                }
                else if (validationPaneShown &&
                         "false".equalsIgnoreCase(e.getStringData())) {
                   validationPaneShown = false;
                   refreshLayout();
                }
                break;
            case 213: // enter free mode
                 validationRequested = true;
                 break;
            case 214: // exit free mode
                 validationRequested = false;
                 break;
           case 226: { // maintain validation pane
              // Acts only in auto mode and only when the pane state differs from
              // validationRequested. For example, requested true and shown false dispatches a
              // show-validation event with "true", while requested false and shown true dispatches
              // "false".
              if (
                 validationAuto && (validationRequested != validationPaneShown)
              ) {
                 String data = "false";
                 if (validationRequested) data = "true";
                 commandHandler.dispatchEvent(new EditorEvent(this, 
                    223, data, -1
                 ));
              }
              break;
            }
        }
    }

    /**
     * Refreshes the layout after the settings have changed and
     * redraws the panel.
     */
    protected void refreshLayout() {
        // Rebuilds the children, then invalidates and revalidates so Swing lays out the new
        // component tree before repainting.
        layoutComponents();
        invalidate();
        revalidate();
        repaint();
    }

    /**
     * Layout the components according to the settings that have
     * been set and reflected on the class's internal variables.
     */
    protected void layoutComponents() {
        if (!built) {
           return;
        }

        // Every layout rebuilds the children from scratch, reusing the same split panes and lazily
        // created parts.
        removeAll();
        // Suspension hides only the bottom pane; the side panes still follow their own flags.
        boolean useBottom = !suspended && validationPaneShown;
        // With no side or bottom pane, the centre holds the tab pane when it exists. Otherwise it
        // holds the edit pane, or the loading panel while the edit pane is still null.
        if (!attributePaneShown && !treeViewShown && !useBottom) {
            if (tabsEnabled && tabPane != null) {
                add(tabPane, BorderLayout.CENTER);
            }
            else {
                if (editPane == null) {
                    add(loadingPanel);
                }
                else {
                    add(editPane, BorderLayout.CENTER);
                }
            }
        }
        else {
            if (tabsEnabled) {
                mainSplit.setLeftComponent(tabPane);
            }
            else {
                mainSplit.setLeftComponent(editPane);
            }
            // A weight of 0.8 gives the editor side 80% of any extra width.
            mainSplit.setResizeWeight(0.8);
            mainSplit.setBorder(null);

            // Whenever the attribute pane is off, this branch puts the tree view on the right of
            // mainSplit, including when only the bottom pane is wanted.
            if (!attributePaneShown) {
                createTreeView();
                mainSplit.setRightComponent(treeScroll);
            }
            else {
                if (!treeViewShown) {
                    createAttributePane();
                    mainSplit.setRightComponent(attributePane);
                }
                else { // both attributePane and treeView
                    createAttributePane();
                    createTreeView();
                    mainSplit.setRightComponent(rightSplit);
                    rightSplit.setLeftComponent(attributePane);
                    rightSplit.setRightComponent(treeScroll);
                    rightSplit.setResizeWeight(0.7);
                    rightSplit.setBorder(null);
                }
            }

            if (useBottom) {
                // With no side panes, the editor sits directly above the validation pane.
                // Otherwise the whole mainSplit does: tree view plus validation gives
                // bottomSplit(mainSplit(editor, tree), validation).
                if (!attributePaneShown && !treeViewShown) {
                    if (tabsEnabled) {
                        bottomSplit.setLeftComponent(tabPane);
                    }
                    else {
                        bottomSplit.setLeftComponent(editPane);
                    }
                } 
                else bottomSplit.setLeftComponent(mainSplit);


                createValidationPane();
                bottomSplit.setRightComponent(validationPane);
                bottomSplit.setResizeWeight(0.8);

                bottomSplit.setBorder(null);
                add(bottomSplit, BorderLayout.CENTER);
            } 
            else add(mainSplit, BorderLayout.CENTER);
        }

        // The north panel is refilled on each layout: the toolbar if it exists and is shown, then
        // the address bar, created lazily.
        northPanel.removeAll();

        if (toolBar != null && toolBarShown) {
            northPanel.add(toolBar);
        }

        if (addressBarShown) {
            createAddressBar();
            northPanel.add(addressBar);
        }

        add(northPanel, BorderLayout.NORTH);
    }

    public EditorMenuBar createMenu() {
       // Each call builds a new menu bar from the current command and action handlers.
       return new EditorMenuBar(commandHandler, actionHandler, asyncLoad);
    }
}
