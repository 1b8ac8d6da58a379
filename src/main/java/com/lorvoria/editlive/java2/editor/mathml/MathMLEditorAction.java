/*
 * Opens an external equation editor frame to insert or edit MathML in the HTML editor. The MathML
 * is kept in the command handler's settings map under a generated id, and only the id goes into
 * the document. The constructor checks that the editor classes load. showEditor then records the
 * target element, pane and current MathML in fields and opens the frame. The frame calls back
 * through actionPerformed with "openURL..." or "Completed", and handleAction reads those fields,
 * so showEditor must run first on the same instance.
 */
package com.lorvoria.editlive.java2.editor.mathml;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.a.ac;

import webeq3.lorvoria.LorvoriaEditorFrame;

public class MathMLEditorAction implements ActionListener
{
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.mathml.MathMLEditor");

  private EditorCommandHandler commandHandler;
  /**
   * The element being edited, or null when the completed MathML should be inserted as a new tag.
   */
  private Element element;
  private HtmlEditorPane editor;
  /**
   * Holds the stored MathML for the element being edited, without its outer brackets; completion
   * compares against it to skip unchanged edits.
   */
  private String currentId;

  /**
   * this tests for the existence of the MathML editor classes.
   */
  public static boolean isAvailable()
  {
    try
    {
      // Class.forName either returns a class or throws, so this yields true or falls through to
      // false.
      return Class.forName("webeq3.lorvoria.LorvoriaEditorFrame") != null;
    }
    catch(Exception e)
    {
      LOG.debug("MathML not available.", e);
    }
    return false;
  }

  public MathMLEditorAction(EditorCommandHandler commandHandler) throws IllegalStateException
  {
    try
    {
      // The events before and after the check bracket the class loading; the second is in finally
      // so it is sent even when construction throws.
      commandHandler.dispatchEvent(new EditorEvent(this, 42, null, -1));
      if (!MathMLEditorAction.isAvailable())
      {
        throw new IllegalStateException("No MathML Editors available.");
      }
      // Set only after the check passes, so a thrown constructor leaves no usable instance.
      this.commandHandler = commandHandler;
    }
    finally
    {
      commandHandler.dispatchEvent(new EditorEvent(this, 41, null, -1));
    }
  }

  public void showEditor(HtmlEditorPane editor, Element elToEdit)
  {
    String mathML = null;
    this.element = elToEdit;
    this.editor = editor;
    if (elToEdit != null)
    {
      //we're modifying an existing element.
      AttributeSet attrs = elToEdit.getAttributes();
      Object idAttr = attrs.getAttribute(HTML.Attribute.ID);
      // Settings are looked up by the element's ID attribute; an element with no stored entry
      // opens the editor empty.
      this.currentId = (String) commandHandler.getSettings().get(idAttr);
      // Puts back the outer "<" and ">" that completion strips before storing, so the MathML
      // round-trips unchanged.
      if (this.currentId != null) mathML = "<" + currentId + ">";
    }

    String license = commandHandler.getDocumentSource().getValue("otherLicenses.webeqLicense.key");

    String config = null;
    try
    {
      // The config is stored per operating-system user name and URL-encoded; a read failure is
      // logged and the editor opens without a config.
      config = commandHandler.readRegistry("webeqConfig" + System.getProperty("user.name"));
    }
    catch (Exception e)
    {
      LOG.error("Failed to read webeq config from registry.", e);
    }
    if (config != null) config = URLUtils.decodeUrl(config);

    String webeqDocsUrl = commandHandler.getDocumentSource().getValue("otherLicenses.webeqLicense.documentationURL");
    if(webeqDocsUrl != null)
    {
      // A relative documentation URL is resolved against the current page URL.
      webeqDocsUrl = URLUtils.resolveUrl(commandHandler.getPageUrl().toString(), webeqDocsUrl);
    }

    LorvoriaEditorFrame frame = new LorvoriaEditorFrame( license, this, config, webeqDocsUrl);

    if (mathML != null) frame.setMathML(mathML);

    frame.show();
  }

  public void actionPerformed(final ActionEvent e)
  {
    // Runs the handling with this code's own permissions, whatever less-trusted frames are on the
    // call stack.
    AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {
        handleAction(e);
        return null;
      }
    }
    );
  }

  protected void handleAction(ActionEvent e)
  {
    if (e.getActionCommand().startsWith("openURL"))
    {
      //open the url.
      String url = e.getActionCommand().substring("openURL".length());
      commandHandler.dispatchEvent(new EditorEvent(this, 234, url, -1));
    }
    else if ("Completed".equals(e.getActionCommand()))
    {
      LorvoriaEditorFrame mathEditor = (LorvoriaEditorFrame) e.getSource();
      // A failure to save the options is only logged, so the edited MathML is still applied below.
      try
      {
        //serialize the options to the registry.
        String config = mathEditor.serializeExportOptions();
        if (config != null)
        {
          config = URLUtils.encodeDefault(config);
          commandHandler.writeRegistry("webeqConfig" + System.getProperty("user.name"), config);
        }
      }
      catch (Exception ex) {LOG.error("Failed to store webeq config.", ex);}


      String mathML = mathEditor.getFormattedMathML(3, 0, true, "", 1);
      if (mathML != null) mathML = mathML.trim();
      if (element == null)
      {
        // this is an insertion.
        if (mathML != null && !mathML.equals(""))
        //remove the surrounding < and > chars.
          mathML = mathML.substring(1, mathML.length() - 1);

        if (mathML != null && !mathML.equals(""))
        {
          // Each new id uses the current counter and then increments it, so successive insertions
          // get different ids.
          String id = "elCustomTag" + ac.byte_;
          ac.byte_++;
          commandHandler.getSettings().put(id, mathML);
          // Inserts a URL-encoded elmath tag that carries only the id; the MathML itself stays in
          // settings.
          commandHandler.dispatchEvent(new EditorEvent(mathEditor, 82, URLUtils.encodeDefault("<elmath id=\"" + id + "\">"), 2));
        }
      }
      else
      {
        if (mathML != null && !mathML.equals(""))
        //remove the surrounding < and > chars.
          mathML = mathML.substring(1, mathML.length() - 1);
        // An unchanged formula leaves the element alone; a changed one gets a new id, and the
        // element's ID attribute is swapped to it.
        if (mathML != null && !mathML.equals("") && !mathML.equals(currentId))
        {
          String id = "elCustomTag" + ac.byte_;
          ac.byte_++;
          LorvoriaHTMLDocument htmlDoc = (LorvoriaHTMLDocument) editor.getDocument();
          List removals = new ArrayList(1);
          removals.add(HTML.Attribute.ID);
          SimpleAttributeSet additions = new SimpleAttributeSet();
          additions.addAttribute(HTML.Attribute.ID, id);
          commandHandler.getSettings().put(id, mathML);
          htmlDoc.replaceElementAttributes(element, additions, removals);
        }
      }
    }
  }

  public static void openAtCaret(EditorCommandHandler commandHandler, HtmlEditorPane editor)
  {
    LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) editor.getDocument();
    // Edits the character element at the caret; it is never null here, so completion always takes
    // the edit branch.
    Element elt = doc.getCharacterElement(editor.getCaretPosition());
    new MathMLEditorAction(commandHandler).showEditor(editor, elt);
  }

  public static void open(EditorCommandHandler commandHandler, HtmlEditorPane editor)
  {
    // A null element makes completion insert a new tag rather than edit one.
    new MathMLEditorAction(commandHandler).showEditor(editor, null);
  }
  
}
