/*
 * Asks the user for comment text through the tag dialog and, if it is accepted, dispatches it to
 * the editor as an encoded event.
 */
package com.lorvoria.editlive.java2.editor.tags;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.URLUtils;

/**
 * Prompts for an HTML comment and dispatches it to the editor.
 */
public class CommentInserter
{
  private CommentInserter()
  {
  }

  public static void insertComment(EditorCommandHandler handler,
                                   HtmlEditorPane    editor)
  {
    // Starts from "!--" + base URL text + "--", which the dialog strips and marks as a comment; on
    // accept promptTag returns it wrapped as "<!--...-->".
    StringBuffer tagBuff = new StringBuffer("!--");

    tagBuff.append(handler.getBaseUrlText());
    tagBuff.append("--");

    String tag = TagEditDialog.promptTag(tagBuff.toString());

    if (tag != null)
    {
      // The tag is URL-encoded before it is dispatched.
      EditorEvent ev = new EditorEvent(editor, 82, URLUtils.encodeDefault(tag), 2);

      handler.dispatchEvent(ev);
    }
 }
}
