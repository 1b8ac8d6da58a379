package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.common.undo.UndoRecord;
import com.lorvoria.editlive.common.undo.UndoTarget;
import com.lorvoria.editlive.java2.editor.actions.BoldFormat;
import com.lorvoria.editlive.java2.editor.actions.FontFamilyAction;
import com.lorvoria.editlive.java2.editor.actions.FontSizeFormat;
import com.lorvoria.editlive.java2.editor.actions.ItalicAction;
import com.lorvoria.editlive.java2.editor.actions.StrikeFormat;
import com.lorvoria.editlive.java2.editor.actions.StyleNameResolver;
import com.lorvoria.editlive.java2.editor.actions.UnderlineAction;
import com.lorvoria.editlive.java2.editor.actions.VerticalAlignActions;
import com.lorvoria.editlive.java2.editor.context.ContextPopupMenu;
import com.lorvoria.editlive.java2.editor.find.FindDialog;
import com.lorvoria.editlive.java2.editor.html.HtmlFilter;
import com.lorvoria.editlive.java2.editor.hyperlink.LinkSelection;
import com.lorvoria.editlive.java2.editor.listdialog.ListActions;
import com.lorvoria.editlive.java2.editor.table.TableSelectionCaret;
import com.lorvoria.editlive.java2.editor.table2.TableEditor;
import com.lorvoria.editlive.java2.editor.wordimport.WordImport;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The editing pane: a design view (the HTML pane) and an HTML source view shown in turn through a
 * card layout. It takes the text in and out through the HTML filter, switches and syncs the views,
 * keeps the undo history, and tells the action handler the formatting state at the caret.
 */
public class EPane extends JPanel implements EventHandler, DocumentListener, CaretListener {
  private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.EPane");

  /**
   * Word separators, the same as the script word count uses (CustomAction).
   */
  private static final String WORD_SEPARATORS = " \"\t\n\r\f.,()?!:;[]{}" + (char) 160;

  protected EditorCommandHandler commandHandler;
  protected HtmlEditorPane designPane;
  protected JTextComponent sourcePane;
  protected boolean sourceMode = false;
  protected LorvoriaHTMLDocument document;
  protected CardLayout viewLayout = new CardLayout();
  protected JPanel viewPanel = new JPanel(viewLayout);
  protected ChangeTracker changeTracker = new ChangeTracker();
  protected boolean selectionActive = false;
  /**
   * The design pane's editor kit; WordImport reads pasted HTML through it.
   */
  protected HTMLEditorKit pasteOptions;

  private HtmlFilter filter;
  private ContextPopupMenu popupMenu;
  private PaneState designState;
  private PaneState sourceState;
  /**
   * The style rules given with the document or added later, kept for getStyleRules.
   */
  private String styles = "";
  /**
   * Set while a document is read in or an undo step restored, when the caret state is sent once at
   * the end instead of on every caret move.
   */
  private boolean loading = false;
  private boolean flushPending = false;

  private Runnable flushTask = new Runnable() {
    public void run() {
      flushPending = false;
      changeTracker.flush();
    }
  };

  private Runnable caretStateTask = new Runnable() {
    public void run() {
      sendCaretState();
    }
  };

  /**
   * A view picked from a tab is shown before the tab pane moves this pane into the new tab, so
   * the focus is asked for once that has run.
   */
  private Runnable focusTask = new Runnable() {
    public void run() {
      requestFocus();
    }
  };

  public EPane(EditorCommandHandler handler) {
    super(new BorderLayout());
    commandHandler = handler;

    pasteOptions = createEditorKit();
    designPane = HtmlEditorPane.createPane(pasteOptions, false);
    designPane.setName("winDesignPane");
    TableSelectionCaret caret = new TableSelectionCaret(commandHandler);
    caret.setBlinkRate(designPane.getCaret().getBlinkRate());
    designPane.setCaret(caret);
    initDocument();
    designPane.setDocument(document);
    document.addDocumentListener(this);
    designPane.addCaretListener(this);

    EditorMouseListener viewMouse = new EditorMouseListener(designPane);
    designPane.addMouseListener(viewMouse);
    designPane.addMouseMotionListener(viewMouse);
    designPane.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        popupIfTrigger(e);
      }

