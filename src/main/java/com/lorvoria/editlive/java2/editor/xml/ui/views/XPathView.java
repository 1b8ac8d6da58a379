package com.lorvoria.editlive.java2.editor.xml.ui.views;

import java.awt.Component;
import java.awt.Shape;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;

/**
 * Read-only view of a computed value: shows the value attribute of an xpath element. The xpath
 * updater rewrites that attribute, and the change updates the shown text.
 *
 * Registered as the "xpath" editor tool, so CustomViewFactory builds it by reflection through the
 * (Element, Object) constructor; the Object is the command handler and is not needed here.
 */
public class XPathView extends ResizableComponentView
{
  public XPathView(Element elem, Object commandHandler)
  {
    super(elem);
  }

  protected String getValue()
  {
    Object value = getElement().getAttributes().getAttribute(HTML.Attribute.VALUE);
    return (value == null) ? "" : value.toString();
  }

  protected Component createComponent()
  {
    return new JLabel(getValue());
  }

  /**
   * Before the label exists there is nothing to update: it is made with the value of that time.
   */
  public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f)
  {
    if (getComponent() != null)
    {
      ((JLabel)getComponent()).setText(getValue());
      super.changedUpdate(e, a, f);
    }
  }
}
