/*
 * Provides the HTML editor kit for the editor pane: it builds each document with its own style
 * sheet and parser, writes documents out, keeps the kit's input attributes in step with the caret,
 * and drives link, tooltip and table-edge cursors from mouse movement. install adds the caret
 * tracker, a fresh link controller and the wrapped caret actions, and deinstall removes those
 * listeners; getToolTipForEvent needs install to have run first. Each wrapped movement or
 * selection action runs first and then moves the table selection caret. The link controller's edge
 * and link flags are set while the mouse moves and read on the next click, so click handling
 * depends on the latest move. The parser delegator extends one static html32 DTD a single time,
 * with table sections and the command handler's custom tags, and then runs a new parser for every
 * parse that forwards tags and text to the callback.
 */
package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.CursorProvider;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EditorTag;
import com.lorvoria.editlive.java2.editor.table.TableSelectionCaret;
import com.lorvoria.editlive.java2.editor.table2.TableEditor;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;
import com.lorvoria.editlive.java2.editor.parser.HtmlParserBase;
import com.lorvoria.editlive.java2.editor.views.table.TableView;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.BreakIterator;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TextAction;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.MinimalHTMLWriter;
import javax.swing.text.html.StyleSheet;
import javax.swing.text.html.parser.AttributeList;
import javax.swing.text.html.parser.ContentModel;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.ParserDelegator;
import javax.swing.text.html.parser.TagElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * On top of having default lorvoria styles and such, we also override action
 * support so that the table selection caret follows caret movement actions.
 *
 */
public class LorvoriaEditorKit extends HTMLEditorKit {

  /**
   * Our class logger. Use this logger for all logging in this class.
   */
  private static final Log log =LogFactory.getLog("com.lorvoria.editlive.java2.editor.LorvoriaEditorKit");

  /**
   * One tracker per kit, registered as both caret and property listener in install. It remembers
   * the last character element so that input attributes are rebuilt only when the caret reaches a
   * different element.
   */
  protected CaretTracker caretTracker = new CaretTracker();
  /**
   * Null until install creates it, and replaced on every install; getToolTipForEvent and deinstall
   * use the current one.
   */
  protected LinkController linkController;
  /**
   * Created lazily by getParser and then reused for every document this kit creates.
   */
  private Parser parser;
  private EditorCommandHandler commandHandler;
  /**
   * Built once in the constructor and returned by every getViewFactory call, so all panes using
   * this kit share one factory.
   */
  private ViewFactory viewFactory;

  public LorvoriaEditorKit(EditorCommandHandler commandHandler) {
    super();
    this.commandHandler = commandHandler;
    setDefaultCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

    // createViewFactory is called from the constructor, so an override runs before any field
    // initializer or constructor body of a subclass; only commandHandler is set by then.
    viewFactory = createViewFactory();
  }

