/*
 * Edits an XML document by showing a transformed XHTML rendering in the inherited design pane and
 * sending edits back to the XML model held by the command handler. Numeric editor events arrive in
 * handleEvent, which hands them to XmlAction objects run through performAction, to refreshes that
 * re-transform the XML and reload the pane, or to clipboard, selection and error handlers. Most
 * model changes detach this pane as document listener and re-attach it afterwards, so programmatic
 * reloads are not recorded as user edits. The focused node id (currentId), the caret's node
 * selections and the last focused text component (activeComponent) are shared state read by
 * actions, clipboard operations and popups. Validation errors are kept in a list and drawn as
 * highlights, which are rebuilt after each dispatched command.
 */
package com.lorvoria.editlive.java2.editor.xml.ui;

import com.lorvoria.editlive.common.CallbackUtils;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.undo.UndoTarget;
import com.lorvoria.editlive.java2.XmlFileFilter;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.SystemClipboard;
import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.FilteredHtmlWriter;
import com.lorvoria.editlive.java2.editor.context.ContextPopupMenu;
import com.lorvoria.editlive.java2.editor.find.FindDialog;
import com.lorvoria.editlive.java2.editor.spelling.SpellChecker;
import com.lorvoria.editlive.java2.editor.wordimport.WordImport;
import com.lorvoria.editlive.java2.editor.xml.XmlAction;
import com.lorvoria.editlive.java2.editor.xml.XmlDocument;
import com.lorvoria.editlive.java2.editor.xml.XmlEditorKit;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.java2.editor.xml.XmlFormatter;
import com.lorvoria.editlive.java2.editor.xml.handlers.InsertElement;
import com.lorvoria.editlive.java2.editor.xml.handlers.InsertInto;
import com.lorvoria.editlive.java2.editor.xml.handlers.MoveNode;
import com.lorvoria.editlive.java2.editor.xml.handlers.PreviewAction;
import com.lorvoria.editlive.java2.editor.xml.handlers.RemoveNode;
import com.lorvoria.editlive.java2.editor.xml.handlers.SetAttribute;
import com.lorvoria.editlive.java2.editor.xml.handlers.SetXslt;
import com.lorvoria.editlive.java2.editor.xml.handlers.WrapNode;
import com.lorvoria.editlive.java2.editor.xml.ui.caret.ColorLayerPainter;
import com.lorvoria.editlive.java2.editor.xml.ui.caret.DelegatingCaret;
import com.lorvoria.editlive.java2.editor.xml.ui.caret.XmlHighlighter;
import com.lorvoria.editlive.java2.editor.xml.ui.views.EPaneView;
import com.lorvoria.editlive.java2.editor.xml.ui.views.XPathView;
import com.lorvoria.editlive.java2.editor.xml.validation.XmlValidationError;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Editor pane that edits an XML document through its XHTML view.
 */