      public void mouseReleased(MouseEvent e) {
        popupIfTrigger(e);
      }
    });
    // The select-all key selects the body, as Select All (34) does.
    designPane.getActionMap().put(DefaultEditorKit.selectAllAction, new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        selectAll();
      }
    });
    designPane.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent e) {
        if (e.getKeyChar() == ' ') {
          handleSpaceKey(e);
        }
      }
    });

    JTextArea source = new JTextArea();
    // The filtered HTML may come out as one long line.
    source.setLineWrap(true);
    sourcePane = source;
    sourcePane.setName("winSourcePane");
    sourcePane.getDocument().addDocumentListener(this);
    sourcePane.addMouseListener(new FocusWorkaroundListener(this));

    viewPanel.add(new JScrollPane(designPane), "design");
    viewPanel.add(new JScrollPane(sourcePane), "html");
    add(viewPanel, BorderLayout.CENTER);

    popupMenu = new ContextPopupMenu(commandHandler);
    filter = new HtmlFilter(commandHandler);

    designState = new PaneState(designPane);
    sourceState = new PaneState(sourcePane);
    commandHandler.registerTool(designState);
    commandHandler.registerTool(sourceState);

    // Registered last: the handler keeps the latest EPane as its editor pane.
    commandHandler.addView(this);
  }

  /**
   * Makes a new, empty document for the design pane. The caller reads the text into it and puts
   * it on the pane.
   */
  protected void initDocument() {
    document = (LorvoriaHTMLDocument) pasteOptions.createDefaultDocument();
  }

  protected LorvoriaEditorKit createEditorKit() {
    return new LorvoriaEditorKit(commandHandler);
  }

  public EditorCommandHandler getCommandHandlerForwarder() {
    return commandHandler;
  }

  public HtmlEditorPane getHTMLPane() {
    return designPane;
  }

  public JTextComponent getSourcePane() {
    return sourcePane;
  }

  /**
   * Focus goes to the pane of the view shown.
   */
  public void requestFocus() {
    if (sourceMode) {
      sourcePane.requestFocus();
    }
    else {
      designPane.requestFocus();
    }
  }

  public void handleEvent(EditorEvent e) {
    switch (e.getType()) {
      case 2:
        changeTracker.flush();
        commandHandler.getCommandManager().redo();
        break;
      case 3:
        changeTracker.flush();
        commandHandler.getCommandManager().undo();
        break;
      case 29:
        // design view
        if (sourceMode) {
          toggleSourceView();
          selectViewTab(EditorCommandHandler.secondaryLock, e);
        }
        break;
      case 30:
        // source view
        if (!sourceMode) {
          toggleSourceView();
          selectViewTab(EditorCommandHandler.primaryLock, e);
        }
        break;
      case 31:
        cutSelection();
        break;
      case 32:
        copySelection();
        break;
      case 33:
        pasteSelection();
        break;
      case 34:
        selectAll();
        break;
      case 45:
        showWordCount();
        break;
      case 46:
        checkSpelling();
        break;
      case 77:
        showFindDialog();
        break;
      case 95:
        // a tab was picked; the flags hold its index
        dispatchCommand(e.getFlags());
        break;
      case 199:
        recordDocumentEvent(e);
        break;
      default:
        // The formatting commands (35-40, 64, 65, 70, 72-76, 98-100, 104, 109, 110), the table
        // commands (48-59, 197, 198), the insertions (43, 44, 47, 60-63, 67-69, 235) and the
        // script actions (82) are handled here.
        break;
    }
  }

  /**
   * Event 199 asks for the text as it is before a change. From one of the panes it carries that
   * text; from anywhere else the pane of the view shown is about to change, so its text now is
   * kept. The step is handed to the undo history once the current event has run.
   */
  private void recordDocumentEvent(EditorEvent e) {
    if (e.getSource() == designPane || e.getSource() == sourcePane) {
      PaneState state = (e.getSource() == sourcePane) ? sourceState : designState;
      changeTracker.recordChange(state.getComponentName(), e.getStringData(), state.start, state.end);
    }
    else {
      PaneState state = sourceMode ? sourceState : designState;
      state.save();
      changeTracker.recordChange(state.getComponentName(), state.text, state.start, state.end);
    }

    if (!flushPending) {
      flushPending = true;
      SwingUtilities.invokeLater(flushTask);
    }
  }

  /**
   * A view switched from a menu or by script selects its tab as well. A switch made from a tab
   * (dispatchCommand) comes from this pane, whose tab is already selected.
   */
  private void selectViewTab(Object lock, EditorEvent e) {
    if (e.getSource() != this) {
      for (int i = 0; commandHandler.getPendingAction(i) != null; i++) {
        Object[] action = commandHandler.getPendingAction(i);
        if (action[1] == lock) {
          commandHandler.dispatchEvent(new EditorEvent(this, 96, action, -1));
          break;
        }
      }
    }
  }

  /**
   * Shows the view of the tab at the given index: primaryLock is the source view, secondaryLock
   * the design view. Any other entry is a view the document is shown through; it becomes the
   * user args and the design view shows.
   */
  protected void dispatchCommand(int tabIndex) {
    Object[] args = commandHandler.getPendingAction(tabIndex);
    if (args == null) {
      return;
    }

    if (args[1] == EditorCommandHandler.primaryLock) {
      if (!sourceMode) {
        commandHandler.dispatchEvent(new EditorEvent(this, 30, "false", -1));
      }
    }
    else {
      if (args[1] != EditorCommandHandler.secondaryLock) {
        commandHandler.setUserArgs(args);
      }
      if (sourceMode) {
        commandHandler.dispatchEvent(new EditorEvent(this, 29, "true", -1));
      }
    }
  }

  /**
   * Leaving the source view loads its text into the design view; entering it fills it with the
   * document's text.
   */
  protected void toggleSourceView() {
    if (sourceMode) {
      loadSource(sourcePane.getText());
      sourceMode = false;
      viewLayout.show(viewPanel, "design");
      SwingUtilities.invokeLater(focusTask);
    }
    else {
      sourceState.setText(getSourceText());
      sourcePane.setCaretPosition(0);
      sourceMode = true;
      viewLayout.show(viewPanel, "html");
      SwingUtilities.invokeLater(focusTask);
      // The action handler has just enabled undo and redo for the source view.
      commandHandler.getCommandManager().updateStates();
    }
  }

  protected void loadSource(String source) {
    loadHtml(source, null);
  }

  /**
   * Loads a document or a body fragment into the design view. In HTML mode the text goes through
   * the HTML filter first, which keeps what the pane cannot show (scripts, server and custom tags,
   * the title and the text around the html element) for the way out. Null styles keep the current
   * ones.
   *
   * @param source the HTML
   * @param styles style rules, bare or in a style element, for the document
   */
  public void loadHtml(String source, String styles) {
    if (styles != null) {
      this.styles = filter.extractStyleContent(styles);
    }
    if (source == null || source.trim().equals("")) {
      String empty = getEmptyHtml();
      source = (empty != null) ? empty : (source == null ? "" : source);
    }

    String html = source;
    // An XML document is already well-formed XHTML from its transform.
    if (!commandHandler.isOffline()) {
      filter.loadContent(source);
      if (this.styles.length() > 0) {
        filter.setStyle(this.styles);
      }
      String documentStyle = filter.extractStyle(source);
      if (documentStyle.length() > 0) {
        filter.setStyle(documentStyle);
      }

      if (commandHandler.isHtml(source)) {
        html = filter.reformatDocument(filter.splitDocument(source));
      }
      else {
        html = filter.reformatHtml(source);
      }
    }

    // The new document is listened to only if the old one was.
    boolean registered = isDocumentListenerRegistered();
    document.removeDocumentListener(this);
    initDocument();
    if (this.styles.length() > 0) {
      ((LorvoriaStyleSheet) document.getStyleSheet()).addRule(this.styles);
    }

    try {
      pasteOptions.read(new StringReader(html), document, 0);
    }
    catch (Exception e) {
      log.error("Failed to read the document.", e);
      throw new RuntimeException(e.getMessage());
    }

    loading = true;
    try {
      designPane.setDocument(document);
      designPane.moveCaretToBody();
    }
    finally {
      loading = false;
    }

    if (registered) {
      document.addDocumentListener(this);
    }

    designState.save();
    sendStyleList();
    // While the editor is built the toolbars come after the document: they get the state once
    // they are there.
    SwingUtilities.invokeLater(caretStateTask);
  }

  /**
   * Returns the document as edited. In the source view that is the source text; in the design
   * view, in HTML mode, the pane's HTML written out through the HTML filter with the settings.
   */
  public String getSourceText() {
    if (sourceMode) {
      return sourcePane.getText();
    }
    if (commandHandler.isOffline()) {
      return designPane.getText();
    }
    return filter.reformatPane(designPane, document, "", null, null, commandHandler.getDocumentSource());
  }

  public void setSourceText(String text) {
    if (sourceMode) {
      sourceState.setText(text);
    }
    else {
      loadHtml(text, null);
    }
  }

  /**
   * The style rules kept with the document, as the page stores them beside it.
   */
  public String getStyleRules() {
    return styles;
  }

  /**
   * Adds style rules to the document, after the ones it has (merge) or in their place.
   */
  public void addStyles(String css, boolean merge) {
    LorvoriaStyleSheet sheet = (LorvoriaStyleSheet) document.getStyleSheet();
    if (!merge) {
      List names = new ArrayList();
      for (Enumeration e = sheet.getStyleNames(); e.hasMoreElements(); ) {
        names.add(e.nextElement());
      }
      for (Iterator i = names.iterator(); i.hasNext(); ) {
        String name = i.next().toString();
        if (!name.equals("default")) {
          sheet.removeStyle(name);
        }
      }
      styles = "";
    }

    sheet.addRule(css);
    styles = styles + css;
    sendStyleList();
  }

  /**
   * Sends the document's style names, each ended by "##", for the style list.
   */
  private void sendStyleList() {
    StringBuffer names = new StringBuffer();
    for (Enumeration e = document.getStyleSheet().getStyleNames(); e.hasMoreElements(); ) {
      names.append(e.nextElement()).append("##");
    }
    commandHandler.dispatchEvent(new EditorEvent(this, 8, names.toString(), -1));
  }

  protected String getEmptyHtml() {
    return "<html><head></head><body><p>&nbsp;</p></body></html>";
  }

  protected boolean isDocumentListenerRegistered() {
    return isListening(document);
  }

  private boolean isListening(Document d) {
    EventListener[] listeners = ((AbstractDocument) d).getListeners(DocumentListener.class);
    for (int i = 0; i < listeners.length; i++) {
      if (listeners[i] == this) {
        return true;
      }
    }
    return false;
  }

  public void insertUpdate(DocumentEvent e) {
    documentChanged(e);
  }

  public void removeUpdate(DocumentEvent e) {
    documentChanged(e);
  }

  public void changedUpdate(DocumentEvent e) {
    documentChanged(e);
  }

  /**
   * Sends event 199 with the pane's text as it was before this change.
   */
  private void documentChanged(DocumentEvent e) {
    PaneState state = (e.getDocument() == sourcePane.getDocument()) ? sourceState : designState;
    commandHandler.dispatchEvent(new EditorEvent(state.pane, 199, state.text, -1));
  }

  /**
   * Tells the action handler the state at the caret of the design pane, so toolbar buttons and
   * menus show it.
   */
  public void caretUpdate(CaretEvent e) {
    if (!loading) {
      sendCaretState();
    }
  }

  private void sendCaretState() {
    try {
      // The kit's own caret listener runs after this one, so the input attributes are brought up
      // to date here first.
      ((LorvoriaEditorKit) pasteOptions).refreshCaretState(designPane);

      int start = designPane.getSelectionStart();
      boolean selected = start != designPane.getSelectionEnd();
      if (selected != selectionActive) {
        selectionActive = selected;
        commandHandler.sendFlagEvent(selected ? 9 : 10);
      }

      commandHandler.getCommandManager().updateStates();

      // cell selection before the table signals: 195 enables split, which 11 disables again
      // outside a table
      boolean cellMode = (designPane.getCaret() instanceof TableSelectionCaret) &&
          ((TableSelectionCaret) designPane.getCaret()).isCellMode();
      fire(cellMode ? 196 : 195, null, -1);
      if (TableEditor.isInCell(designPane, document)) {
        fire(12, String.valueOf(cellMode), -1);
      }
      else {
        fire(11, null, -1);
      }

      int listType = ListActions.getListType(designPane, document);
      if (listType < 0) {
        fire(13, null, -1);
      }
      else {
        fire(listType == 0 ? 14 : 15, null, -1);
        fire(106, null, -1);
      }

      fire(alignmentSignal(document.getParagraphElement(start)), null, -1);

      String size = FontSizeFormat.getFontSize(designPane);
      SimpleAttributeSet sizeAttrs = new SimpleAttributeSet();
      if (size.length() > 0) {
        sizeAttrs.addAttribute(CSS.Attribute.FONT_SIZE, size);
      }
      LorvoriaStyleSheet sheet = (LorvoriaStyleSheet) document.getStyleSheet();
      fire(20, size, sheet.toSizeIndex(sheet.resolveFontSize(sizeAttrs, false)));
      fire(21, StyleNameResolver.resolveStyleName(designPane), -1);
      fire(22, FontFamilyAction.currentFontFamily(designPane), -1);

      fire(UnderlineAction.isUnderlinedAtInput(designPane) || UnderlineAction.isUnderlinedByStyle(designPane) ? 24 : 23, null, -1);
      fire(ItalicAction.isItalicAtInput(designPane) || ItalicAction.isItalicByStyle(designPane) ? 26 : 25, null, -1);
      fire(BoldFormat.isBoldText(designPane) || BoldFormat.hasBoldText(designPane) ? 28 : 27, null, -1);
      fire(StrikeFormat.isStrike(designPane) || StrikeFormat.hasStrike(designPane) ? 107 : 108, null, -1);
      if (VerticalAlignActions.isSuperscript(designPane) || VerticalAlignActions.hasSuperscriptStyle(designPane)) {
        fire(102, null, -1);
      }
      else if (VerticalAlignActions.isSubscript(designPane) || VerticalAlignActions.hasSubscriptStyle(designPane)) {
        fire(103, null, -1);
      }
      else {
        fire(101, null, -1);
      }

      Element run = document.getCharacterElement(start);
      AttributeSet attrs = run.getAttributes();
      AttributeSet anchor = (AttributeSet) attrs.getAttribute(HTML.Tag.A);
      fire(anchor != null && anchor.getAttribute(HTML.Attribute.HREF) != null ? 87 : 88, null, -1);
      // custom tags are shown as images marked iseljcustomtag
      boolean image = attrs.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG;
      boolean tag = image && attrs.getAttribute("iseljcustomtag") != null;
      fire(image && !tag ? 89 : 90, null, -1);
      fire(tag ? 91 : 92, null, -1);
      fire(anchor != null && LinkSelection.isNamedAnchor(anchor) ? 93 : 94, null, -1);

      // The names are padded with spaces so that a tag is matched as a whole word: " p br ".
      StringBuffer tags = new StringBuffer(" ").append(run.getName()).append(" ");
      for (Iterator i = FilteredHtmlWriter.getAncestorNames(run).iterator(); i.hasNext(); ) {
        tags.append(i.next()).append(" ");
      }
      fire(194, tags.toString(), -1);
    }
    catch (RuntimeException ex) {
      log.error("Failed to send the state at the caret.", ex);
    }
  }

  private void fire(int type, Object data, int flags) {
    commandHandler.dispatchEvent(new EditorEvent(this, type, data, flags));
  }

  /**
   * 17 left, 18 centre, 19 right, 16 for a block with no alignment of its own.
   */
  private int alignmentSignal(Element paragraph) {
    if (paragraph.getName().equalsIgnoreCase("p-implied")) {
      paragraph = paragraph.getParentElement();
    }
    if (paragraph.getName().equalsIgnoreCase("center")) {
      return 18;
    }

    Object align = paragraph.getAttributes().getAttribute(HTML.Attribute.ALIGN);
    if (align == null) {
      align = paragraph.getAttributes().getAttribute(CSS.Attribute.TEXT_ALIGN);
    }
    String value = String.valueOf(align);
    if (value.equalsIgnoreCase("left")) {
      return 17;
    }
    if (value.equalsIgnoreCase("center")) {
      return 18;
    }
    if (value.equalsIgnoreCase("right")) {
      return 19;
    }
    return 16;
  }

  /**
   * True where the Windows clipboard helper takes HTML in and out.
   */
  private boolean useSystemClipboard() {
    return EditorCommandHandler.isWindows &&
        (EditorCommandHandler.javaMajorVersion > 1 || EditorCommandHandler.javaMinorVersion >= 4);
  }

  protected void cutSelection() {
    copySelection();
    (sourceMode ? sourcePane : designPane).replaceSelection("");
    selectionActive = false;
    commandHandler.sendFlagEvent(10);
  }

  protected void copySelection() {
    if (!sourceMode && useSystemClipboard()) {
      commandHandler.sendFlagEvent(42);
      try {
        StringWriter sw = new StringWriter();
        new FilteredHtmlWriter(sw, document, designPane.getSelectionStart(),
            designPane.getSelectionEnd() - designPane.getSelectionStart()).write();
        SystemClipboard.setHtmlClipboard(getOwnerClass(0), sw.toString(), designPane, document);
      }
      catch (Exception ex) {
        log.error("HTML copy operation failed.", ex);
      }
      commandHandler.sendFlagEvent(41);
    }
    else {
      (sourceMode ? sourcePane : designPane).copy();
    }
    requestFocus();
  }

  protected void pasteSelection() {
    if (sourceMode) {
      sourcePane.paste();
    }
    else if (useSystemClipboard()) {
      // The pasted content is one undo step, recorded before the import.
      commandHandler.sendFlagEvent(199);
      document.removeDocumentListener(this);
      refreshUpdater();
      commandHandler.sendFlagEvent(42);
      new WordImport(this, designPane, pasteOptions, document, commandHandler);
      commandHandler.sendFlagEvent(41);
      refreshAfterPaste();
      document.addDocumentListener(this);
    }
    else {
      designPane.paste();
      refreshAfterPaste();
    }
    requestFocus();
  }

  /**
   * Pasted content may bring styles and formatting: the style list and the caret state are sent
   * again.
   */
  protected void refreshAfterPaste() {
    sendStyleList();
    sendCaretState();
  }

  /**
   * In XML mode, the XML document's updater is brought in line with the design document.
   */
  protected void refreshUpdater() {
    if (commandHandler.getXmlDocument() != null) {
      commandHandler.getXmlDocument().refreshUpdater();
    }
  }

  protected void selectAll() {
    if (sourceMode) {
      sourcePane.selectAll();
    }
    else {
      // The head's title and meta take places in the document too: only the body is selected.
      designPane.select(getBody().getStartOffset(), document.getLength());
    }
    requestFocus();
  }

  private Element getBody() {
    Element body = document.getDefaultRootElement();
    for (int i = 0; i < body.getElementCount(); i++) {
      if (body.getElement(i).getName().equalsIgnoreCase("body")) {
        return body.getElement(i);
      }
    }
    return body;
  }

  /**
   * A selection of table cells becomes a plain selection again, which the find dialog can search
   * from.
   */
  protected void replaceSelectionStub() {
    if (designPane.getCaret() instanceof TableSelectionCaret) {
      ((TableSelectionCaret) designPane.getCaret()).setCellMode(false);
    }
  }

  /**
   * The dialog records each replacement itself (event 199), so the design document is not
   * listened to while it is open.
   */
  protected void showFindDialog() {
    replaceSelectionStub();
    JTextComponent target = sourceMode ? sourcePane : designPane;
    if (!sourceMode) {
      document.removeDocumentListener(this);
    }
    FindDialog fd = new FindDialog(commandHandler, this, target);
    fd.addWindowListener(new WindowCloseListener(this));
    fd.setVisible(true);
  }

  protected void showWordCount() {
    try {
      Element body = getBody();
      int end = Math.min(body.getEndOffset(), document.getLength());
      String text = document.getText(body.getStartOffset(), end - body.getStartOffset());

      String[] values = new String[] {String.valueOf(countCharacters(text)),
          String.valueOf(countWords(text)), String.valueOf(countNonBlankChars(text))};
      JOptionPane.showMessageDialog(this, Languages.getString(232, values),
          Languages.getString(261), JOptionPane.INFORMATION_MESSAGE);
    }
    catch (BadLocationException e) {
      log.error("Failed to count the words.", e);
    }
  }

  protected int countWords(String text) {
    return new StringTokenizer(text, WORD_SEPARATORS).countTokens();
  }

  /**
   * Characters other than line breaks.
   */
  protected int countCharacters(String text) {
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != '\n' && text.charAt(i) != '\r') {
        count++;
      }
    }
    return count;
  }

  /**
   * Characters other than white space and no-break spaces.
   */
  protected int countNonBlankChars(String text) {
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      if (!Character.isWhitespace(text.charAt(i)) && text.charAt(i) != (char) 160) {
        count++;
      }
    }
    return count;
  }

  /**
   * The spell check of the HTML editor comes with spelling/SpellChecker; the XML editor overrides
   * this.
   */
  protected void checkSpelling() {
  }

  private void popupIfTrigger(MouseEvent e) {
    if (e.isPopupTrigger() && isPopupEnabled()) {
      showPopup(e.getPoint());
    }
  }

  /**
   * Without a selection the caret first moves to the point clicked, so the menu acts there.
   */
  protected void showPopup(Point p) {
    if (designPane.getSelectionStart() == designPane.getSelectionEnd() && designPane.viewToModel(p) >= 0) {
      designPane.setCaretPosition(designPane.viewToModel(p));
    }
    popupMenu.show(designPane, p.x, p.y);
  }

  protected boolean isPopupEnabled() {
    return popupMenu.getComponentCount() > 0;
  }

  /**
   * HTML shows a run of spaces as one, so a space typed after a space, or at the start of a
   * paragraph, goes in as a no-break space.
   */
  protected void handleSpaceKey(KeyEvent e) {
    int pos = designPane.getSelectionStart();
    try {
      if (pos == document.getParagraphElement(pos).getStartOffset() ||
          document.getText(pos - 1, 1).equals(" ")) {
        designPane.replaceSelection(String.valueOf((char) 160));
        e.consume();
      }
    }
    catch (BadLocationException ex) {
      log.debug("No character before the caret.", ex);
    }
  }

  /**
   * The class that resources such as clipboard.exe are loaded next to: EPane, in the editor
   * package, for 0; the runtime class for 1.
   */
  protected Class getOwnerClass(int pos) {
    if (pos == 1) {
      return getClass();
    }
    return EPane.class;
  }

  protected FileFilter createFileFilter() {
    return new FileNameExtensionFilter(Languages.getString(1096), new String[] {"htm", "html"});
  }

  /**
   * Gathers the changes since the last flush into one undo step. The first change recorded keeps
   * the text and selection from before it; flush hands them to the undo history.
   */
  protected class ChangeTracker {
    private String component;
    private String text;
    private int start;
    private int end;

    public void recordChange(String comp, String text, int selStart, int selEnd) {
      if (component != null && !component.equals(comp)) {
        flush();
      }
      if (component == null) {
        component = comp;
        this.text = text;
        start = selStart;
        end = selEnd;
      }
    }

    public void flush() {
      if (component != null) {
        commandHandler.getCommandManager().recordEdit(component, text, start, end);
        // The state now is where the next step starts from.
        UndoTarget target = commandHandler.getTool(component);
        if (target instanceof PaneState) {
          ((PaneState) target).save();
        }
        component = null;
        text = null;
      }
      commandHandler.getCommandManager().updateStates();
    }
  }

  /**
   * One of the two panes as the undo history sees it, with its text and selection as they were
   * after the last step.
   */
  private class PaneState implements UndoTarget {
    private JTextComponent pane;
    private String text = "";
    private int start;
    private int end;

    PaneState(JTextComponent pane) {
      this.pane = pane;
    }

    void save() {
      text = pane.getText();
      start = pane.getSelectionStart();
      end = pane.getSelectionEnd();
    }

    /**
     * Replaces the text without recording it as an edit.
     */
    void setText(String newText) {
      Document d = pane.getDocument();
      boolean listening = isListening(d);
      d.removeDocumentListener(EPane.this);
      loading = true;
      try {
        pane.setText(newText);
      }
      finally {
        loading = false;
      }
      if (listening) {
        d.addDocumentListener(EPane.this);
      }
      save();
    }

    public void restoreForUndo(UndoRecord rec) {
      if ((pane == sourcePane) != sourceMode) {
        // The step was made in the other view, which is shown again (29 design, 30 source).
        commandHandler.dispatchEvent(new EditorEvent(pane, sourceMode ? 29 : 30, String.valueOf(sourceMode), -1));
      }
      setText(rec.getLabel());
      pane.select(rec.getFirst(), rec.getSecond());
      save();
      sendCaretState();
    }

    public void restoreForRedo(UndoRecord rec) {
      restoreForUndo(rec);
    }

    /**
     * The text as this pane would hold it now: while the other view is shown, that view's text.
     */
    public String getText() {
      if ((pane == sourcePane) != sourceMode) {
        return sourceMode ? sourcePane.getText() : getSourceText();
      }
      return pane.getText();
    }

    public int getSelectionStart2() {
      return pane.getSelectionStart();
    }

    public int getSelectionEnd() {
      return pane.getSelectionEnd();
    }

    public void requestFocus() {
      pane.requestFocus();
    }

    public String getComponentName() {
      return pane.getName();
    }
  }
}