  /**
   * Wraps the caret movement and selection actions so that the table
   * selection caret follows them.
   */
  protected void installActions(JTextComponent component) {
    // Every change goes into the component's own action map, so other components keep their
    // default actions.
    ActionMap actionMap = component.getActionMap();

    // These wrappers pass false, so after each plain movement the table caret leaves cell mode.
    wrapAction(actionMap, DefaultEditorKit.backwardAction);
    wrapAction(actionMap, DefaultEditorKit.forwardAction);
    wrapAction(actionMap, DefaultEditorKit.beginAction);
    wrapAction(actionMap, DefaultEditorKit.beginLineAction);
    wrapAction(actionMap, DefaultEditorKit.beginParagraphAction);
    wrapAction(actionMap, DefaultEditorKit.beginWordAction);
    wrapAction(actionMap, DefaultEditorKit.endAction);
    wrapAction(actionMap, DefaultEditorKit.endLineAction);
    wrapAction(actionMap, DefaultEditorKit.endParagraphAction);
    wrapAction(actionMap, DefaultEditorKit.endWordAction);
    wrapAction(actionMap, DefaultEditorKit.downAction);
    wrapAction(actionMap, DefaultEditorKit.upAction);
    wrapAction(actionMap, DefaultEditorKit.nextWordAction);
    wrapAction(actionMap, DefaultEditorKit.pageDownAction);
    wrapAction(actionMap, DefaultEditorKit.pageUpAction);
    wrapAction(actionMap, DefaultEditorKit.previousWordAction);

    // The select-word entry is not wrapped, so selecting a word does not change the table caret's
    // cell mode.
    actionMap.put("select-word", new SelectWordAction());
    // Replaces the wrapped defaults stored above for these two keys with the word-boundary actions
    // defined here, wrapped the same way. The selection variants further down still wrap the
    // default actions.
    actionMap.put(DefaultEditorKit.beginWordAction, new CaretAwareAction(new BeginWordAction(false), false));
    actionMap.put(DefaultEditorKit.endWordAction, new CaretAwareAction(new EndWordAction(false), false));

    // These wrappers pass true, so the table selection is extended to the new dot rather than
    // dropped.
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionForwardAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionBackwardAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionBeginAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionBeginLineAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionBeginParagraphAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionBeginWordAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionDownAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionEndAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionEndLineAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionEndParagraphAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionEndWordAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionNextWordAction);
    wrapSelectionAction(actionMap, DefaultEditorKit.selectionUpAction);
  }

  /**
   * A key with no action in the map is skipped, so the map never gains a null entry. Each call
   * wraps whatever the key currently holds, so a second call on the same map adds a second wrapper
   * around the first.
   */
  protected void wrapAction(ActionMap actionMap, String key) {
    Action action = actionMap.get(key);
    if(action != null) {
      actionMap.put(key, new CaretAwareAction(action, false));
    }
  }

  /**
   * Same as wrapAction, except that the wrapper extends the table selection to the caret instead
   * of leaving cell mode.
   */
  protected void wrapSelectionAction(ActionMap actionMap, String key) {
    Action action = actionMap.get(key);
    if(action != null) {
      actionMap.put(key, new CaretAwareAction(action, true));
    }
  }

  /**
   * Wraps an action and, after it has run, updates the table selection
   * caret so that the table selection follows the caret.
   *
   */
  protected static class CaretAwareAction extends TextAction {

    /**
     * Runs first on every event; this wrapper only adds table caret handling after it.
     */
    private Action wrappedAction;
    /**
     * True for selection actions, which extend the table selection; false for plain movement,
     * which turns cell mode off.
     */
    private boolean extendSelection;

    /**
     * The wrapper takes the wrapped action's NAME, so that value must be a String or null, or the
     * cast fails.
     */
    public CaretAwareAction(Action wrappedAction, boolean extendSelection) {
      super((String)wrappedAction.getValue(Action.NAME));
      this.wrappedAction = wrappedAction;
      this.extendSelection = extendSelection;
    }

    /**
     * The wrapped action runs before the caret is read, so getDot gives the position after the
     * move. The event source must be a JTextComponent, or the cast below throws.
     */
    public void actionPerformed(ActionEvent e) {
      wrappedAction.actionPerformed(e);
      JTextComponent textComponent = (JTextComponent)e.getSource();
      // Carets of any other type are left as the wrapped action set them.
      if(textComponent.getCaret() instanceof TableSelectionCaret) {
        // Extend the table selection to the new dot, or leave cell mode when only moving.
        TableSelectionCaret caret = (TableSelectionCaret)textComponent.getCaret();
        if(extendSelection) {
          caret.extendSelectionTo(caret.getDot());
        }
        else {
          caret.setCellMode(false);
        }
      }
    }

  }

  /**
   * Moves the caret, or extends the selection, to the end of the current word.
   */
  public static class EndWordAction extends TextAction {

    /**
     * When true the mark stays put and the selection grows to the word end; when false the caret
     * jumps there and any selection is lost.
     */
    private boolean select;

    public EndWordAction(boolean select) {
      super("caret-end-word");
      this.select = select;
    }

    public void actionPerformed(ActionEvent e) {
      JTextComponent target = getTextComponent(e);
      if(target != null) {
        try {
          // A BadLocationException from the lookup leads to the look and feel's error feedback,
          // and the caret is not moved.
          int offset = getWordEnd(target, target.getCaretPosition());
          if(select) {
            target.moveCaretPosition(offset);
          }
          else {
            target.setCaretPosition(offset);
          }
        }
        catch(BadLocationException ex) {
          UIManager.getLookAndFeel().provideErrorFeedback(target);
        }
      }
    }

    /**
     * Finds the word end within the caret's paragraph with a locale-aware word BreakIterator. For
     * paragraph text "foo bar\n" starting at 0 the boundaries are 0, 3, 4, 7 and 8. Offset 1 gives
     * following(1)=3. Offset 3 sits on the space right after "foo", so the index steps back to 2
     * and the result stays 3. Offset 7 gives following(7)=8, which is last(), so the result is the
     * paragraph end minus 1, which is 7, just before the paragraph's final character.
     */
    private int getWordEnd(JTextComponent c, int offset) throws BadLocationException {
      Document doc = c.getDocument();
      // A null paragraph is turned into a BadLocationException, so the caller gives error feedback
      // instead of moving.
      Element paragraph = Utilities.getParagraphElement(c, offset);
      if(paragraph == null) {
        throw new BadLocationException("No word at " + offset, offset);
      }
      int start = paragraph.getStartOffset();
      // The end is capped at the document length, because a paragraph's end offset can lie one
      // past it.
      String text = doc.getText(start, Math.min(paragraph.getEndOffset(), doc.getLength()) - start);
      if(text != null && text.length() > 0) {
        BreakIterator words = BreakIterator.getWordInstance(c.getLocale());
        words.setText(text);
        // The caret offset is made relative to the paragraph text, because the iterator only sees
        // that text.
        int index = offset - start;
        // A caret at or past the last boundary is pulled back one character, so following() still
        // returns a boundary.
        if(index >= words.last()) {
          index = words.last() - 1;
        }
        else if(index > 0 && text.charAt(index) == ' ' && text.charAt(index - 1) != ' ') {
          // Directly after a word, stay with that word
          index--;
        }
        int following = words.following(index);
        // With no boundary after the index, or only the end of the text, the caret goes just
        // before the paragraph's final character instead.
        if(following != BreakIterator.DONE && following != words.last()) {
          offset = start + following;
        }
        else {
          offset = paragraph.getEndOffset() - 1;
        }
      }
      // For an empty paragraph text the original offset comes back unchanged.
      return offset;
    }
  }

  /**
   * Moves the caret, or extends the selection, to the beginning of the current word.
   */
  public static class BeginWordAction extends TextAction {

    /**
     * When true the selection grows back to the word start; when false the caret moves there.
     */
    private boolean select;

    public BeginWordAction(boolean select) {
      super("caret-begin-word");
      this.select = select;
    }

    public void actionPerformed(ActionEvent e) {
      JTextComponent target = getTextComponent(e);
      if(target != null) {
        try {
          int offset = getWordStart(target, target.getCaretPosition());
          if(select) {
            target.moveCaretPosition(offset);
          }
          else {
            target.setCaretPosition(offset);
          }
        }
        catch(BadLocationException ex) {
          UIManager.getLookAndFeel().provideErrorFeedback(target);
        }
      }
    }

    /**
     * Finds the start of the word at the caret within its paragraph, using the paragraph text plus
     * one trailing space.
     */
    private int getWordStart(JTextComponent c, int offset) throws BadLocationException {
      Document doc = c.getDocument();
      Element paragraph = Utilities.getParagraphElement(c, offset);
      if(paragraph == null) {
        throw new BadLocationException("No word at " + offset, offset);
      }
      int start = paragraph.getStartOffset();
      String text = doc.getText(start, Math.min(paragraph.getEndOffset(), doc.getLength()) - start);
      if(text != null && text.length() > 0) {
        // The extra space adds a boundary after the last character, so a caret at the paragraph
        // end still has a boundary before it.
        String padded = text + " ";
        BreakIterator words = BreakIterator.getWordInstance(c.getLocale());
        words.setText(padded);
        // Example with "foo bar\n" at offset 0, padded to "foo bar\n " with boundaries 0, 3, 4, 7,
        // 8 and 9. Offset 5 gives preceding(5)=4, the start of "bar". Offset 4 follows a space and
        // sits on 'b', so the index becomes 5 and the result stays 4; without that step
        // preceding(4)=3 would move it onto the space. Offset 0 gives DONE and maps to the
        // paragraph start.
        int index = offset - start;
        // An offset beyond the padded text is clamped to its last index, so preceding() gets a
        // valid position.
        if(index >= padded.length()) {
          index = padded.length() - 1;
        }
        else if(index > 0 && index < padded.length() - 1 && padded.charAt(index - 1) == ' ' && padded.charAt(index) != ' ') {
          // At the start of a word, stay with that word
          index++;
        }
        int preceding = words.preceding(index);
        if(preceding == padded.length() - 1) {
          preceding--;
        }
        else if(preceding == BreakIterator.DONE) {
          // No earlier boundary means the caret is already in the first word, so it goes to the
          // paragraph start.
          offset = start;
        }
        else {
          offset = start + preceding;
        }
      }
      return offset;
    }
  }

  /**
   * Selects the word around the caret.
   */
  public static class SelectWordAction extends TextAction {

    /**
     * Moves the caret without selecting, which clears any selection and sets the mark at the word
     * start.
     */
    private BeginWordAction beginAction = new BeginWordAction(false);
    /**
     * Extends from that mark to the word end, so the two together select the whole word.
     */
    private EndWordAction endAction = new EndWordAction(true);

    public SelectWordAction() {
      super("select-word");
    }

    /**
     * The order matters: the begin action must set the mark first, or the end action would extend
     * from the old caret. For "foo bar" with the caret at 5, the caret moves to 4 and then the
     * selection runs from 4 to 7, which is "bar".
     */
    public void actionPerformed(ActionEvent e) {
      beginAction.actionPerformed(e);
      endAction.actionPerformed(e);
    }
  }


  /**
   * Called from install, so each installation gets a new controller bound to this kit's command
   * handler.
   */
  protected LinkCursorController createLinkController() {
    return new LinkCursorController(commandHandler);
  }

  protected ViewFactory createViewFactory() {
    return new CustomViewFactory(commandHandler);
  }

  protected EditorCommandHandler getCommandHandler() {
    return commandHandler;
  }

  /**
   * HTML documents are written with a <code>FilteredHtmlWriter</code>.
   * Other styled documents are written with a
   * <code>MinimalHTMLWriter</code>, representing attributes in the style
   * attribute. Anything else is written by the parent class.
   */
  public void write(Writer out, Document doc, int pos, int len)
  throws IOException, BadLocationException {
    // HTMLDocument is tested first because it is also a StyledDocument; with the checks swapped,
    // HTML documents would go to MinimalHTMLWriter.
    if(doc instanceof HTMLDocument) {
      new FilteredHtmlWriter(out, (HTMLDocument)doc, pos, len).write();
    }
    else if(doc instanceof StyledDocument) {
      new MinimalHTMLWriter(out, (StyledDocument)doc, pos, len).write();
    }
    else {
      super.write(out, doc, pos, len);
    }
  }

  /**
   * Fetch the factory used for producing views of the models
   * produced by this kit.
   * @return the view factory
   */
  public ViewFactory getViewFactory() {
    return viewFactory;
  }

  /**
   * Replaces the default style sheet. In actual fact, we do not fetch the default
   * style sheet but rather our own.
   */
  public StyleSheet getStyleSheet() {
    // A new sheet is built and loaded on every call, so callers never share one instance.
    StyleSheet styles = new LorvoriaStyleSheet();
    try {
      // The resource is looked up next to the runtime class, so a subclass in another package
      // needs its own default.css. A missing resource or a read error lands in the catch, and an
      // empty sheet is returned.
      InputStream in = getOwnerClass().getResourceAsStream("default.css");
      Reader r = new BufferedReader(new InputStreamReader(in));
      styles.loadRules(r, null);
      r.close();
    }
    catch (Throwable t) {
      log.error("Failed to load default styles.", t);
    }

    return styles;
  }

  public Document createDefaultDocument() {
    // Loads a fresh default sheet for each document, since getStyleSheet builds a new one on every
    // call.
    StyleSheet defaults = getStyleSheet();
    LorvoriaStyleSheet styles = new LorvoriaStyleSheet(defaults);
    // The document gets the command handler so it can consult the editor tools, and the shared
    // lazily created parser is attached before any content is read.
    Document doc = new LorvoriaHTMLDocument(commandHandler, styles);
    ((HTMLDocument)doc).setParser(getParser());
    ((HTMLDocument)doc).setAsynchronousLoadPriority(-1);
    return doc;
  }

  /**
   * Called when the kit is being installed into the
   * a JEditorPane.
   *
   * @param c the JEditorPane
   */
  public void install(JEditorPane c) {
    // super.install is not called, so this tracker and the controller below take the place of the
    // listeners the base HTMLEditorKit would add.
    c.addCaretListener(caretTracker);
    c.addPropertyChangeListener(caretTracker);

    // Sets the input attributes from the current caret right away, so typing before any caret
    // event already uses the right attributes.
    Caret caret = c.getCaret();
    if(caret != null) {
      caretTracker.updateInputAttributes(caret.getDot(), caret.getMark(), c);
    }

    // The controller must exist before the mouse listeners are added, because the same object
    // serves as both.
    linkController = createLinkController();
    c.addMouseListener(linkController);
    c.addMouseMotionListener(linkController);

    // Actions are changed last, after the listeners are in place.
    installActions(c);
  }

  /**
   * Called when the kit is being removed from the
   * JEditorPane.  This is used to undo anything the
   * kit may have done in it's install method while
   * configuring the JEditorPane.
   *
   * @param c the JEditorPane
   */
  public void deinstall(JEditorPane c) {
    // Removes the same tracker and controller that install added. The wrapped actions stay in the
    // component's action map.
    c.removeCaretListener(caretTracker);
    c.removePropertyChangeListener(caretTracker);
    // Image and bias state is cleared so a later install starts without stale hover state.
    c.removeMouseListener(linkController);
    c.removeMouseMotionListener(linkController);
    if (linkController != null) {
      ((LinkCursorController) linkController).reset();
    }
  }

  /**
   * Refresh the input attributes style of the specified text component.
   * Call this when the text component dot or mark changes.
   *
   * @param c the text component
   */
  public void refreshCaretState(JTextComponent c) {
    // The component must have a caret, because dot and mark are read from it without a null check.
    Caret caret = c.getCaret();
    // Clearing the remembered element forces updateInputAttributes to rebuild the attributes even
    // when the caret is still on the same element.
    caretTracker.reset();
    caretTracker.updateInputAttributes(caret.getDot(), caret.getMark(), c);
  }

  /**
   * Fetch a parser to use for reading in existing HTML.
   * @return the parser
   */
  protected Parser getParser() {
    // The parser is made once per kit and reused by every document from createDefaultDocument.
    if(parser == null) {
      parser = new LorvoriaParserDelegator(commandHandler);
    }
    return parser;
  }

  /**
   * Converts the event coordinates to the given JEditorPane, dispatches a
   * mouse movement event to the link controller so that the tool tip of the
   * pane is updated, and returns that tool tip.
   */
  public String getToolTipForEvent(MouseEvent e, JEditorPane editorPane) {
    // Maps the point from the event's source into pane coordinates, so the event may come from a
    // child component.
    Point p = SwingUtilities.convertPoint((Component)e.getSource(), e.getPoint(), editorPane );
    // The synthetic move's source is the pane, because mouseMoved casts its source to
    // HtmlEditorPane; install must have run, or linkController is null.
    linkController.mouseMoved(new MouseEvent(editorPane, MouseEvent.MOUSE_MOVED, 0L, 0, p.x, p.y, 0, false));
    // Returns whatever text mouseMoved just set, which is null when nothing under the point has a
    // tooltip.
    return editorPane.getToolTipText();
  }

  /**
   * This method has custom functionality thanks to the need for custom
   * tags. Basically, we need to figure out if the attributes represent
   * content editable tags, and if they do we need to set
   * the input attributes to content.
   */
  public void createInputAttributes(Element element, MutableAttributeSet set) {
    // The base kit fills the set from the element first; the custom tag check below can then
    // overwrite only the name attribute.
    super.createInputAttributes(element, set);

    // Content editable custom tags get "content" as their name attribute.
    AttributeSet attributes = element.getAttributes();
    // The element's name attribute is the lookup key in the editor tools map.
    Object o = attributes.getAttribute(StyleConstants.NameAttribute);
    if(o instanceof CustomTag) {
      EditorTag tag = (EditorTag)commandHandler.getEditorTools().get(o);
      // Tools whose tag has flag 2 or 3 turn the name into HTML.Tag.CONTENT; tags with any other
      // flag, or with no tool entry, keep the name from the base kit.
      if(tag != null && (tag.getFlag() == 2 || tag.getFlag() == 3)) {
        set.addAttribute(StyleConstants.NameAttribute, HTML.Tag.CONTENT);
      }
    }
  }

  /**
   * A simple class that will track the current element and update all
   * properties when the caret moves.
   */
  protected class CaretTracker implements CaretListener, PropertyChangeListener, Serializable {

    /**
     * The element whose attributes were last copied into the kit's input attributes; null after
     * reset, so the next update always rebuilds.
     */
    private Element lastElement;

    public CaretTracker() {
    }

    /**
     * Forces the next update to rebuild, even on the same element.
     */
    public void reset() {
      lastElement = null;
    }

    /**
     * Updates the input styles in the kit to reflect any changes in the
     * selection.
     *
     * @param caretPosition the caret position
     * @param markPosition the mark position
     * @param textComponent the text component
     */
    public void updateInputAttributes(int caretPosition, int markPosition, JTextComponent textComponent) {
      // Only styled documents have character elements, so any other document leaves the input
      // attributes untouched.
      Document doc = textComponent.getDocument();
      if(!(doc instanceof StyledDocument)) {
        return;
      }

      // Get the current position
      int position = Math.min(caretPosition, markPosition);

      // Get the right element
      StyledDocument styledDocument = (StyledDocument)doc;
      Element currentElement = null;
      // The position used is the start of the selection, the smaller of dot and mark. Example:
      // with a paragraph starting at 10 and the caret at 15 with no selection, the element at 14
      // is used, unless it is outside a span while the element at 15 is inside one; then 15 wins.
      // At 10, or with a selection, the element at the position itself is used.
      Element paragraph = styledDocument.getParagraphElement(position);
      if(paragraph.getStartOffset() != position && caretPosition == markPosition) {
        // Inside a paragraph without a selection use the element before the caret,
        // unless only the element after the caret is within a span.
        currentElement = styledDocument.getCharacterElement(Math.max(position - 1, 0));
        if(currentElement.getAttributes().getAttribute(HTML.Tag.SPAN) == null) {
          Element otherElement = styledDocument.getCharacterElement(position);
          if(otherElement.getAttributes().getAttribute(HTML.Tag.SPAN) != null) {
            currentElement = otherElement;
          }
        }
      }
      else {
        currentElement = styledDocument.getCharacterElement(position);
      }

      // Compared by identity, so moving within one element does not rebuild; only a different
      // element object triggers createInputAttributes.
      if(currentElement != lastElement) {
        lastElement = currentElement;
        createInputAttributes(lastElement, getInputAttributes());
      }
    }

    /**
     * Upates the input styles in the kit to reflect any changes in the
     * properties.
     */
    public void propertyChange(PropertyChangeEvent pce) {
      // Only property changes whose new value is a Document are acted on, which is how a document
      // swap on the pane is picked up.
      Object o = pce.getNewValue();
      Object source = pce.getSource();
      // After a document change the attributes are taken from offset 0 of the new document.
      if((source instanceof JTextComponent) && (o instanceof Document)) {
        updateInputAttributes(0, 0, (JTextComponent) source);
      }
    }

    /**
     * Both dot and mark come from the event, so a selection uses its start, as
     * updateInputAttributes requires.
     */
    public void caretUpdate(CaretEvent caretEvent) {
      updateInputAttributes(caretEvent.getDot(), caretEvent.getMark(), (JTextComponent)caretEvent.getSource());
    }

  }

  ////////////////////
  // Helper methods //
  ////////////////////

  public Class getOwnerClass() {
    // Returns the runtime class, so resource lookups such as default.css resolve next to a
    // subclass when one is used.
    return getClass();
  }

  /////////////////////
  // The link helper //
  /////////////////////

  public static class LinkCursorController extends LinkController {
    /**
     * Set by getCursorFor during mouse moves and cleared by reset and by each move over an HTML
     * document. The edge and link flags below are read by mouseClicked, so a click acts on the
     * state left by the last move.
     */
    private boolean overImage = false;
    private boolean overHorizontalEdge = false;
    private boolean overVerticalEdge = false;
    private boolean overLink = false;

    /**
     * A one-slot array that viewToModel fills with the bias of the last hit position, reused on
     * every move.
     */
    private Position.Bias[] bias = new Position.Bias[1];
    /**
     * Each arrow cursor is created on first use and kept for this controller's lifetime.
     */
    private Cursor upArrowCursor;
    private Cursor downArrowCursor;
    private Cursor leftArrowCursor;
    private Cursor rightArrowCursor;
    private EditorCommandHandler commandHandler;

    public LinkCursorController(EditorCommandHandler commandHandler) {
      super();
      this.commandHandler = commandHandler;
    }

    /**
     * Clears only the bias and the image flag; the link and edge flags are recomputed on the next
     * move.
     */
    public void reset() {
      bias[0] = null;
      overImage = false;
    }

    /**
     * Works out the cursor and tooltip for the point on each move, and sets the flags that
     * mouseClicked later reads.
     */
    public void mouseMoved(MouseEvent e) {
      // The source must be an HtmlEditorPane, or this cast throws; getToolTipForEvent keeps to
      // this by sending events with the pane as their source.
      HtmlEditorPane htmlEditorPane = ((HtmlEditorPane) e.getSource());
      HTMLEditorKit htmlEditorKit = ((HTMLEditorKit) htmlEditorPane.getEditorKit());
      boolean convertedEventContainsCoordinates = true;
      overHorizontalEdge = false;
      overVerticalEdge = false;

      // Kept separately from the event so that getCursorFor and getTooltipText receive the same
      // point that was mapped to the model.
      Point p = new Point(e.getX(), e.getY());

      // Step back one position when the model position is biased backward.
      int pos = htmlEditorPane.getUI().viewToModel(htmlEditorPane, p, bias);
      // A backward bias means the point lies after the character at pos, so the character before
      // it is used; offset 0 cannot step back.
      if(bias[0] == Position.Bias.Backward && pos > 0) {
        pos--;
      }

      // Starts from the current cursor, so a point outside every element leaves the cursor as it
      // was.
      Cursor cursor = htmlEditorPane.getCursor();
      String toolTipText = null;
      // A negative position or a non-HTML document skips all lookups, and the tooltip is cleared.
      if(pos >= 0 && htmlEditorPane.getDocument() instanceof HTMLDocument) {
        HTMLDocument hdoc = (HTMLDocument) htmlEditorPane.getDocument();
        // The cast requires a LorvoriaHTMLDocument, not just any HTMLDocument.
        Element elem = ((LorvoriaHTMLDocument) hdoc).getCharacterElement(pos);
        // viewAt fills this map with each view on the path to the point, mapped to its allocation;
        // getCursorFor later uses it to find the table's bounds.
        Map allocations = new HashMap();
        View layout = htmlEditorPane.viewAt(e.getPoint(), allocations);
        Shape shape = (Shape) allocations.get(layout);
        // A point outside the leaf view's allocation, such as the empty space after a line's end,
        // counts as over no element.
        if(!shape.contains(e.getPoint())) {
          elem = null;
        }
        // Reset so that moving off every element does not keep the values from an earlier move.
        overImage = false;
        // Cleared before the element checks, so a move over plain text after a link makes the next
        // click fall through to the base controller.
        overLink = false;
        if(elem != null) {
          cursor = getCursorFor(pos, layout, allocations, p, htmlEditorKit, elem);
          toolTipText = getTooltipText(pos, layout, allocations, p, htmlEditorKit, elem);
        }
      }
      // The cursor is only set when it changes, and a wait cursor already on the pane is never
      // replaced.
      if(convertedEventContainsCoordinates && htmlEditorPane.getCursor() != cursor && htmlEditorPane.getCursor() != Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)) {
        htmlEditorPane.setCursor(cursor);
      }
      // Set on every move, so a null tooltip removes the previous one as soon as the pointer
      // leaves the element.
      htmlEditorPane.setToolTipText(toolTipText);
    }

    /**
     * Uses the flags from the last mouse move: a link click is dispatched as an editor event, a
     * click on a table edge selects a row or a column, and anything else goes to the base
     * controller.
     */
    public void mouseClicked(MouseEvent e) {
      JTextComponent text = (JTextComponent) e.getComponent();
      HTMLDocument hdoc = (HTMLDocument)text.getDocument();

      // The anchor is looked up again at the click point, so a click whose point has no anchor or
      // no href sends nothing.
      if(overLink) {
        Element charElem = hdoc.getCharacterElement(text.viewToModel(e.getPoint()));
        AttributeSet anchorAttr = (AttributeSet)charElem.getAttributes().getAttribute(HTML.Tag.A);

        if(anchorAttr != null) {
          Object href = anchorAttr.getAttribute(HTML.Attribute.HREF);

          if(href != null) {
            // The href is dispatched through the command handler as event code 234, with -1 as its
            // last argument, instead of being opened here.
            commandHandler.dispatchEvent(new EditorEvent(this, 234, href, -1));
          }
        }
      } else if((overHorizontalEdge || overVerticalEdge) && text.getCaret() instanceof TableSelectionCaret) {

        // Table selection starts from the paragraph under the click and walks up to the enclosing
        // row or cell.
        Element p = hdoc.getParagraphElement(text.viewToModel(e.getPoint()));

        TableSelectionCaret caret = (TableSelectionCaret)text.getCaret();
        // The caret's own selected cell collection is filled and then handed back through
        // setSelectedCells.
        Collection cells = caret.getSelectedCells();

        // overHorizontalEdge is set for the left and right bands, where getCursorFor shows the
        // side arrows, so those edges select a row.
        if(overHorizontalEdge && text.getCaret() instanceof TableSelectionCaret) {
          // Over a left or right edge: select the row.
          while (p != null && p.getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.TR) {
            p = p.getParentElement();
          }

          // A click whose paragraph has no TR ancestor only logs at debug level and changes
          // nothing.
          if (p != null) {
            Element start = p.getElement(0);
            Element end = p.getElement(p.getElementCount()-1);
            // The old selection is cleared, then every cell spanned between the row's first and
            // last child is collected.
            cells.clear();
            TableEditor.collectSpannedCells(cells, start, end);
            caret.setSelectedCells(cells);
          } else {
            log.debug("Failed to find row to select.");
          }
        }
        else if(overVerticalEdge) {
          // Over a top or bottom edge: select the cells of the column.
          while (p != null && p.getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.TD && p.getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.TH) {
            p = p.getParentElement();
          }

          // Finding a TD or TH ancestor is enough; collectCellsInColumn adds that column's cells
          // to the same collection.
          if (p != null) {
            TableEditor.collectCellsInColumn(cells, p);
            caret.setSelectedCells(cells);
          }
        }
      }
      else {
        super.mouseClicked(e);
      }
    }

    /**
     * Besides returning the result, this sets overLink, so every call changes what the next click
     * does.
     */
    protected boolean isLinkElement(Element elem) {
      AttributeSet anchorAttr = (AttributeSet)elem.getAttributes().getAttribute(HTML.Tag.A);
      if(anchorAttr != null && anchorAttr.getAttribute(HTML.Attribute.HREF) != null) {
        // Links in content editable areas are not followed
        if(!((LorvoriaHTMLDocument)elem.getDocument()).isContentEditableAt(elem.getStartOffset())) {
          overLink = true;
          return true;
        }
      }
      overLink = false;
      return false;
    }

    /**
     * Only custom-tag images with an id get a tooltip, taken from the command handler settings
     * under that id. Example: a stored value "!--Note--" loses its leading "!--" and trailing "--"
     * and shows as "Note".
     */
    protected String getTooltipText(int pos, View layout, Map allocations, Point p, HTMLEditorKit kit, Element elem) {
      if((elem.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG) && (elem.getAttributes().getAttribute("iseljcustomtag") != null)) {
        String id = (String) elem.getAttributes().getAttribute(HTML.Attribute.ID);
        if(id != null) {
          // The settings value is cast to String, so a non-string entry for that id throws here.
          String value = (String) commandHandler.getSettings().get(id);
          // Each marker is stripped separately, so a value with only one of them loses just that
          // one.
          if(value != null && value.startsWith("!--")) {
            value = value.substring("!--".length());
          }

          if(value != null && value.endsWith("--")) {
            value = value.substring(0, value.length() - 2);
          }
          return value;
        }
      }
      return null;
    }

    /**
     * A view that provides its own cursor always wins. Otherwise links get a hand, images and
     * comments the default cursor, and points in content-editable areas near a table's edge get an
     * arrow cursor and set an edge flag.
     */
    protected Cursor getCursorFor(int pos, View layout, Map allocations, Point p, HTMLEditorKit kit, Element elem) {

      AttributeSet a = elem.getAttributes();
      // isLinkElement is not called in this branch, so overLink keeps the false value mouseMoved
      // set before this call.
      if (layout instanceof CursorProvider) {
        return ((CursorProvider)layout).getCursorForView();
      } else {
        // The kit's default cursor, the text cursor set in the constructor, applies when no rule
        // below matches.
        Cursor cursor = kit.getDefaultCursor();
        // overImage is recomputed on every move that reaches this branch.
        overImage = a.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG;

        if(isLinkElement(elem)) {
          cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        }
        else if (overImage) {
          cursor = Cursor.getDefaultCursor();
        }
        else if(a.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.COMMENT) {
          cursor = Cursor.getDefaultCursor(); // It would be nice to have a hand cursor when dragging source...
        }
        else if(((LorvoriaHTMLDocument)layout.getDocument()).isContentEditableAt(pos)) {
          // Table edge arrows are offered only in content-editable positions; the check casts the
          // view's document to LorvoriaHTMLDocument.
          if(layout != null) {
            // Walks up to the nearest enclosing TableView; outside a table this ends with null and
            // the cursor stays the default.
            while(layout != null && !(layout instanceof TableView)) {
              layout = layout.getParent();
            }

            // The table's bounds come from the allocations that viewAt gathered; a table view
            // missing from the map is only logged.
            Shape childBounds = (Shape)allocations.get(layout);
            if(layout != null && childBounds == null) {
              log.error("No allocation for view: " + layout);
            }
            else if(layout != null) {
              Rectangle bounds = childBounds.getBounds();
              // Points outside the table's bounds keep the default cursor.
              if(bounds.contains(p)) {
                // The edge bands are 10 pixels deep on each side. Example with table bounds x=100,
                // y=50, w=200, h=80: (150,55) gives a down arrow, (150,125) an up arrow, (105,90)
                // a right arrow and (295,90) a left arrow.
                int SELECTION_WIDTH = 10;
                // The top band is tested first, so corners count as vertical edges. Its lower
                // limit excludes the table's first pixel row, so (150,51) falls through, and with
                // x=150 it gets no arrow.
                if(p.y <= bounds.y + SELECTION_WIDTH && p.y - 1 > bounds.y) {
                  cursor = getDownArrowCursor();
                  overVerticalEdge = true;
                }
                else if(p.y >= bounds.y + bounds.height - SELECTION_WIDTH) {
                  // Top and bottom bands set overVerticalEdge, so a click selects the column.
                  cursor = getUpArrowCursor();
                  overVerticalEdge = true;
                }
                else if(p.x <= bounds.x + SELECTION_WIDTH) {
                  // Left and right bands set overHorizontalEdge, so a click selects the row.
                  cursor = getRightArrowCursor();
                  overHorizontalEdge = true;
                }
                else if(p.x >= bounds.x + bounds.width - SELECTION_WIDTH) {
                  cursor = getLeftArrowCursor();
                  overHorizontalEdge = true;
                }
              }
            }
          }
        }
        return cursor;
      }
    }

    /**
     * Each arrow cursor is built once and cached; the point passed in is the hot spot, the pixel
     * within the image that marks the pointer position.
     */
    protected Cursor getDownArrowCursor() {
      if (downArrowCursor == null) {
        downArrowCursor = createArrowCursor("downArrow", new Point(17, 31));
      }
      return downArrowCursor;
    }

    private Cursor createArrowCursor(String cursorName, Point hotSpot) {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      // The image is resolved under images/ relative to the controller's runtime class, so a
      // subclass elsewhere must ship its own images.
      Image img = toolkit.createImage(getOwnerClass().getResource("images/" + cursorName + ".gif"));
      return toolkit.createCustomCursor(img, hotSpot, cursorName);
    }

    protected Cursor getUpArrowCursor() {
      if (upArrowCursor == null) {
        upArrowCursor = createArrowCursor("upArrow", new Point(16, 1));
      }
      return upArrowCursor;
    }

    protected Cursor getLeftArrowCursor() {
      if (leftArrowCursor == null) {
        leftArrowCursor = createArrowCursor("leftArrow", new Point(1, 17));
      }
      return leftArrowCursor;
    }

    protected Cursor getRightArrowCursor() {
      if (rightArrowCursor == null) {
        rightArrowCursor = createArrowCursor("rightArrow", new Point(31, 16));
      }
      return rightArrowCursor;
    }

    /**
     * Returns the runtime class so that cursor images resolve relative to a subclass when one is
     * used.
     */
    protected Class getOwnerClass() {
      return getClass();
    }
  }

  /**
   * A tag element that maps element names unknown to HTML.Tag to custom tags.
   */
  protected static class HtmlTagElement extends TagElement {

    /**
     * Looked up once per class load; if the lookup fails, the field stays null, each later set
     * throws, and the constructor's catch logs the error.
     */
    private static Field htmlTagField;
    static {
      try {
        // The base TagElement keeps its HTML.Tag in a private field, which is only reachable by
        // reflection.
        htmlTagField = TagElement.class.getDeclaredField("htmlTag");
        htmlTagField.setAccessible(true);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * The base constructor has already chosen the tag; this constructor only replaces it for
     * element names that HTML.getTag does not know.
     */
    public HtmlTagElement(javax.swing.text.html.parser.Element elem, boolean fictional) {
      super(elem, fictional);

      // Standard HTML names keep the tag the base class chose; only unknown names are given a
      // custom tag.
      if(HTML.getTag(elem.getName()) == null) {
        try {
          HTML.Tag tag = CustomTag.forName(elem.getName(), false);
          // Overwrites the private field, so getHTMLTag returns the custom tag, and parser
          // callbacks receive the custom tag for these elements.
          htmlTagField.set(this, tag);
        }
        catch(Exception ex) {
          // On failure the base class's tag stays in place; the exception itself is not logged.
          log.error("Failed to set html tag.");
        }
      }
    }

  }

  /**
   * Forwards parser events to the callback set in parse. Depth counters decide which text and
   * simple tags are passed on, and a new instance is made for every parse, so the counters always
   * start at zero.
   */
  protected static class LorvoriaHtmlParser extends HtmlParserBase {

    /**
     * Raised on each body start and lowered on each body end; any non-zero value means the parser
     * is inside the body.
     */
    private int bodyDepth;
    private int titleDepth;
    private int headDepth;
    private int styleDepth;
    /**
     * Set once the first title closes and never cleared, so title text is forwarded only until
     * then.
     */
    private boolean titleClosed;
    /**
     * Null until parse(Reader, ParserCallback, boolean) runs, so every hook needs that method to
     * be the entry point.
     */
    private ParserCallback callback = null;
    /**
     * When true, meta tags never raise ChangedCharSetException.
     */
    private boolean ignoreCharSet = false;

    public LorvoriaHtmlParser(DTD dtd) {
      super(dtd);
    }

    /**
     * Makes every tag go through HtmlTagElement, so unknown element names reach the callback as
     * custom tags.
     */
    protected TagElement createTagElement(javax.swing.text.html.parser.Element elem, boolean fictional) {
      return new HtmlTagElement(elem, fictional);
    }

    /**
     * parse(in) reports every tag and run of text through the hooks below, which all write to
     * callback.
     */
    public void parse(Reader in, ParserCallback cb, boolean ignoreCharSet) throws IOException {
      // Both fields must be set before parse(in), because the tag and text hooks it calls use them.
      // After parsing, the callback learns the line separator seen in the input.
      this.ignoreCharSet = ignoreCharSet;
      // Must be set before parse(in), or the hooks would call a null callback.
      callback = cb;
      parse(in);
      // Only runs when parsing ends normally; a ChangedCharSetException from a meta tag skips it.
      callback.handleEndOfLineString(getEndOfLineString());
    }

    /**
     * Counts entries into body, head, title and style, then forwards the tag; the html element is
     * matched but not counted.
     */
    protected void startTag(TagElement tag) {
      javax.swing.text.html.parser.Element elem = tag.getElement();

      // Look up the DTD's style element
      javax.swing.text.html.parser.Element styleElement = null;
      // The DTD's style element is private, so it is read by reflection on every start tag; if
      // that fails, style depth is simply not tracked.
      try {
        Field styleField = DTD.class.getDeclaredField("style");
        styleField.setAccessible(true);
        styleElement = (javax.swing.text.html.parser.Element)styleField.get(dtd);
      }
      catch(Exception ex) {
        log.error("Failed to retrieve HTML DTD.", ex);
      }

      // Compared by identity, because the DTD holds one Element object per name.
      if(elem == dtd.body) {
        bodyDepth++;
      }
      else if(elem == dtd.html) {
      }
      else if(elem == dtd.head) {
        headDepth++;
      }
      else if(elem == dtd.title) {
        titleDepth++;
      }
      else if(elem == styleElement) {
        styleDepth++;
      }

      // Fictional tags are ones the parser inferred rather than read, so they carry only the
      // IMPLIED marker and no source attributes.
      if (tag.fictional()) {
        SimpleAttributeSet fictAttrSet = new SimpleAttributeSet();
        fictAttrSet.addAttribute(HTMLEditorKit.ParserCallback.IMPLIED,
          Boolean.TRUE);
        callback.handleStartTag(tag.getHTMLTag(), fictAttrSet, getPosition());
      }
      else {
        // The attributes read for this tag are passed on and then cleared, so they do not carry
        // over to the next tag.
        callback.handleStartTag(tag.getHTMLTag(), getCurrentAttributes(),
          getPosition());
        clearAttributes();
      }
    }

    /**
     * Comments are forwarded wherever they appear, whatever the depth counters say.
     */
    protected void comment(char[] comment) {
      callback.handleComment(comment, getPosition());
    }

    /**
     * Checks meta tags for a charset change first, then forwards simple tags that are in the body
     * or are allowed head-level elements.
     */
    protected void simpleTag(TagElement tag) throws ChangedCharSetException {
      javax.swing.text.html.parser.Element elem = tag.getElement();

      // A meta with content and an http-equiv of content-type or charset stops the parse with a
      // ChangedCharSetException; the boolean tells which of the two it was.
      if(elem == dtd.meta && !ignoreCharSet) {
        SimpleAttributeSet atts = getCurrentAttributes();
        if (atts != null) {
          String content = (String) atts.getAttribute(HTML.Attribute.CONTENT);
          if (content != null) {
            if ("content-type".equalsIgnoreCase((String) atts.getAttribute(HTML.Attribute.HTTPEQUIV))) {
              throw new ChangedCharSetException(content, false);
            }
            else if ("charset".equalsIgnoreCase((String) atts.getAttribute(HTML.Attribute.HTTPEQUIV))) {
              throw new ChangedCharSetException(content, true);
            }
          }
        }
      }

      // Look up the DTD's style element
      javax.swing.text.html.parser.Element styleElement = null;
      // Style and link are private in DTD and are read by reflection on each simple tag; on
      // failure they stay null and no element matches them.
      try {
        Field styleField = DTD.class.getDeclaredField("style");
        styleField.setAccessible(true);
        styleElement = (javax.swing.text.html.parser.Element)styleField.get(dtd);
      }
      catch(Exception ex) {
        log.error("Failed to retrieve HTML DTD.", ex);
      }

      javax.swing.text.html.parser.Element linkElement = null;
      try {
        Field styleField = DTD.class.getDeclaredField("link");
        styleField.setAccessible(true);
        linkElement = (javax.swing.text.html.parser.Element)styleField.get(dtd);
      }
      catch(Exception ex) {
        log.error("Failed to retrieve HTML DTD.", ex);
      }

      // Only propagate simple tags inside the body or for the head level
      // elements.
      if(((bodyDepth != 0) || (elem == dtd.meta) || (elem == dtd.base) || (elem == dtd.isindex) || (elem == styleElement) || (elem == linkElement))) {
        // The forwarding rule keeps body content and the head-level meta, base, isindex, style and
        // link elements; any other simple tag outside the body is dropped.
        if (tag.fictional()) {
          SimpleAttributeSet fictAttrSet = new SimpleAttributeSet();
          fictAttrSet.addAttribute(HTMLEditorKit.ParserCallback.IMPLIED,
            Boolean.TRUE);
          callback.handleSimpleTag(tag.getHTMLTag(), fictAttrSet, getPosition());
        }
        else {
          callback.handleSimpleTag(tag.getHTMLTag(), getCurrentAttributes(),
            getPosition());
          clearAttributes();
        }
      }
    }

    /**
     * Decreases the matching depth counter and forwards every end tag, whatever the depth.
     */
    protected void endTag(TagElement tag) {
      javax.swing.text.html.parser.Element elem = tag.getElement();

      // Look up the DTD's style element
      javax.swing.text.html.parser.Element styleElement = null;
      // Same reflective lookup as in startTag, so style end tags lower the count that style start
      // tags raised.
      try {
        Field styleField = DTD.class.getDeclaredField("style");
        styleField.setAccessible(true);
        styleElement = (javax.swing.text.html.parser.Element)styleField.get(dtd);
      }
      catch(Exception ex) {
        log.error("Failed to retrieve HTML DTD.", ex);
      }

      // An unbalanced end tag can drive a counter below zero, and text() treats any non-zero value
      // as inside.
      if(elem == dtd.body) {
        bodyDepth--;
      }
      else if(elem == dtd.title) {
        titleDepth--;
        // Marks the title as done, so any title text that appears later is dropped.
        titleClosed = true;
      }
      else if(elem == dtd.head) {
        headDepth--;
      }
      else if(elem == styleElement) {
        styleDepth--;
      }

      // End tags are forwarded at every depth, unlike text and simple tags.
      callback.handleEndTag(tag.getHTMLTag(), getPosition());
    }

    /**
     * Text goes through only inside the body, inside a style, or inside a title that has not yet
     * closed; text elsewhere in the head is dropped.
     */
    protected void text(char[] data) {
      // && binds tighter than ||, so titleClosed limits only the title case, not body or style
      // text.
      if ((data != null) && (bodyDepth != 0 || styleDepth != 0 || titleDepth != 0 && !titleClosed)) {
        callback.handleText(data, getPosition());
      }
    }

    /**
     * The line number argument is unused; the callback gets the parser's error position instead.
     */
    protected void error(int ln, String msg) {
      callback.handleError(msg, getErrorPosition());
    }
  }

  /**
   * Extends the shared html32 DTD once per JVM, then parses each stream with a new
   * LorvoriaHtmlParser.
   */
  public static class LorvoriaParserDelegator extends ParserDelegator {

    /**
     * Static, so every delegator and every document shares one DTD and sees the changes parse
     * makes to it.
     */
    private static DTD dtd;
    private EditorCommandHandler commandHandler;
    /**
     * Static, so only the first delegator to parse adds its command handler's tools to the DTD;
     * later delegators reuse that DTD unchanged.
     */
    private static boolean dtdInitialized = false;

    /**
     * Create a parser for parsing HTML streams.
     */
    public LorvoriaParserDelegator(EditorCommandHandler commandHandler) {
      // The superclass constructor runs first and loads the default html32 DTD, so the lookup
      // below finds it under that name.
      super();
      this.commandHandler = commandHandler;

      // Fetched once by name, as super() has loaded the default "html32" DTD, and shared by
      // every delegator. If that fails it stays null and the next instance tries again.
      if(dtd == null) {
        // Now fetch the internal dtd
        try {
          // Looks up the DTD registered under this name; if the lookup fails, dtd stays null and
          // parse cannot run.
          dtd = DTD.getDTD("html32");
        }
        catch(Exception ex) {
          log.error("Failed to retrieve HTML DTD.", ex);
        }
      }
    }

    /**
     * Parse the HTML stream. On first use the shared DTD is extended with
     * the table and custom tags.
     * @param r the character stream
     * @param cb the call back interface to client
     * @param ignoreCharSet ignore char set
     */
    public void parse(Reader r, ParserCallback cb, boolean ignoreCharSet) throws IOException {

      // The extension below runs only once; an exception before the flag is set leaves it false,
      // so the next parse repeats the extension.
      if(!dtdInitialized) {
        // div's type, omission flags, content model, exclusions and attributes serve as the
        // template for the block elements defined below.
        javax.swing.text.html.parser.Element div = dtd.getElement("div");
        int contentType = div.getType();
        boolean omitStart = div.omitStart();
        boolean omitEnd = div.omitEnd();
        ContentModel content = div.getContent();
        // These are div's own sets; the inclusions set gets changed in place and is also passed to
        // every block element defined below.
        BitSet exclusions = div.exclusions;
        BitSet inclusions = div.inclusions;

        // When div has no inclusion set, the new set goes only to the elements defined below; div
        // itself is not given it.
        if(inclusions == null) {
          inclusions = new BitSet();
        }

        // Additional tags that may appear inside a div.
        inclusions.set(dtd.getElement("li").getIndex());
        // Element indexes from the DTD mark the tags that may also appear inside the elements
        // using this set.
        inclusions.set(dtd.getElement("tr").getIndex());
        inclusions.set(dtd.getElement("td").getIndex());
        inclusions.set(dtd.getElement("dt").getIndex());
        inclusions.set(dtd.getElement("dl").getIndex());

        // A copy of div's first attribute entry, keeping the same chain of following entries,
        // serves as the attribute list for each new block element.
        AttributeList list = new AttributeList(div.getAttributes().getName(), div.getAttributes().getType(), div.getAttributes().getModifier(), div.getAttributes().getValue(), div.getAttributes().values, div.getAttributes().getNext());

        // Add in the little bits from tables
        BitSet tableChildren = new BitSet();
        // The table section tags; only those that CustomTag.forName returns as block CustomTags
        // get a DTD entry.
        Vector v = new Vector();
        v.add(CustomTag.forName("thead", true));
        v.add(CustomTag.forName("tfoot", true));
        v.add(CustomTag.forName("tbody", true));
        v.add(CustomTag.forName("col", true));

        // Populate the inclusions list for tables
        for(Iterator i = v.iterator(); i.hasNext();) {
          HTML.Tag tag = (HTML.Tag)i.next();
          // Each section is defined like a div and its index is collected, so the table element
          // can then contain it.
          if(tag instanceof CustomTag && tag.isBlock()) {
            javax.swing.text.html.parser.Element tagElement = dtd.defineElement(tag.toString(), contentType, omitStart, omitEnd, content, exclusions, inclusions, list);

            if(tagElement.inclusions == null) {
              inclusions = new BitSet();
              inclusions.set(dtd.getElement("tr").getIndex());
            }
            else {
              inclusions.set(dtd.getElement("tr").getIndex());
            }

            // These indexes are added to table's inclusions below.
            tableChildren.set(tagElement.getIndex());
          }
        }

        // Check if we need to add any of these to the table
        javax.swing.text.html.parser.Element table = dtd.getElement("table");
        // The table element gets the section indexes as inclusions, either in a new set or merged
        // into its existing one.
        if(table.inclusions == null) {
          BitSet bitSet = new BitSet();
          bitSet.or(tableChildren);
          table.inclusions = bitSet;
        }
        else {
          table.inclusions.or(tableChildren);
        }


        // With no editor tools the DTD keeps only the div and table changes above.
        if(commandHandler.getEditorTools().keySet().size() > 0) {

          // Collect the necessary tools
          Collection tools = commandHandler.getEditorTools().keySet();
          BitSet bs = new BitSet();
          for(Iterator i = tools.iterator(); i.hasNext();) {
            HTML.Tag tag = (HTML.Tag)i.next();
            if(tag instanceof CustomTag) {

              // Block tags are defined like a div.
              if(tag.isBlock()) {
                // Block custom tags are defined under their lowercased name, with div's content
                // model and shared sets, so they nest like a div.
                javax.swing.text.html.parser.Element tagElement = dtd.defineElement(tag.toString().toLowerCase(), contentType, omitStart, omitEnd, content, exclusions, inclusions, list);

                if(tagElement.inclusions == null) {
                  inclusions = new BitSet();
                  for(int j = 0; j < tagElement.getIndex(); j++) {
                    inclusions.set(j);
                  }
                }
                // Collects the index of every custom tag defined here, so each one can then be
                // allowed inside the other elements.
                bs.set(tagElement.getIndex());
              }

              // Other tags get ANY content for flag 0 and EMPTY content otherwise.
              else if(((EditorTag)commandHandler.getEditorTools().get(tag)).getFlag() == 0) {
                // Non-block tools are looked up by tag in the tool map; a tag without a tool entry
                // throws here.
                javax.swing.text.html.parser.Element tagElement = dtd.defineElement(tag.toString().toLowerCase(), 19, false, false, null, null, null, null);
                bs.set(tagElement.getIndex());
              }
              else {
                javax.swing.text.html.parser.Element tagElement = dtd.defineElement(tag.toString().toLowerCase(), 17, false, false, null, null, null, null);
                bs.set(tagElement.getIndex());
              }
            }
          }

          // Then run through all the elements and add this
          for(Iterator i = dtd.elements.iterator(); i.hasNext();) {
            // Every element except html, head, title, style and script gets the custom tags as
            // inclusions, so custom tags may appear inside any of them, including each other and
            // the table sections.
            javax.swing.text.html.parser.Element element = (javax.swing.text.html.parser.Element)i.next();

            if(!element.name.equalsIgnoreCase("html") &&
                !element.name.equalsIgnoreCase("head") &&
                !element.name.equalsIgnoreCase("title") &&
                !element.name.equalsIgnoreCase("style") &&
                !element.name.equalsIgnoreCase("script")) {
              // An element with no inclusion set gets its own copy, so later changes to bs do not
              // reach it.
              if(element.inclusions == null) {
                BitSet bitSet = new BitSet();
                bitSet.or(bs);
                element.inclusions = bitSet;
              }
              else {
                element.inclusions.or(bs);
              }
            }
          }
        }

        // Set only after every change above, so the DTD is not extended twice by delegators that
        // parse later.
        dtdInitialized = true;
      }

      // Parse the html
      new LorvoriaHtmlParser(dtd).parse(r, cb, ignoreCharSet);
    }
  }
}
