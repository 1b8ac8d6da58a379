/*
 * Chooses the view class for each document element by its tag name. Comments get a zero-span view,
 * form fields and XHTML-flagged divs get editor views, and two custom tags get a marker field and
 * an `XmlButtonView`. Every other element falls through to the superclass factory.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.views;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.CustomViewFactory;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;
import com.lorvoria.editlive.java2.editor.views.ZeroSpanView;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

public class XmlViewFactory extends CustomViewFactory
{
  /**
   * Tags are compared by identity in `create`, so these must be the same instances that end up on
   * the parsed elements.
   */
  private static final HTML.Tag buttonTag = CustomTag.forName("eljbutton", false);
  private static final HTML.Tag markerTag = CustomTag.forName("eljmarker", false);

  public XmlViewFactory(EditorCommandHandler commandHandler)
  {
    super(commandHandler);
  }

  public View create(Element elem)
  {
    Object name = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
    
    if (name == HTML.Tag.COMMENT)
    {
      return new ZeroSpanView(elem);
    }

    else if (name == HTML.Tag.SELECT || name == HTML.Tag.INPUT)     
    {
      return new UpdateFormView(elem, getCommandHandler());
    }

    else if (name == HTML.Tag.DIV && "true".equals(elem.getAttributes().getAttribute("isxhtml")))
    {
      return new EPaneView(elem, getCommandHandler());
    }
    
    else if (name == markerTag)
    {
      return new TextFieldView(elem, getCommandHandler());
    }

    else if (name == buttonTag)
    {
      return new com.lorvoria.editlive.java2.editor.xml.ui.views.XmlButtonView(elem, getCommandHandler());
    }

    else
    {
      return super.create(elem);
    }
  }
}
