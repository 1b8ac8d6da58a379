package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.common.FontStyleAction;
import com.lorvoria.editlive.common.undo.UndoRecord;
import com.lorvoria.editlive.common.undo.UndoTarget;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.b.FileBrowserDialog;
import com.lorvoria.editlive.java2.b.FileChooserPanel;
import com.lorvoria.editlive.java2.b.LinkTarget;
import com.lorvoria.editlive.java2.editor.actions.AlignUtils;
import com.lorvoria.editlive.java2.editor.actions.BackgroundColorAction;
import com.lorvoria.editlive.java2.editor.actions.BoldFormat;
import com.lorvoria.editlive.java2.editor.actions.ClearFormatAction;
import com.lorvoria.editlive.java2.editor.actions.ColorFormat;
import com.lorvoria.editlive.java2.editor.actions.FontFamilyAction;
import com.lorvoria.editlive.java2.editor.actions.FontSizeFormat;
import com.lorvoria.editlive.java2.editor.actions.HRUtils;
import com.lorvoria.editlive.java2.editor.actions.ItalicAction;
import com.lorvoria.editlive.java2.editor.actions.ParagraphIndenter;
import com.lorvoria.editlive.java2.editor.actions.StrikeFormat;
import com.lorvoria.editlive.java2.editor.actions.StyleNameResolver;
import com.lorvoria.editlive.java2.editor.actions.UnderlineAction;
import com.lorvoria.editlive.java2.editor.actions.VerticalAlignActions;
import com.lorvoria.editlive.java2.editor.bookmark.InsertBookmarkAction;
import com.lorvoria.editlive.java2.editor.context.ContextPopupMenu;
import com.lorvoria.editlive.java2.editor.customaction.CustomAction;
import com.lorvoria.editlive.java2.editor.find.FindDialog;
import com.lorvoria.editlive.java2.editor.html.HtmlFilter;
import com.lorvoria.editlive.java2.editor.hyperlink.HyperLinkDialog;
import com.lorvoria.editlive.java2.editor.hyperlink.LinkSelection;
import com.lorvoria.editlive.java2.editor.image.ImageInserter;
import com.lorvoria.editlive.java2.editor.image.ImagePropertiesDialog;
import com.lorvoria.editlive.java2.editor.image.ImageSelection;
import com.lorvoria.editlive.java2.editor.listdialog.ListActions;
import com.lorvoria.editlive.java2.editor.listdialog.ListPropertiesDialog;
import com.lorvoria.editlive.java2.editor.mathml.MathMLEditorAction;
import com.lorvoria.editlive.java2.editor.p.SpecialCharDialog;
import com.lorvoria.editlive.java2.editor.spelling.SpellChecker;
import com.lorvoria.editlive.java2.editor.table.TableSelectionCaret;
import com.lorvoria.editlive.java2.editor.table2.InsertTableDialog;
import com.lorvoria.editlive.java2.editor.table2.RowsColumnsDialog;
import com.lorvoria.editlive.java2.editor.table2.TableEditor;
import com.lorvoria.editlive.java2.editor.table2.TableProperties;
import com.lorvoria.editlive.java2.editor.tags.CommentInserter;
import com.lorvoria.editlive.java2.editor.tags.TagEditDialog;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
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

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.webdav.lib.WebdavResource;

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
  /**
   * Set when the last copy could not put the HTML on the system clipboard.
   */
  private boolean copyFailed = false;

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
        // The formatting commands, the table commands, the insertions, the files and the script
        // actions (82).
        runCommand(e);
        break;
    }
  }

  /**
   * Runs an editor command on the design view through its helper. Events that are no command
   * pass through.
   */
  private void runCommand(EditorEvent e) {
    LorvoriaEditorKit kit = (LorvoriaEditorKit) pasteOptions;
    switch (e.getType()) {
      case 35:
        AlignUtils.alignRight(commandHandler, this, designPane, kit);
        break;
      case 36:
        AlignUtils.alignLeft(commandHandler, this, designPane, kit);
        break;
      case 37:
        AlignUtils.alignCenter(commandHandler, this, designPane, kit);
        break;
      case 38:
        UnderlineAction.applyUnderline(designPane, kit);
        break;
      case 39:
        ItalicAction.applyItalic(designPane, kit);
        break;
      case 40:
        BoldFormat.applyBoldText(designPane, kit);
        break;
      case 43:
        MathMLEditorAction.open(commandHandler, designPane);
        break;
      case 44:
        MathMLEditorAction.openAtCaret(commandHandler, designPane);
        break;
      case 47:
        insertSpecialCharacters();
        break;
      case 48:
        TableEditor.splitCells(designPane, document);
        break;
      case 49:
        TableEditor.mergeCells(designPane, document);
        break;
      case 50:
        // one column right of the caret's
        TableEditor.insertColumn(designPane, document, 1, 1);
        break;
      case 51:
        // one row below the caret's
        TableEditor.insertRow(designPane, document, 1, 1);
        break;
      case 52:
        TableEditor.insertCell(designPane, document);
        break;
      case 53:
        insertRowsOrColumns();
        break;
      case 54:
        TableEditor.deleteCell(commandHandler, designPane, document);
        break;
      case 55:
        TableEditor.deleteRow(designPane, document);
        break;
      case 56:
        TableEditor.deleteColumn(designPane, document);
        break;
      case 57:
        TableProperties.editCellProperties(this, designPane);
        break;
      case 58:
        TableProperties.editTableProperties(commandHandler, this, designPane);
        break;
      case 59:
        insertTable();
        break;
      case 60:
        new ImageInserter(designPane, document, "server", commandHandler);
        break;
      case 61:
        new ImageInserter(designPane, document, "local", commandHandler);
        break;
      case 62:
        // the tag at the selection start, which enabled the command (sendCaretState)
        TagEditDialog.editTagAt(commandHandler, designPane, document.getCharacterElement(designPane.getSelectionStart()));
        break;
      case 63:
        editImageProperties();
        break;
      case 64:
        ListActions.toggleList(designPane, document, 0);
        break;
      case 65:
        ListActions.toggleList(designPane, document, 1);
        break;
      case 67:
        HRUtils.insertHr(commandHandler, this, designPane);
        break;
      case 68:
        editHyperlink();
        break;
      case 69:
        InsertBookmarkAction.showDialog(designPane);
        break;
      case 70:
        ColorFormat.applyColor(e.getStringData(), designPane, kit);
        break;
      case 72:
      case 73:
        ParagraphIndenter.indentSelection(e, designPane);
        break;
      case 74:
        FontSizeFormat.applyFontSize(e, designPane, kit);
        break;
      case 75:
        FontFamilyAction.applyFontFamily(e, designPane, kit);
        break;
      case 76:
        // "tag.class", "tag" or "span.class"
        new FontStyleAction(e.getStringData(), e.getStringData(), designPane, document).actionPerformed(
            new ActionEvent(designPane, ActionEvent.ACTION_PERFORMED, e.getStringData()));
        break;
      case 78:
        openFile();
        break;
      case 79:
        commandHandler.setFilePath(null);
        commandHandler.setOutputConfig(null);
        setSourceText("");
        break;
      case 80:
        if (commandHandler.getBasePath() != null && commandHandler.getOutputConfig() == null) {
          saveFile(new File(commandHandler.getBasePath()));
        }
        else {
          saveFileAs();
        }
        break;
      case 81:
        saveFileAs();
        break;
      case 82:
        // the flags name the script action, the data is its argument or callback
        new CustomAction(e.getFlags(), e.getData(), designPane, document, commandHandler, this);
        break;
      case 98:
        // table grid lines are drawn while the handler is active
        commandHandler.setActive("true".equals(e.getStringData()));
        designPane.repaint();
        break;
      case 99:
        VerticalAlignActions.toggleSuperscript(designPane);
        break;
      case 100:
        VerticalAlignActions.toggleSubscript(designPane);
        break;
      case 104:
        ClearFormatAction.clearFormatting(designPane, kit);
        break;
      case 105:
        editListProperties();
        break;
      case 109:
        StrikeFormat.applyStrike(designPane, kit);
        break;
      case 110:
        BackgroundColorAction.applyBackgroundColor(e.getStringData(), designPane, kit);
        break;
      case 190:
        if (commandHandler.getOutputConfig() != null && commandHandler.getBasePath() != null) {
          saveToServer(commandHandler.getBasePath());
        }
        else {
          saveToServerAs();
        }
        break;
      case 191:
        saveToServerAs();
        break;
      case 192:
        openFromServer();
        break;
      case 197:
        TableProperties.editColumnProperties(designPane, document);
        break;
      case 198:
        TableProperties.editRowProperties(designPane, document);
        break;
      case 235:
        CommentInserter.insertComment(commandHandler, designPane);
        break;
    }
  }

  /**
   * A new table of the size and look chosen in the dialog goes in at the caret.
   */
  private void insertTable() {
    InsertTableDialog dialog = new InsertTableDialog(designPane);
    dialog.setVisible(true);
    if (dialog.getResult() == 0) {
      int[] s = dialog.getTableSettings();
      TableEditor.createTable(commandHandler, designPane, document, s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7],
          s[8], s[9], s[10]);
    }
  }

  /**
   * Rows above or below the caret's row, or columns left or right of its column, as many as chosen.
   */
  private void insertRowsOrColumns() {
    RowsColumnsDialog dialog = new RowsColumnsDialog(designPane);
    dialog.setVisible(true);
    if (dialog.getResult() == JOptionPane.OK_OPTION) {
      if (dialog.getColumnsSelected() == 1) {
        TableEditor.insertColumn(designPane, document, dialog.getAlignment(), dialog.getNumber());
      }
      else {
        TableEditor.insertRow(designPane, document, dialog.getAlignment(), dialog.getNumber());
      }
    }
  }

  /**
   * The entities picked in the dialog go in at the caret as HTML.
   */
  private void insertSpecialCharacters() {
    SpecialCharDialog dialog = new SpecialCharDialog(JOptionPane.getFrameForComponent(this), designPane.getFont());
    dialog.setVisible(true);
    if (dialog.getResult() == 0 && dialog.getEnteredText().length() > 0) {
      commandHandler.dispatchEvent(new EditorEvent(this, 82, URLUtils.encodeDefault(dialog.getEnteredText()), 2));
    }
  }

  /**
   * Edits the attributes of the image at the caret or in the selection; fields left empty drop
   * their attribute.
   */
  private void editImageProperties() {
    Element image = ImageSelection.getSelectedImage(designPane);
    if (image == null) {
      return;
    }
    Hashtable attributes = new Hashtable();
    AttributeSet set = image.getAttributes();
    for (Enumeration names = set.getAttributeNames(); names.hasMoreElements(); ) {
      Object name = names.nextElement();
      if (name instanceof HTML.Attribute) {
        attributes.put(name.toString(), set.getAttribute(name).toString());
      }
    }
    URL base = document.getBase();
    ImagePropertiesDialog dialog = new ImagePropertiesDialog(commandHandler, JOptionPane.getFrameForComponent(this),
        attributes, base != null ? base.toExternalForm() : "");
    dialog.setVisible(true);
    if (dialog.getResult() == JOptionPane.YES_OPTION) {
      Hashtable result = dialog.getAttributes();
      SimpleAttributeSet newAttributes = new SimpleAttributeSet();
      for (Enumeration names = result.keys(); names.hasMoreElements(); ) {
        Object name = names.nextElement();
        if (!result.get(name).equals("blank")) {
          newAttributes.addAttribute(name, result.get(name));
        }
      }
      document.replaceElementAttributes(image, newAttributes, result.keySet());
    }
  }

  /**
   * Edits the link around the caret or selection, or makes the selection a link. The link goes on
   * through the script action that inserts links; an empty address takes the link away.
   */
  private void editHyperlink() {
    List links = LinkSelection.getSelectedLinkElements(designPane);
    if (!links.isEmpty() && designPane.getSelectionStart() == designPane.getSelectionEnd()) {
      // the whole link at the caret is edited
      designPane.select(((Element) links.get(0)).getStartOffset(), ((Element) links.get(links.size() - 1)).getEndOffset());
    }
    HyperLinkDialog dialog = new HyperLinkDialog(JOptionPane.getFrameForComponent(this), designPane, commandHandler);
    if (!links.isEmpty()) {
      AttributeSet link = (AttributeSet) ((Element) links.get(0)).getAttributes().getAttribute(HTML.Tag.A);
      if (link.getAttribute(HTML.Attribute.HREF) != null) {
        dialog.selectHref(link.getAttribute(HTML.Attribute.HREF).toString());
      }
      if (link.getAttribute(HTML.Attribute.TITLE) != null) {
        dialog.setTitleText(link.getAttribute(HTML.Attribute.TITLE).toString());
      }
      if (link.getAttribute(HTML.Attribute.TARGET) != null) {
        dialog.setTarget(link.getAttribute(HTML.Attribute.TARGET).toString());
      }
    }
    String selected = designPane.getSelectedText();
    if (selected != null) {
      dialog.setDisplayText(selected);
    }
    dialog.setVisible(true);

    if (dialog.getReturnCode() == JOptionPane.OK_OPTION) {
      String display = dialog.getDisplayText();
      if (selected != null && display.length() > 0 && !display.equals(selected)) {
        int start = designPane.getSelectionStart();
        designPane.replaceSelection(display);
        designPane.select(start, start + display.length());
      }
      Map attributes = dialog.getLinkAttributes();
      StringBuffer value = new StringBuffer(URLUtils.encodeDefault(String.valueOf(attributes.get("href"))));
      for (Iterator i = attributes.keySet().iterator(); i.hasNext(); ) {
        Object name = i.next();
        if (!name.equals("href")) {
          value.append("##lorvoria##").append(name).append("=").append(attributes.get(name));
        }
      }
      new CustomAction(1, value.toString(), designPane, document, commandHandler, this);
    }
    designPane.requestFocus();
  }

  /**
   * Sets the type, style and numbering of the list at the caret and its item.
   */
  private void editListProperties() {
    ListPropertiesDialog dialog = new ListPropertiesDialog(this, ListActions.getListAttributes(designPane, document),
        ListActions.getListItemAttributes(designPane, document));
    dialog.setVisible(true);
    if (dialog.isConfirmed()) {
      ListActions.applyListAttributes(designPane, document, dialog.getListAttributes());
      ListActions.applyListItemAttributes(designPane, document, dialog.getItemAttributes());
    }
  }

  /**
   * Opens a local file into the editor; saving later writes back to it.
   */
  private void openFile() {
    JFileChooser chooser = new JFileChooser(commandHandler.getBasePath());
    chooser.setFileFilter(createFileFilter());
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      try {
        InputStream in = new FileInputStream(file);
        try {
          setSourceText(decode(in));
        }
        finally {
          in.close();
        }
        commandHandler.setFilePath(file.getAbsolutePath());
        commandHandler.setOutputConfig(null);
      }
      catch (IOException ex) {
        reportFileError(ex.getMessage(), file.getAbsolutePath(), ex);
      }
    }
  }

  private void saveFileAs() {
    JFileChooser chooser = new JFileChooser(commandHandler.getBasePath());
    chooser.setFileFilter(createFileFilter());
    if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      saveFile(chooser.getSelectedFile());
    }
  }

  /**
   * Writes the document to the file in the editor's charset, else the platform's; the file becomes
   * the one Save writes to.
   */
  private void saveFile(File file) {
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        out.write(getSourceText().getBytes(getFileEncoding()));
      }
      finally {
        out.close();
      }
      commandHandler.setFilePath(file.getAbsolutePath());
      commandHandler.setOutputConfig(null);
    }
    catch (IOException ex) {
      reportFileError(ex.getMessage(), file.getAbsolutePath(), ex);
    }
  }

  /**
   * Opens a document chosen on one of the WebDAV servers of the settings; saving to the server
   * later writes back to it.
   */
  private void openFromServer() {
    FileBrowserDialog dialog = createServerDialog(true);
    dialog.show();
    String url = dialog.getResult();
    if (url != null && !url.endsWith("/")) {
      commandHandler.setOutputConfig(dialog.getSelection());
      try {
        WebdavResource resource = openServerResource(url);
        InputStream in = resource.getMethodData();
        if (in == null) {
          reportFileError(String.valueOf(resource.getStatusCode()), url, null);
          return;
        }
        try {
          setSourceText(decode(in));
        }
        finally {
          in.close();
        }
        commandHandler.setFilePath(url);
      }
      catch (IOException ex) {
        reportFileError(ex.getMessage(), url, ex);
      }
    }
  }

  /**
   * Saves to the URL typed, or to the file chosen, or into the folder chosen under the name typed.
   */
  private void saveToServerAs() {
    FileBrowserDialog dialog = createServerDialog(false);
    dialog.show();
    String url = dialog.getResult();
    if (url != null) {
      if (dialog.getUrlText().trim().length() > 0) {
        url = dialog.getUrlText().trim();
      }
      else if (url.endsWith("/")) {
        if (dialog.getNameText().trim().length() == 0) {
          return;
        }
        try {
          url += URIUtil.encodePath(dialog.getNameText().trim());
        }
        catch (IOException ex) {
          log.error("Invalid name " + dialog.getNameText() + ".", ex);
          return;
        }
      }
      commandHandler.setOutputConfig(dialog.getSelection());
      saveToServer(url);
    }
  }

  private void saveToServer(String url) {
    try {
      WebdavResource resource = openServerResource(url);
      if (resource.putMethod(getSourceText().getBytes(getFileEncoding()))) {
        commandHandler.setFilePath(url);
      }
      else {
        reportFileError(String.valueOf(resource.getStatusCode()), url, null);
      }
    }
    catch (IOException ex) {
      reportFileError(ex.getMessage(), url, ex);
    }
  }

  /**
   * The dialog browses the WebDAV servers of the settings, starting at the one last used.
   */
  private FileBrowserDialog createServerDialog(boolean open) {
    FileBrowserDialog dialog = new FileBrowserDialog(JOptionPane.getFrameForComponent(this),
        commandHandler.getStateHolder(), open);
    List servers = commandHandler.getResourceList();
    for (int i = 0; servers != null && i < servers.size(); i++) {
      dialog.addLinkTarget((LinkTarget) servers.get(i));
    }
    if (commandHandler.getOutputConfig() != null) {
      dialog.setSelection(commandHandler.getOutputConfig());
    }
    return dialog;
  }

  /**
   * A file on the server last browsed, logged in with its user name, password and domain.
   */
  private WebdavResource openServerResource(String url) throws IOException {
    org.apache.b.a.g.a = EditorCommandHandler.getHttpClient();
    return FileChooserPanel.openResource(commandHandler.getOutputConfig(), url);
  }

  /**
   * Reads a document in the charset its meta tag names, else in the editor's charset, else in the
   * platform's.
   */
  private String decode(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
      bytes.write(buffer, 0, n);
    }
    String encoding = getFileEncoding();
    String charset = HtmlFilter.findCharset(bytes.toString("ISO-8859-1"), encoding);
    return bytes.toString(HtmlFilter.isEncodingSupported(charset) ? charset : encoding);
  }

  /**
   * The charset of files that name none: the editor's, else the platform's.
   */
  private String getFileEncoding() {
    return commandHandler.getEncoding() != null ? commandHandler.getEncoding() : System.getProperty("file.encoding");
  }

  private void reportFileError(String error, String path, Exception ex) {
    log.error("Failed to read or write " + path + ".", ex);
    JOptionPane.showMessageDialog(this, Languages.getString(312, new String[] {error, path}),
        Languages.getString(68), JOptionPane.ERROR_MESSAGE);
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
    if (copyFailed) {
      requestFocus();
      return;
    }
    (sourceMode ? sourcePane : designPane).replaceSelection("");
    selectionActive = false;
    commandHandler.sendFlagEvent(10);
  }

  protected void copySelection() {
    copyFailed = false;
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
        copyFailed = true;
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
   * Checks the spelling of the view shown once the checker has its word list; the XML editor
   * overrides this.
   */
  protected void checkSpelling() {
    new SpellChecker(this, commandHandler, new SpellChecker.SpellCheckCallback() {
      public void spellCheckerReady(SpellChecker spellChecker) {
        spellChecker.checkSpelling(new JTextComponent[] {sourceMode ? sourcePane : designPane});
      }
    });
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

    public int getSelectionStart() {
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
