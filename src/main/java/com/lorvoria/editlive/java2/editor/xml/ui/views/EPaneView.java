package com.lorvoria.editlive.java2.editor.xml.ui.views;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.FilteredHtmlWriter;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows an XHTML part of the XML document (a div marked isxhtml) in a nested rich-text editor with
 * its own command handler. While the nested editor has focus, the toolbar commands go to that
 * handler. commitToDocument writes the edited XHTML back into the XML node.
 */
public class EPaneView extends ResizableComponentView implements FocusListener
{
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.ui.views.EPaneView");

  private EditorCommandHandler commandHandler;
  /**
   * Handler of the nested editor; it shares the settings of the outer editor.
   */
  private EditorCommandHandler childHandler;
  private String lorvoriaId;
  private EPane pane;
  /**
   * The nested editor's text as loaded or last committed, so an unchanged part is not written back.
   */
  private String committedText;

  public EPaneView(Element element, EditorCommandHandler editorcommandhandler)
  {
    super(element);
    commandHandler = editorcommandhandler;
    lorvoriaId = (String)element.getAttributes().getAttribute("ephoxid");
  }

  protected Component createComponent()
  {
    childHandler = new EditorCommandHandler(commandHandler.getDocumentSource(), commandHandler.getPageUrl(),
        commandHandler.getDocumentBase());
    childHandler.setLanguageCode(commandHandler.getLanguageCode());
    pane = new EPane(childHandler);
    try
    {
      pane.loadHtml(FilteredHtmlWriter.getInnerHtml((HTMLDocument)getDocument(), getElement()), null);
    }
    catch (Exception e)
    {
      LOG.error("Failed to load the XHTML content: " + lorvoriaId, e);
    }
    committedText = pane.getSourceText();
    pane.getHTMLPane().addFocusListener(this);
    return pane;
  }

  /**
   * Writes the nested editor's content into the XML node, if it changed since it was loaded or
   * last written.
   */
  public void commitToDocument()
  {
    if (pane == null)
      return;
    String text = pane.getSourceText();
    if (text == null || text.equals(committedText))
      return;
    try
    {
      commandHandler.getXmlDocument().setXhtmlContent(lorvoriaId, text);
      committedText = text;
      commandHandler.getXmlDocument().normalizeDocument();
    }
    catch (Exception e)
    {
      LOG.error("Failed to write the XHTML content back: " + lorvoriaId, e);
    }
  }

  public void focusGained(FocusEvent focusevent)
  {
    // The node comes first: a change of node commits and clears the current view, so announcing
    // this view after it keeps it current.
    commandHandler.dispatchEvent(new EditorEvent(this, 207, lorvoriaId, -1));
    commandHandler.dispatchEvent(new EditorEvent(this, 216, childHandler, -1));
  }

  public void focusLost(FocusEvent focusevent)
  {
  }
}
