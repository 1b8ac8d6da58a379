/*
 * Shows a modal dialog in which the user edits the raw text of a tag or comment, with key
 * filtering that keeps the surrounding markers from being removed. promptTag builds the dialog
 * without an editor, clears isNewTag and returns the accepted text. editTag reads the caret's ID
 * attribute, looks up the stored text under that ID in the handler's settings and opens the
 * dialog. On accept, actionPerformed sets the accepted flag that getTagText needs. When isNewTag
 * is still set, it also writes a new key and attributes onto one character of the editor and
 * stores the text under that key.
 */
package com.lorvoria.editlive.java2.editor.tags;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.html.HtmlFilter;
import com.lorvoria.editlive.languages.Languages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

import org.w3c.a.ac;

public class TagEditDialog extends JDialog
    implements KeyListener,
               ActionListener
{
  /**
   * Set when a keyPressed is consumed, because consuming it does not stop the keyTyped that
   * follows, which keyTyped then swallows.
   */
  private boolean consumeNextTyped = false;
  private JTextArea textArea;
  private HtmlEditorPane editor;
  private EditorCommandHandler handler;
  private boolean isComment = false;
  private boolean isNewTag = true;
  private boolean accepted = false;

  private TagEditDialog(EditorCommandHandler handler, HtmlEditorPane editor, String text)
  {
    super(JOptionPane.getFrameForComponent(editor),Languages.getString(60), true);
    this.handler = handler;
    this.editor = editor;

    if (text == null)
      text = "";

    // Prepare the stored text for editing: strip comment markers or wrap a plain tag in angle brackets
    if ((!text.trim().startsWith("{%")) && (!text.trim().startsWith("("))) {
        if (text.trim().endsWith("%}%")){
            text = text.substring(1,  text.length() -1 );
        }else if (text.startsWith("!--")) {
             text = text.substring("!--".length());
             if (text.endsWith("--"))
                 text = text.substring(0, text.length() - 2);
            isComment = true;
        }else{
        text = new StringBuffer().append("<").append(text).append(">").toString();
        }
    }

    getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
    textArea = new JTextArea(10, 40);
    textArea.setText(text);

    if (text.startsWith("<!--"))
      textArea.setCaretPosition(4);

    textArea.addKeyListener(this);

    getContentPane().add(new JScrollPane(textArea));

    Box buttons = Box.createHorizontalBox();
    buttons.add(Box.createHorizontalGlue());

    JButton accept = new JButton(Languages.getString(200));
    JButton escape = new JButton(Languages.getString(29));

    UIUtils.setButtonPrefSize(accept, escape);

    ActionListener onEscape = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        accepted = false;
        dispose();
      }
    };

    escape.addActionListener(onEscape);
    UIUtils.registerEscape(this, onEscape);

    accept.setDefaultCapable(true);
    getRootPane().setDefaultButton(accept);

    accept.addActionListener(TagEditDialog.this);
    // On an Apple VM the cancel button comes before accept; elsewhere accept comes first.
    if (System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0) {
      buttons.add(escape);
      buttons.add(Box.createHorizontalStrut(8));
      buttons.add(accept);
    } else {
      buttons.add(accept);
      buttons.add(Box.createHorizontalStrut(8));
      buttons.add(escape);
    }
    getContentPane().add(buttons);

    pack();

    UIUtils.positionDialog(this);
  }

  public static String promptTag(String text)
  { TagEditDialog tagDialog = new TagEditDialog(null, null, text);
    // Cleared so that accepting returns the text without touching an editor, which is null here.
    tagDialog.isNewTag = false;
    tagDialog.show();
    String tag = tagDialog.getTagText();
    if (tag != null)
      tag = new StringBuffer().append("<").append(tag).append(">").toString();

    return tag;
  }

  public static void editTagAt(EditorCommandHandler handler, HtmlEditorPane editor, Element elem)
  {
    // Moving the caret first makes editTag read the attributes of this element.
    editor.setCaretPosition(elem.getStartOffset());
    editTag(handler,editor);
  }

  public static void editTag(EditorCommandHandler handler, HtmlEditorPane editor)
  {
	String key = (String)editor.getCharacterAttributes().getAttribute(
          HTML.Attribute.ID);

    // With no ID at the caret, or no stored text, no dialog opens: a null key skips it, and a
    // missing setting opens it with empty text.
    if (key != null) {
      String text = (String)handler.getSettings().get(key);
      TagEditDialog tagDialog = new TagEditDialog(handler, editor, text);
      tagDialog.show();
    }

    handler.setAllowNull(true);

    editor.requestFocus();
  }

	 public void keyPressed(KeyEvent e)
	 {
		 filterKey(e);
	 }

	 public void keyReleased(KeyEvent e)
	 {}

	 public void keyTyped(KeyEvent e)
	 {
    if (consumeNextTyped)
    {
		  e.consume();
      consumeNextTyped = false;
    }
	 }

  private void filterKey(KeyEvent evt)
  {
    // With limits 0 the leading "<" and trailing ">" are protected: for "<b>" typing is allowed
    // only at positions 1 and 2. Comments use -1, which leaves every position editable.
    int llim = 0;
    int hlim = 0;

    if (isComment){
      llim = -1;
      hlim = -1;
    }else if (textArea.getText().startsWith("<!--")){
      llim = 3;
      hlim = 2;
    }

    int start = textArea.getSelectionStart();
    int end = textArea.getSelectionEnd();

    if (evt.getKeyCode() == KeyEvent.VK_BACK_SPACE)
    {

      if (start == end)
      {
        if ((start <= llim + 1) || (end >= textArea.getText().length() - hlim)) {
        evt.setKeyCode(0);
        evt.consume();
        // Unlike the Delete branch below, this also suppresses the keyTyped that follows.
        consumeNextTyped = true; // prevent entry through typed - *sigh*
      }

      } else {

        if ((start <= llim) || (end >= textArea.getText().length() - hlim)) {
          evt.setKeyCode(0);
          evt.consume();
          consumeNextTyped = true; // prevent entry through typed - *sigh*
        }

      }

    } else if (evt.getKeyCode() == KeyEvent.VK_DELETE) {

      if (start == end) {

        if ((start <= llim) || (end >= textArea.getText().length() - hlim - 1)) {
          evt.setKeyCode(0);
          evt.consume();
        }

      } else {

        if ((start <= llim) || (end >= textArea.getText().length() - hlim)) {
          evt.setKeyCode(0);
          evt.consume();
        }

      }

    } else if ((evt.getKeyCode() >= KeyEvent.VK_PAGE_UP) && (evt.getKeyCode() <= KeyEvent.VK_DOWN)) {
      // Navigation keys from Page Up through Down pass through unfiltered, as does Ctrl+A below.
      ;
    }
    else if (evt.getModifiers() == InputEvent.CTRL_MASK && evt.getKeyCode() == KeyEvent.VK_A)
    {
      ;
    }
    else if ((start <= llim) || (end >= textArea.getText().length() - hlim))
    {
      evt.setKeyCode(0);
      evt.consume();
      consumeNextTyped = true;
    }
  }

  protected String getTagText()
  {
		// Returns null until the accept button has set accepted.
		if (!accepted)
			return null;

		String ret = textArea.getText().trim();

    if (isComment)
      ret = new StringBuffer().append("!--").append(ret).append("--").toString();
    else if (ret.startsWith("<"))
        ret = ret.substring(1);

    return ret;
  }

  public void actionPerformed(ActionEvent e)
  {
		// Set before getTagText so that it returns the text rather than null.
		accepted = true;
    String tag = getTagText();

    // Removes the trailing ">", e.g. "<b>" gives "b>" from getTagText and then "b".
    if ((tag.length() > 0) && (tag.charAt(tag.length()-1) == '>'))
      tag = tag.substring(0,tag.length() - 1);

    if (isNewTag){
      SimpleAttributeSet newAttr = new SimpleAttributeSet(editor.getCharacterAttributes());

      String src = "";
      String key = "";

      // An absent ID becomes the string "null", which takes the custom-tag branch.
      if (String.valueOf(newAttr.getAttribute(HTML.Attribute.ID)).indexOf("Script")>=0) {
          key = new StringBuffer().append("elJavaScriptTag").append(HtmlFilter.nextId()).toString();
          src = HtmlFilter.classifyFirstTag("Script");
      } else {
          key =  new StringBuffer().append("elCustomTag").append(ac.byte_).toString();
          src =  HtmlFilter.classifyFirstTag(tag);
      }

      // Incremented in both branches, not only when it was used in the key.
      ac.byte_++;

      MutableAttributeSet newmutAttr = new SimpleAttributeSet();

      newmutAttr.addAttribute(HTML.Attribute.ID, key);
      newmutAttr.addAttribute(HTML.Attribute.SRC, HtmlFilter.classifyFirstTag(tag));
      newmutAttr.addAttribute("isELJCustomTag", "true");

      Object eachElement = null;
      Enumeration attr1 = newAttr.getAttributeNames();

      while (attr1.hasMoreElements()){
        eachElement= attr1.nextElement();

        // Copied attributes keep their values except id and src, which take the new key and the
        // src chosen above; for the script branch this overrides the SRC set from the tag.
        if (eachElement.toString().equalsIgnoreCase("id")) {
          newmutAttr.addAttribute(eachElement, key);
        }else if (eachElement.toString().equalsIgnoreCase("src")) {
          newmutAttr.addAttribute(eachElement, src);
        }else {
          newmutAttr.addAttribute(eachElement, newAttr.getAttribute(eachElement));
        }

      }
      // Extends the selection over one character so the replacing attribute set applies only
      // there.
      editor.setSelectionEnd( editor.getSelectionStart()+1);
      editor.setCharacterAttributes(newmutAttr, true);
      // Stores the edited text under the new key, where editTag will look it up later.
      handler.getSettings().put(key, tag);
    }

    dispose();
  }
}
