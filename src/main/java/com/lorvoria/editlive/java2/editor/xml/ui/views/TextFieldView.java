package com.lorvoria.editlive.java2.editor.xml.ui.views;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.undo.UndoRecord;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.editor.xml.b.formats.AbstractDataTypeDocument;

import java.awt.Component;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

import org.w3c.dom.Node;

/**
 * Editable text field for the value of one text or attribute node (an eljmarker element). The
 * field's document accepts only what the node's schema type allows, and every change is written
 * to the XML document at once, as UpdateFormView does for the password field.
 */
public class TextFieldView extends UpdateFormView
{
  public TextFieldView(Element element, EditorCommandHandler editorcommandhandler)
  {
    super(element, editorcommandhandler);
  }

  protected Component createComponent()
  {
    AttributeSet attributeset = getElement().getAttributes();
    // The node value comes URL-encoded in "text", or plain in "value".
    String text = (String)attributeset.getAttribute(HTML.Attribute.TEXT);
    if (text != null)
      text = URLUtils.decodeUrl(text);
    else
      text = (String)attributeset.getAttribute(HTML.Attribute.VALUE);

    JTextField field = new JTextField(
        AbstractDataTypeDocument.createDocument(commandHandler.getXmlDocument().getTypeDefinition(getComponentName())), text, 20);
    // what the node's type lets through
    currentValue = field.getText();
    field.putClientProperty("ephoxid", getComponentName());
    field.setAlignmentY(1.0F);
    field.getDocument().addDocumentListener(this);
    field.addMouseListener(this);
    field.addFocusListener(this);
    FocusTraversalAction.install(getContainer(), field);
    // find, word count and spelling reach the field through the command handler
    commandHandler.registerComponent(getComponentName().hashCode(), field);
    return field;
  }

  protected JTextField getField()
  {
    return (JTextField)getComponent();
  }

  /**
   * After the edit is written, the computed values that depend on the node are updated.
   */
  protected void syncTextFromDocument(DocumentEvent documentevent)
  {
    super.syncTextFromDocument(documentevent);
    if (!updating && getComponent() != null)
      commandHandler.getXmlDocument().getUpdateHelper().updateForNode(commandHandler.getXmlDocument().getNode(getComponentName()));
  }

  /**
   * The notice of the field's own edit finds the field already showing the value and leaves it
   * alone; the field must not be changed inside its own document's notification.
   */
  protected void refreshFromNode()
  {
    Node node = commandHandler.getXmlDocument().getNode(getComponentName());
    String s = "";
    if (node != null && node.getNodeValue() != null)
      s = node.getNodeValue();
    if (!s.equals(getField().getText()))
    {
      updating = true;
      getField().setText(s);
      updating = false;
    }
    currentValue = getField().getText();
  }

  public void focusGained(FocusEvent focusevent)
  {
    super.focusGained(focusevent);
    // edit commands now go to this field
    commandHandler.dispatchEvent(new EditorEvent(this, 224, getComponent(), -1));
  }

  /**
   * The XML document itself is restored by the undo handler; only the field is set back here,
   * without sending it on as a new edit.
   */
  public void restoreForUndo(UndoRecord undorecord)
  {
    if (getComponent() != null)
    {
      updating = true;
      getField().setText(undorecord.getLabel());
      updating = false;
    }
    currentValue = undorecord.getLabel();
  }
}