public class XmlEditorPane extends EPane {
  private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2" +
      ".editor.xml.XMLPane");

  /**
   * Background of the error label, set in the constructor.
   */
  public static final Color highlightColor = new Color(255, 255, 204);

  /**
   * Caret installed on the design pane; besides the text position it keeps a list of selected node
   * ids, which getCurrentId, getIdAtCaret, performAction and showPopup read before falling back to
   * other sources.
   */
  private DelegatingCaret caret;
  /**
   * Shown above the design area and hidden at start; it carries the error icon loaded in the
   * constructor.
   */
  private JLabel errorLabel = new JLabel(Languages.getString(849));
  /**
   * Validation errors added through event 213 and emptied through clearErrors; refreshHighlights
   * draws one highlight per entry.
   */
  private Collection xmlErrors = new ArrayList();
  /**
   * Highlight tags returned by the highlighter, kept so each can be removed again in clearErrors
   * or refreshHighlights.
   */
  private List highlights = new ArrayList();
  /**
   * Set to false while loadHtml reloads the pane, so highlightError returns at once in that
   * window; errors still get stored.
   */
  private boolean highlightEnabled = true;

  /**
   * Context menu that showPopup opens over the active component.
   */
  private ContextPopupMenu popupMenu2;

  /**
   * The view of the document that is focused.
   */
  public EPaneView currentView = null;

  /**
   * The id of the currently focused element of the document.
   */
  private String currentId = null;
  /**
   * Tracks which text component last had focus (for direct editing.)
   */
  private JTextComponent activeComponent = null;

  /**
   * Used to track the scroll position.
   */
  private Map scrollPositions = new HashMap();

  /**
   * Builds the error label at the top, installs the node-aware caret and XmlHighlighter on the
   * design pane, tracks design-pane focus and registers an xpath tool with the handler.
   */
  public XmlEditorPane(EditorCommandHandler handler) {
    super(handler);

    JPanel errorPanel = new JPanel(new GridLayout(0, 1));
    errorPanel.setOpaque(false);

    errorLabel.setVisible(false);
    errorLabel.setBackground(highlightColor);
    errorLabel.setOpaque(true);
    // The icon is looked up as a resource relative to this class's package.
    errorLabel.setIcon(new ImageIcon(getClass().getResource("error16.gif")));

    add(errorLabel, BorderLayout.NORTH);
    popupMenu2 = new ContextPopupMenu(commandHandler);
    caret = new DelegatingCaret();

    designPane.setCaret(caret);
    designPane.setHighlighter(new XmlHighlighter());

    // Focus on the design pane makes it the target of select-all, clipboard and popup operations;
    // other text components report their focus through event 224 instead.
    designPane.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        activeComponent = designPane;
      }

      public void focusLost(FocusEvent e) {
      }
    });

    commandHandler.addEditorTool("xpath", 2, XPathView.class.getName(),
        commandHandler);


  }

  protected void initDocument() {
    super.initDocument();
    // A negative priority turns off asynchronous loading in Swing's AbstractDocument, so a load
    // has filled the document before the refresh and highlighting steps that follow it in loadHtml
    // run.
    document.setAsynchronousLoadPriority(-1);
  }

  /**
   * Maps each event type code to a handler in this class; any code not listed falls through to the
   * superclass.
   */
  public void handleEvent(EditorEvent e) {
    switch (e.getType()) {
      case -1:
        if (log.isDebugEnabled()) log.debug(
            commandHandler.getXmlDocument().getXmlString());
        break;
      // Events 29 and 30 get the superclass handling, bracketed by flag events 207 and 217.
      case 29:
        commandHandler.sendFlagEvent(207);
        super.handleEvent(e);
        commandHandler.sendFlagEvent(217);
        break;
      case 30:
        commandHandler.sendFlagEvent(207);
        super.handleEvent(e);
        commandHandler.sendFlagEvent(217);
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
      case 85:
        renameElement((Element) e.getSource(), e.getStringData());
        break;
      case 96:
        // The data is an array whose second element is compared by identity with the primary lock;
        // only other values reload the XHTML.
        if (((Object[]) e.getData())[1] != EditorCommandHandler.primaryLock) {
          refreshXhtml();
        }
        break;
      case 199:
        handleDocumentEvent(e);
        break;
      case 200:
        performAction(new InsertElement(0, e.getData()));
        break;
      case 201:
        performAction(new InsertElement(1, e.getData()));
        break;
      case 202:
        performAction(new RemoveNode(e.getStringData()));
        break;
      case 203:
        performAction(new WrapNode(e.getData()));
        break;
      case 204:
        performAction(new MoveNode(0));
        break;
      case 205:
        performAction(new MoveNode(1));
        break;
      case 206:
        commandHandler.getXmlDocument().normalizeDocument();
        break;
      case 207:
        // A null id or one equal to the stored id changes nothing; otherwise the id is stored and
        // event 217 is dispatched, which, on reaching this pane, commits and drops the current
        // view.
        if (e.getStringData() != null && !e.getStringData().equals(currentId)) {
          currentId = e.getStringData();
          commandHandler.dispatchEvent(new EditorEvent(this,
              217, null, -1));
        }
        break;
      case 208:
        selectNode(e.getStringData(), (e.getFlags() == 1));
        break;
      case 209:
        // Runs with runAtTop set, so performAction keeps any '#' suffix on the selected ids.
        performAction(new InsertInto(e.getData()), true);
        break;
      case 210:
        refreshXml();
        break;
      case 213:
        addError((XmlValidationError) e.getData());
        break;
      case 214:
        clearErrors();
        break;
      case 215:
        rebuildXml();
        break;
      case 216:
        // Only sources that are views are remembered; any other source leaves currentView as it
        // was.
        if (e.getSource() instanceof EPaneView) {
          currentView = (EPaneView) e.getSource();
        }
        break;
      case 217:
        // Pushes pending edits of the focused view into the document before forgetting the view.
        if (currentView != null) {
          currentView.commitToDocument();
        }

        currentView = null;
        break;
      case 218:
        caret.clearSelection();
        break;
      case 219:
        applyWithScroll((Object[]) e.getData());
        break;
      case 224:
        activeComponent = (JTextComponent) e.getData();
        break;
      case 225:
        performAction(new SetAttribute(e.getData()));
        break;
      case 227:
        performAction(new PreviewAction());
        break;
      case 229:
        indentSource();
        break;
      case 231:
        focusById(e.getStringData());
        break;
      case 236:
        copyNodeValue(e);
        break;
      default:
        super.handleEvent(e);
        break;
    }
 }

  /**
   * Passes the current id and its node's value to the callback named in the event. An element has
   * no value of its own, so when it has exactly one child the child's value is sent and "#1" is
   * appended to the id; for example, id "n5" with a single text child "Hello" yields {"n5#1",
   * "Hello"}. Nothing happens when there is no current id or no node for it.
   */
  private void copyNodeValue(EditorEvent e) {
    if (currentId != null) {
      String id = currentId;
      String callback = e.getStringData();
      Node n = commandHandler.getXmlDocument().getNode(id);
      if (n != null) {
        String value = n.getNodeValue();
        if (value == null && n.getChildNodes().getLength() == 1) {
          value = n.getChildNodes().item(0).getNodeValue();
          id += "#1";
        }

        CallbackUtils.runCallback(commandHandler, callback, new String[] { id, value });
      }
    }
  }

  /**
   * Saves the design pane's visible rectangle under the handler's user args, applies the XSLT
   * change, then scrolls back to the rectangle stored for the user args as they are after the
   * action. When none is stored, the active pane scrolls to its origin with an empty rectangle at
   * 0,0; in source mode a stored rectangle is not applied.
   */
  private void applyWithScroll(Object[] data) {
    if (!sourceMode) {
      scrollPositions.put(commandHandler.getUserArgs(),
          designPane.getVisibleRect());
    }

    performAction(new SetXslt(data));
    Rectangle r = (Rectangle) scrollPositions.get(commandHandler.getUserArgs());
    if (r != null) {
      if (!sourceMode) {
        designPane.scrollRectToVisible(r);
      }
    }
    else {
      if (!sourceMode) {
        designPane.scrollRectToVisible(new Rectangle());
      }
      else {
        sourcePane.scrollRectToVisible(new Rectangle());
      }
    }
  }

  protected void focusById(final String ephoxid) {
    // Deferred to the event queue, so the search sees the component tree as it stands once events
    // already queued have run; nothing happens if no component matches.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Component c = findComponent(ephoxid, designPane);

        if (c != null) {
          c.requestFocus();
        }
      }
    });
  }

  /**
   * Depth-first search of the component tree for the first component whose "ephoxid" client
   * property, cut at its first '#', equals the given id, so "n5#1" matches "n5". A component is
   * tested before its children. A '#' at index 0 is not cut, because the test is indexOf > 0.
   * Returns null when nothing matches.
   */
  protected Component findComponent(String ephoxid, Container container) {
    for (int x = 0; x < container.getComponentCount(); x++) {
      Component c = container.getComponent(x);
      if (c instanceof JComponent) {
        String curId = (String) ((JComponent) c).getClientProperty("ephoxid");

        if (curId != null) {
          if (curId.indexOf("#") > 0) {
            curId = curId.substring(0, curId.indexOf("#"));
          }

          if (curId.equals(ephoxid)) {
            return c;
          }
        }
      }

      if (c instanceof Container) {
        Component childC = findComponent(ephoxid, (Container) c);

        if (childC != null) {
          return childC;
        }
      }
    }

    return null;
  }

  protected void indentSource() {
    // Only the source pane is reformatted; in design mode the call does nothing.
    if (sourceMode) {
      sourcePane.setText(XmlFormatter.formatXml(sourcePane.getText(),
          commandHandler.getLanguageCode()));
    }
  }


  protected void selectAll() {
    if (sourceMode) {
      sourcePane.selectAll();
    }
    else {
      // In design mode this selects inside the last focused component, which may be an embedded
      // field rather than the design pane itself.
      if (activeComponent != null) {
        activeComponent.selectAll();
      }
      else {
        designPane.selectAll();
      }
    }
  }

  protected void showFindDialog() {
    if (sourceMode) {
      super.showFindDialog();
    }
    else {
      // In design mode the pane stops listening to its document while the dialog is open; the
      // window listener re-attaches it when the dialog window is closed.
      replaceSelectionStub();
      document.removeDocumentListener(this);
      FindDialog fd = new FindDialog(commandHandler, this,
          commandHandler.getComponentArray());
      fd.setVisible(true);
      fd.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          document.addDocumentListener(XmlEditorPane.this);
        }
      });
    }
  }

  /**
   * Sums word, character and non-blank character counts over every registered text component and
   * shows them in one message. For an HtmlEditorPane only the range of the body element under the
   * first root named "html" is counted; if no such body exists the whole document is. Any
   * exception is printed and no message is shown.
   */
  protected void showWordCount() {
    try {
      int i_numWords = 0, i_numChars = 0, i_numBlanks = 0;
      for (Iterator i_Componentit = commandHandler.getComponents().iterator();
           i_Componentit.hasNext(); ) {
        JTextComponent textComp = (JTextComponent) i_Componentit.next();
        // special for the HTML editor - take only the body
        String s_thisString;
        if (textComp instanceof com.lorvoria.editlive.java2.editor.HtmlEditorPane) { // HTML editor
          // find the body
          Document thisDocument = textComp.getDocument();
          int startOffset = 0;
          int endOffset = thisDocument.getLength();
          Element[] rootElements = thisDocument.getRootElements();
          for (int i_pos = 0; i_pos < rootElements.length; i_pos ++) {
            Element thisEl = rootElements[i_pos];
            if (thisEl.getName().equalsIgnoreCase("html")) {
              Element html = thisEl;
              for (int i_child = 0; i_child < html.getElementCount(); i_child ++) {
                Element body = html.getElement(i_child);
                if (body.getName().equalsIgnoreCase("body")) {
                  // found the body
                  startOffset = body.getStartOffset();
                  endOffset = body.getEndOffset();
                  break;
                }
              }
              break;
            }
          }
          // The offsets still cover the whole document when no html/body pair was found.
          s_thisString = thisDocument.getText(startOffset, endOffset - startOffset);
        }
        else
          s_thisString = textComp.getText();
        i_numWords += countWords(s_thisString);
        i_numBlanks += countNonBlankChars(s_thisString);
        i_numChars += countCharacters(s_thisString);
      }

      // Order of the values passed to message 232: characters, words, non-blank characters.
      String[] ss_values = new String[3];
      ss_values[0] = String.valueOf(i_numChars);
      ss_values[1] = String.valueOf(i_numWords);
      ss_values[2] = String.valueOf(i_numBlanks);
      JOptionPane.showMessageDialog(this, new String(Languages.getString(232, ss_values)),
                                    Languages.getString(261), JOptionPane.INFORMATION_MESSAGE);
    }
    catch (Exception e) {
      System.err.println("Exception while trying in Word Count.");
      e.printStackTrace();
    }
  }

  protected XmlDocument getXmlView() {
    // Throws ClassCastException if the pane's document is not an XmlDocument.
    return (XmlDocument) document;
  }

  public String getSourceText() {
    if (sourceMode) {
      // Event 29 is dispatched with "true" first; sourceMode is read again afterwards, and if it
      // is still set the raw source text is returned without formatting.
      commandHandler.dispatchEvent(new EditorEvent(this,
          29, "true", -1));
    }

    if (sourceMode) {
      return sourcePane.getText();
    }

    // The view is committed but, unlike event 217, kept as current.
    if (currentView != null) {
      currentView.commitToDocument();
    }

    String out = commandHandler.getXmlDocument().getSourceXml();

    String pretty = commandHandler.getDocumentSource().getValue(
        "htmlFilter.indentContent");

    // The output is formatted only when the document source value "htmlFilter.indentContent"
    // equals "true", ignoring case.
    if ("true".equalsIgnoreCase(pretty)) {
      out = XmlFormatter.formatXml(out, commandHandler.getLanguageCode());
    }

    return out;
  }

  /**
   * Transforms the incoming XML with the handler's filter, then loads the result as the pane's
   * HTML. On transform failure highlighting is switched back on and a RuntimeException carrying
   * only the message is thrown, so the pane keeps its earlier content. Components are cleared
   * first so the fields of the new rendering register again.
   */
  public void loadHtml(String s, final String baseUrl) {
    highlightEnabled = false;
    XmlFilter filter = commandHandler.getXmlDocument();

    String withId;
    try {
      withId = filter.applyTransform(s);
    }
    catch (Exception e) {
      log.error("Failed to transform XML.", e);
      highlightEnabled = true;
      throw new RuntimeException(e.getMessage());
    }

    commandHandler.clearComponents();

    super.loadHtml(withId, baseUrl);

    highlightEnabled = true;

    if (errorLabel != null) {
      filter.normalizeDocument();
    }

    // The listener is re-added only if it was registered before, so edits made by refreshAll() are not
    // seen as user edits and the earlier state is restored.
    boolean tmpRegistered = isDocumentListenerRegistered();
    document.removeDocumentListener(this);
    filter.getUpdateHelper().refreshAll();

    if (tmpRegistered) {
      document.addDocumentListener(XmlEditorPane.this);
    }

    // Marks the document non-editable once the refresh has run.
    document.setEditable(false);
  }

  /**
   * Toggles the source view. When leaving the source view, a SET_SOURCE_TEXT
   * event is raised first; if the switch fails, an error is shown, the
   * source view stays active and its text is restored.
   */
  protected void toggleSourceView() {
    if (sourceMode) {
      // Kept so it can be put back if leaving the source view fails.
      String sourceText = sourcePane.getText();
      try {
        // Event 96 carries the current user args; the superclass toggle only runs if this dispatch
        // does not throw.
        commandHandler.dispatchEvent(new EditorEvent(this,
            96, commandHandler.getUserArgs(),
            -1));
        super.toggleSourceView();
      }
      catch (Exception e) {
        // Restores source mode because the superclass toggle did not complete.
        sourceMode = true;
        JOptionPane.showMessageDialog(this, Languages.getString(866),
            Languages.getString(68), JOptionPane.ERROR_MESSAGE);
        viewLayout.show(viewPanel, "html");
        Object[] highPriorityCommand = null;
        // Scans pending actions from index 0 up to the first null for one whose second element is
        // the primary lock; event 96 carrying those args makes handleEvent skip the XHTML reload.
        for (int x = 0; commandHandler.getPendingAction(x) != null; ++x) {
          Object[] action = (Object[]) commandHandler.getPendingAction(x);
          if (action[1] == EditorCommandHandler.primaryLock) {
            highPriorityCommand = action;
            break;
          }
        }

        if (highPriorityCommand == null) {
          log.error("Failed to find code tab.");
        }
        else {
          commandHandler.setUserArgs(highPriorityCommand);
          commandHandler.dispatchEvent(new EditorEvent(this,
              96, commandHandler.getUserArgs(),
              -1));
        }

        sourcePane.setText(sourceText);
        return;
      }
    }
    else {
      super.toggleSourceView();
    }
  }

  /**
   * Commits and drops any focused view first, so the command sees its edits. A pending action
   * whose second element is neither lock object is treated as an XSLT change: in source mode
   * SetXslt.isEnabledFor is called and event 29 sent, in design mode applyWithScroll runs. Every
   * other command goes to the superclass. Highlights are rebuilt from the stored errors after
   * every command.
   */
  protected void dispatchCommand(int command) {
    Object[] args = commandHandler.getPendingAction(command);

    if (currentView != null) {
      currentView.commitToDocument();
      currentView = null;
    }
    if (args != null && args[1] != EditorCommandHandler.primaryLock &&
        args[1] != EditorCommandHandler.secondaryLock) {
      if (sourceMode) {
        new SetXslt(args).isEnabledFor(this, commandHandler, null);
        commandHandler.dispatchEvent(new EditorEvent(this,
            29, "true", -1));
      }
      else {
        applyWithScroll(args);
      }
    }
    else {
      super.dispatchCommand(command);
    }

    refreshHighlights();
  }

  public void caretUpdate(CaretEvent e) {
    // prefer the id of a selected node over the one at the caret
    String id = getIdAtCaret();
    if (caret != null && caret.getSelections() != null && caret.getSelections().
        size() > 0) {
      id = (String) caret.getSelections().get(0);
    }

    // Fires only when the ids differ by value, treating two nulls as equal: null versus "n5"
    // fires, null versus null does not. Flag 217 is sent before event 207, which stores the new
    // id.
    if (id != currentId && (id == null || !id.equals(currentId))) {
      commandHandler.sendFlagEvent(217);
      commandHandler.dispatchEvent(new EditorEvent(this, 207,
          id, 0));
    }

    super.caretUpdate(e);
  }

  protected void performAction(XmlAction xmlAction) {
    // Plain actions strip text-node suffixes from the selected ids unless the caret is inside
    // text.
    performAction(xmlAction, false);
  }

  protected void performAction(XmlAction action, boolean runAtTop){
    // Flags 42 and 41 bracket the action, and 41 is sent even if the action throws. The listener
    // is re-added even if the action throws.
    commandHandler.sendFlagEvent(42);

    try {
      document.removeDocumentListener(this);

      // The updater is refreshed only for actions that report themselves available.
      if (action.isAvailable()) {
        commandHandler.getXmlDocument().refreshUpdater();
      }

      List ids = caret.getSelections();
      //add last selected node id if there are none
      if (ids.size() == 0) {
        ids.add(getCurrentId());
      }
      //strip the text node suffix unless the caret is inside text
      if(!runAtTop) {
        // Each id is removed and put back at the same index, so order is kept while "n5#1" becomes
        // "n5" whenever the caret is not inside text.
        for (int i = 0; i < ids.size(); i++) {
          String id = (String) ids.remove(i);
          if (id != null && id.indexOf("#") >= 0 &&
              !isTextAt(designPane.getCaretPosition())) {
            id = id.substring(0, id.indexOf("#"));
          }

          ids.add(i, id);
        }
      }

      // The XML is reloaded and perform is called only when isEnabledFor returns true. Pending changes
      // are flushed in either case.
      if (action.isEnabledFor(this, commandHandler, ids)) {
        refreshXml();
        action.perform();
      }

      changeTracker.flush();
    }
    finally {
      document.addDocumentListener(XmlEditorPane.this);
      commandHandler.sendFlagEvent(41);
    }
  }

  /**
   * Clears errors, reloads the XHTML rendering of the model, then normalizes the model, refreshes
   * all updaters and calls setAllowNull(true). A failed transform is only logged, and the later
   * steps still run on whatever the pane holds. The pane stays registered as document listener
   * unless the caller has detached it, as performAction does.
   */
  protected void refreshXml() {
    clearErrors();
    // the fields of the new form register themselves again, as in loadHtml
    commandHandler.clearComponents();

    try {
      super.loadHtml(commandHandler.getXmlDocument().transformDocument(),
          null);
    }
    catch (Exception e) {
      log.error("An error occurred while transforming the XML.", e);
    }

    commandHandler.getXmlDocument().normalizeDocument();
    commandHandler.getXmlDocument().getUpdateHelper().refreshAll();
    commandHandler.setAllowNull(true);
  }

  /**
   * Reloads the rendering only; unlike refreshXml it keeps stored errors and skips normalization
   * and the updater refresh.
   */
  protected void refreshXhtml() {
    commandHandler.clearComponents();
    try {
      super.loadHtml(commandHandler.getXmlDocument().transformDocument(),
          null);
    }
    catch (Exception e) {
      log.error("Failed to refresh XHTML.", e);
    }
  }

  /**
   * Clears all current XML errors and their highlights.
   */
  protected void clearErrors() {
    // Each highlight is removed from the highlighter and from the list before the stored errors
    // are emptied.
    if (highlights != null) {
      Iterator it = highlights.iterator();
      while (it.hasNext()) {
        designPane.getHighlighter().removeHighlight(it.next());
        it.remove();
      }

      if (xmlErrors != null) {
        xmlErrors.clear();
      }
    }
  }

  /**
   * The error is stored even when highlighting is off, so the next refreshHighlights can draw it.
   */
  protected void addError(XmlValidationError error) {
    if (xmlErrors == null) {
      return;
    }

    xmlErrors.add(error);
    highlightError(error);
  }

  public boolean hasNoErrors() {
    return xmlErrors.size() == 0;
  }

  /**
   * Highlights one span from the smallest start to the largest end offset among all elements
   * rendering the node and its descendants, so elements at [10,20) and [35,50) give one highlight
   * over 10..50, gap included. Nothing is drawn when highlighting is off or the node has no
   * rendering. An XmlHighlighter also receives the error message text; the returned tag is kept
   * for removal.
   */
  protected void highlightError(XmlValidationError error) {
    if (!highlightEnabled) {
      return;
    }

    Highlighter highlighter = designPane.getHighlighter();
    Node relatedNode = error.getRelatedNode();

    Element[] relatedEls = getElementsFor(relatedNode);
    if (relatedEls.length == 0) {
      if (log.isDebugEnabled()) {
        log.debug("Could not highlight error as it has no " +
            "representation in the HTML DOM.");
      }
      return;
    }

    int startPos = Integer.MAX_VALUE;
    int endPos = 0;
    for (int x = 0; x < relatedEls.length; x++) {
      startPos = Math.min(startPos, relatedEls[x].getStartOffset());
      endPos = Math.max(endPos, relatedEls[x].getEndOffset());
    }

    ColorLayerPainter p = new ColorLayerPainter(error.getColor());

    try {
      if (highlighter instanceof XmlHighlighter) {
        highlights.add(((XmlHighlighter) highlighter).addErrorHighlight(startPos,
            endPos, error.getMessageText(), p));
      }
      else {
        highlights.add(highlighter.addHighlight(startPos, endPos, p));
      }
    }
    catch (BadLocationException e) {
      log.error("Failed to add highlight for XML error.", e);
    }
  }

  /**
   * Removes every stored highlight, then draws one per stored error at the current element
   * offsets, so highlights follow content that has moved or been reloaded.
   */
  protected void refreshHighlights() {
    Highlighter highlighter = designPane.getHighlighter();
    for (Iterator i = highlights.iterator(); i.hasNext(); ) {
      Object o = i.next();
      highlighter.removeHighlight(o);
      i.remove();
    }

    for (Iterator i = xmlErrors.iterator(); i.hasNext(); ) {
      highlightError((XmlValidationError) i.next());
    }
  }

  protected void rebuildXml() {
    // Caches are flushed before the reload so the transform starts from fresh data.
    commandHandler.getXmlDocument().flushCaches();
    refreshXml();
  }

  /**
   * Reads the node id from the element's "ephoxid" attribute, passes newName to setNodeValue for
   * that id, then normalizes the model.
   */
  protected void renameElement(Element el, String newName) {
    String id = (String) el.getAttributes().getAttribute("ephoxid");
    commandHandler.getXmlDocument().setNodeValue(id, newName);
    commandHandler.getXmlDocument().normalizeDocument();
  }

  protected void checkSpelling() {
    new SpellChecker(this, commandHandler,
        new SpellChecker.SpellCheckCallback() {
          // Runs once the checker is ready and passes it every registered text component in
          // collection order.
          public void spellCheckerReady(SpellChecker spellChecker) {
            Collection comps = commandHandler.getComponents();
            JTextComponent[] textComps = new JTextComponent[comps.size()];
            int i = 0;
            Set unique = new HashSet();
            for (Iterator it = comps.iterator(); it.hasNext(); ) {
              JTextComponent c = (JTextComponent) it.next();
              textComps[i] = c;
              unique.add(c);
              ++i;
            }

            spellChecker.checkSpelling(textComps);
          }
        });
  }

  /**
   * With no text or node selection and the design pane focused, a click at a valid model offset
   * (viewToModel at least 0) first moves the caret there, so menu actions apply at the clicked
   * spot. The point is then converted from design-pane coordinates to the active component's,
   * because the menu is shown relative to that component.
   */
  protected void showPopup(Point p) {
    if (designPane.getSelectionStart() == designPane.getSelectionEnd() && caret.
        getSelections().size() == 0 && designPane.hasFocus()) {
      if (designPane.viewToModel(p) >= 0) {
        designPane.setCaretPosition(designPane.viewToModel(p));
      }
    }

    if (activeComponent == null) {
      activeComponent = designPane;
    }
    activeComponent.requestFocus();
    p = SwingUtilities.convertPoint(designPane, p, activeComponent);
    popupMenu2.show(activeComponent, (int) p.getX(), (int) p.getY());
  }

  protected boolean isPopupEnabled() {
    return true;
  }

  /**
   * Selects the whole span rendering the node and its descendants, reports its id with event 207,
   * focuses the design pane and hides the text caret. Setting the caret to its own position
   * collapses any text selection in Swing, which is all that happens when the node has no
   * rendering.
   */
  protected void selectNode(String id, boolean lockCaret) {
    Node node = commandHandler.getXmlDocument().getNode(id);

    Element[] relatedEls = getElementsFor(node);
    if (relatedEls.length == 0) {
      log.debug("Could not select node as it has no " +
          "representation in the HTML DOM: " + id);

      designPane.setCaretPosition(designPane.getCaretPosition());
      return;
    }

    int startPos = Integer.MAX_VALUE;
    int endPos = 0;
    for (int x = 0; x < relatedEls.length; x++) {
      startPos = Math.min(startPos, relatedEls[x].getStartOffset());
      endPos = Math.max(endPos, relatedEls[x].getEndOffset());
    }

    designPane.setCaretPosition(designPane.getCaretPosition());
    caret.selectAndScroll(id, startPos, endPos);
    commandHandler.dispatchEvent(new EditorEvent(this, 207, id,
        -1));
    designPane.requestFocus();
    caret.setVisible(false);
  }

  /**
   * Collects, in order, the elements carrying the node's id, then those of each descendant by
   * recursion; for a node without children it also adds elements whose id is its id plus "#1". For
   * element n5 with a single text child n6, the result holds elements for "n5", "n6" and "n6#1". A
   * null node gives an empty array.
   */
  protected Element[] getElementsFor(Node node) {
    if (node == null) {
      return new Element[] { };
    }

    List elements = new LinkedList();

    Element[] relatedEls = getXmlView().getElementsById(XmlFilter.getNodeId(
        node));
    for (int x = 0; x < relatedEls.length; x++) {
      elements.add(relatedEls[x]);
    }

    NodeList children = node.getChildNodes();
    for (int x = 0; x < children.getLength(); x++) {
      Element[] childElements = getElementsFor(children.item(x));
      for (int y = 0; y < childElements.length; y++) {
        elements.add(childElements[y]);
      }
    }

    if (children.getLength() == 0) {
      relatedEls = getXmlView().getElementsById(XmlFilter.getNodeId(node) +
          "#1");

      for (int x = 0; x < relatedEls.length; x++) {
        elements.add(relatedEls[x]);
      }
    }

    return (Element[]) elements.toArray(new Element[elements.size()]);
  }

  /**
   * Gets the latest lorvoria id - either the id of the first selected node or
   * the current id.
   *
   * @return the id of either the selected node or the current node.
   */
  protected String getCurrentId() {
    // The caret is null until the constructor assigns it, which happens after the superclass
    // constructor has run.
    if (caret == null) {
      return null;
    }

    String id = null;
    List selections = caret.getSelections();

    if (selections.size() > 0) {
      id = (String) selections.get(0);
    }
    else {
      id = currentId;
    }

    return id;
  }

  /**
   * Same as getCurrentId except that without a node selection the id comes from the "ephoxid"
   * attribute found at the caret position, not from the stored id.
   */
  protected String getIdAtCaret() {
    // The caret is null until the constructor assigns it.
    if (caret == null) {
      return null;
    }

    String id = null;
    List selections = caret.getSelections();

    if (selections.size() > 0) {
      id = (String) selections.get(0);
    }
    else {
      id = getXmlView().findAttributeValue(designPane.getCaretPosition(),
          "ephoxid");
    }

    return id;
  }

  protected boolean isTextAt(int position) {
    // Boolean.valueOf yields true only for "true" in any case; a missing attribute counts as not
    // text.
    String s = getXmlView().findAttributeValue(position, "isText");
    if (s != null) {
      return Boolean.valueOf(s).booleanValue();
    }
    return false;
  }

  protected String getEmptyHtml() {
    return null;
  }

  /**
   * When this pane is listening, a change from an UndoTarget is recorded with its component name,
   * the event text and its selection, then flushed; any other source only refreshes the updater.
   * When it is not listening, only text components are handled: every UndoTarget registered as
   * document listener on the component's document records the change. That path casts the document
   * to AbstractDocument.
   */
  public void handleDocumentEvent(EditorEvent e) {
    if (isDocumentListenerRegistered()) {
      if (e.getSource() instanceof UndoTarget) {
        UndoTarget source = (UndoTarget) e.getSource();
        changeTracker.recordChange(source.getComponentName(), e.getStringData(),
            source.getSelectionStart(), source.getSelectionEnd());
        changeTracker.flush();
      }
      else {
        commandHandler.getXmlDocument().refreshUpdater();
      }
    }
    else if (e.getSource() instanceof JTextComponent) {
      AbstractDocument d = (AbstractDocument) ((JTextComponent) e.getSource()).
          getDocument();
      EventListener[] listeners = d.getListeners(DocumentListener.class);
      for (int x = 0; x < listeners.length; x++) {
        if (listeners[x] instanceof UndoTarget) {
          UndoTarget source = (UndoTarget) listeners[x];
          changeTracker.recordChange(source.getComponentName(), e.getStringData(),
              source.getSelectionStart(), source.getSelectionEnd());
          changeTracker.flush();
        }
      }
    }
  }

  /**
   * Empty override, so the superclass's space-key handling does not run for this pane.
   */
  protected void handleSpaceKey(KeyEvent e) {
  }

  protected LorvoriaEditorKit createEditorKit() {
    return new XmlEditorKit(commandHandler);
  }

  /**
   * For 1 it returns the runtime class; for anything else the runtime class's superclass, since
   * super.getClass() is the same final Object method as getClass(), so for this class itself that
   * is EPane. The clipboard code here always passes 0.
   */
  protected Class getOwnerClass(int pos) {
    if (pos == 1) {
      return this.getClass();
    }
    else {
      return super.getClass().getSuperclass();
    }
  }


  /**
   * In design mode, when the handler's version fields meet the check and it reports Windows, a
   * design-pane selection is written as filtered HTML and put on the system clipboard, while an
   * embedded field's selection goes there as plain text; other setups use the component's own
   * cut(). Either way the selection flag is cleared, flag 10 is sent and the component gets focus
   * back.
   */
  protected void cutSelection() {
    if (sourceMode) {
      super.cutSelection();
    }
    else {
      if (activeComponent == null) {
        activeComponent = designPane;
      }
      if ((EditorCommandHandler.javaMinorVersion >= 4 || EditorCommandHandler.javaMajorVersion > 1) &&
          EditorCommandHandler.isWindows) {
        commandHandler.sendFlagEvent(42);
        if (activeComponent == designPane) {
          try {
            StringWriter sw = new StringWriter();
            // The writer covers only the selected range, given as a start offset and length.
            FilteredHtmlWriter fw = new FilteredHtmlWriter(sw, document,
                designPane.getSelectionStart(),
                designPane.getSelectionEnd() - designPane.getSelectionStart());
            fw.write();
            String filteredText = sw.toString();
            SystemClipboard.setHtmlClipboard(getOwnerClass(0), filteredText, designPane, document);
            // The selection is removed only once writing to the clipboard succeeded.
            designPane.replaceSelection("");
          }
          catch (Exception ex) {
            System.err.println("HTML cut operation failed:");
            ex.printStackTrace();
          }
        }
        else {
            SystemClipboard.setTextClipboard(getOwnerClass(0),
                activeComponent.getSelectedText());
            activeComponent.replaceSelection("");
        }
        commandHandler.sendFlagEvent(41);
      }
      else {
        activeComponent.cut();
      }

      selectionActive = false;
      commandHandler.sendFlagEvent(10);
      activeComponent.requestFocus();
    }
  }


  /**
   * Same routing as cutSelection but nothing is removed; flag 41 follows flag 42 on both clipboard
   * paths, whether or not writing succeeded.
   */
  protected void copySelection() {
    if (sourceMode) {
      super.copySelection();
    }
    else {
      if (activeComponent == null) {
        activeComponent = designPane;
      }
      if ((EditorCommandHandler.javaMinorVersion >= 4 || EditorCommandHandler.javaMajorVersion > 1) &&
          EditorCommandHandler.isWindows) {
        commandHandler.sendFlagEvent(42);
        if (activeComponent == designPane) {
          try {
            StringWriter sw = new StringWriter();
            FilteredHtmlWriter fw = new FilteredHtmlWriter(sw, document,
                designPane.getSelectionStart(),
                designPane.getSelectionEnd() - designPane.getSelectionStart());
            fw.write();
            String filteredText = sw.toString();

            SystemClipboard.setHtmlClipboard(getOwnerClass(0),
                filteredText, designPane, document);
          }
          catch (Exception ex) {
            System.err.println("HTML copy operation failed:");
            ex.printStackTrace();
          }
          commandHandler.sendFlagEvent(41);
        }
        else {
          SystemClipboard.setTextClipboard(getOwnerClass(0),
              activeComponent.getSelectedText());
          commandHandler.sendFlagEvent(41);
        }
      }
      else {
        activeComponent.copy();
      }

      activeComponent.requestFocus();
    }
  }

  /**
   * In design mode on Windows with the version check met, design-pane pastes go through WordImport
   * using the pane's paste options, while embedded fields receive the plain-text clipboard in
   * place of their selection. Other setups use the component's own paste(). The active component
   * is then refocused.
   */
  protected void pasteSelection() {
    if (sourceMode) {
      super.pasteSelection();
    }
    else {
      if (activeComponent == null) {
        activeComponent = designPane;
      }
      if ((EditorCommandHandler.javaMinorVersion >= 4 || EditorCommandHandler.javaMajorVersion > 1) &&
          EditorCommandHandler.isWindows) {
        if (activeComponent == designPane) {
          // The listener is detached while WordImport inserts content and refreshAfterPaste runs.
          // It is re-added once both finish, or if either throws.
          document.removeDocumentListener(this);
          try {
            // The updater is refreshed before the import so it matches the document the import
            // will change.
            commandHandler.getXmlDocument().refreshUpdater();
            commandHandler.sendFlagEvent(42);
            try {
              // Constructing WordImport performs the import; no reference to it is kept.
              new WordImport(this, designPane, pasteOptions, document, commandHandler);
            }
            finally {
              commandHandler.sendFlagEvent(41);
            }
            refreshAfterPaste();
          }
          finally {
            document.addDocumentListener(this);
          }
        }
        else {
          activeComponent.replaceSelection(SystemClipboard.getTextClipboard(
              getOwnerClass(0)));
        }
      }
      else {
          log.debug("Not using word import code."+ activeComponent);
          activeComponent.paste();
      }

      activeComponent.requestFocus();
    }
  }


  /**
   * Refreshes the XML document's updater, then loads the source.
   *
   * @param source source to load.
   */
  protected void loadSource(String source){
    commandHandler.getXmlDocument().refreshUpdater();
    super.loadSource(source);
  }

  protected FileFilter createFileFilter() {return new XmlFileFilter();}

}
