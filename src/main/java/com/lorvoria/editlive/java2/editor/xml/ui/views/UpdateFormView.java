/*
 * Turns one form element of an HTML document into a live Swing control tied to an XML node, which
 * is found by the element's "ephoxid" attribute and kept in lorvoriaId. createComponent picks the
 * control from the tag and the input type, seeds it from the node's value, and attaches this view
 * as its listener. User edits come in through actionPerformed, valueChanged or
 * syncTextFromDocument, which dispatch an event with code 199 carrying the old currentValue and
 * then, for the control kinds they handle, an event with code 85 carrying the new value. Changes
 * from the XML side arrive as a "nodeValueChanged" action, and refreshFromNode pushes them into
 * the control while the updating flag silences those listeners. Undo and redo write a record's
 * label back into the control and into currentValue.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.views;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.TriStateCheckBox;
import com.lorvoria.editlive.common.undo.UndoRecord;
import com.lorvoria.editlive.common.undo.UndoTarget;
import com.lorvoria.editlive.java2.editor.xml.XmlEditorKit;
import com.lorvoria.editlive.java2.editor.xml.ui.views.combo.PlaceholderComboBoxModel;
import com.lorvoria.editlive.java2.editor.xml.ui.views.datepicker.DateTimeComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.Option;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSTypeDefinition;
import org.w3c.dom.Node;

public class UpdateFormView extends ResizableComponentView
    implements ActionListener, MouseListener, UndoTarget, FocusListener, ListSelectionListener, DocumentListener
{
  /**
   * Opens a modal AWT file dialog and replaces the text of the given document with the name that
   * getFile returns; if the dialog is cancelled, getFile is null and the document is left
   * unchanged.
   */
  protected class BrowseFileListener
      implements ActionListener
  {

      public void actionPerformed(ActionEvent actionevent)
      {
          // The dialog's owner is the frame that holds the editor pane, and show() returns only
          // after the user picks a file or cancels.
          FileDialog filedialog = new FileDialog(JOptionPane.getFrameForComponent(getContainer()));
          filedialog.show();
          String s = filedialog.getFile();
          filedialog.dispose();
          if(s != null)
              try
              {
                  // The old text is removed only when there is some, so the document ends up
                  // holding exactly the chosen name.
                  if(document.getLength() > 0)
                      document.remove(0, document.getLength());
                  document.insertString(0, s, null);
              }
              catch(BadLocationException badlocationexception)
              {
                  // A failed remove or insert is logged at debug level only, and the field keeps
                  // whatever text is left in it.
                  LOG2.debug("Couldn't set selected file.", badlocationexception);
              }
      }

      /**
       * The document of the file field's text component; it is the shared form model when the
       * element supplied one.
       */
      private Document document;

      public BrowseFileListener(Document document1)
      {
          super();
          document = document1;
      }
  }


  private static final Log LOG2 = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.ui.views.UpdateFormView");
  /**
   * Key of this field in the XML document, used to look up its node and schema type and to
   * register this view as a listener; it is also stored as the "ephoxid" client property on most
   * of the controls created here.
   */
  private String lorvoriaId;
  /**
   * Checked for null only in the constructor and setParent; every other method calls it directly.
   */
  protected EditorCommandHandler commandHandler;
  /**
   * The value the control last reported or was set to: a String, or null. It is sent as the old
   * value in 199 events and returned by getText, and it is "partial" when a checkbox starts out
   * marked invalid.
   */
  protected Object currentValue;
  /**
   * True only while refreshFromNode runs, so the programmatic selection changes it makes return
   * early from the listeners instead of being dispatched as user edits.
   */
  protected boolean updating = false;



  /**
   * The id is read before registering with the handler, and registration is skipped when no
   * handler is given.
   */
  public UpdateFormView(Element element, EditorCommandHandler editorcommandhandler)
  {
      super(element);
      commandHandler = editorcommandhandler;
      AttributeSet attributeset = element.getAttributes();
      lorvoriaId = (String)attributeset.getAttribute("ephoxid");
      if(commandHandler != null)
          commandHandler.registerTool(this);
  }

  /**
   * Chooses the control from the element's tag. INPUT is handed to createInputComponent, SELECT
   * becomes a list or a combo box, and TEXTAREA becomes a scrolling text area. Any other tag is
   * only logged. The ModelAttribute value is the Swing model the HTML document built for the
   * element, and each branch casts it to the model type it needs.
   */
  protected Component createComponent()
  {
      AttributeSet attributeset = getElement().getAttributes();
      javax.swing.text.html.HTML.Tag tag = (javax.swing.text.html.HTML.Tag)attributeset.getAttribute(StyleConstants.NameAttribute);
      JComponent jcomponent = null;
      Object obj = attributeset.getAttribute(StyleConstants.ModelAttribute);
      if(tag == javax.swing.text.html.HTML.Tag.INPUT)
          jcomponent = createInputComponent(attributeset, obj);
      else
      if(tag == javax.swing.text.html.HTML.Tag.SELECT)
      {
          // With displayas "list", the options are copied into a new DefaultListModel, so the
          // JList does not share the document's model.
          if("list".equals(attributeset.getAttribute("displayas")))
          {
              AbstractListModel abstractlistmodel = (AbstractListModel)obj;
              DefaultListModel defaultlistmodel = new DefaultListModel();
              for(int i = 0; i < abstractlistmodel.getSize(); i++)
                  defaultlistmodel.addElement(abstractlistmodel.getElementAt(i));

              JList jlist = new JList(defaultlistmodel);
              jlist.putClientProperty("ephoxid", lorvoriaId);
              // Visible rows come from the SIZE attribute and default to 4; selection mode 0 is
              // Swing's single selection, so only one option can be chosen.
              jlist.setVisibleRowCount(HTML.getIntegerAttributeValue(attributeset, javax.swing.text.html.HTML.Attribute.SIZE, 4));
              jlist.setSelectionMode(0);
              // Passes font and colours on to the viewport and the list inside it
              jcomponent = new JScrollPane(jlist) {

                  public void setFont(Font font)
                  {
                      super.setFont(font);
                      getViewport().setFont(font);
                      getViewport().getView().setFont(font);
                  }

                  public void setForeground(Color color)
                  {
                      super.setForeground(color);
                      getViewport().setForeground(color);
                      getViewport().getView().setForeground(color);
                  }

                  public void setBackground(Color color)
                  {
                      super.setBackground(color);
                      getViewport().setBackground(color);
                      getViewport().getView().setBackground(color);
                  }

              };
              jcomponent.setBorder(new ComponentBorder(jlist, jcomponent));
              // Preselects the first option whose value equals the node's value; for example, a
              // node value of "b" with options a, b, c selects index 1 and scrolls it into view.
              // With no node, nothing is selected.
              Node node = commandHandler.getXmlDocument().getNode(lorvoriaId);
              if(node != null)
                  for(int k = 0; k < defaultlistmodel.getSize(); k++)
                      if(((Option)defaultlistmodel.getElementAt(k)).getValue().equals(node.getNodeValue()))
                      {
                          jlist.setSelectedIndex(k);
                          jlist.ensureIndexIsVisible(k);
                          break;
                      }
              // The listeners are added only after preselection, so the initial selection is not
              // dispatched as an edit.
              jlist.addFocusListener(this);
              jlist.addListSelectionListener(this);
              // currentValue starts as the selected option's value, or null when no option
              // matched.
              Option option = (Option)jlist.getSelectedValue();
              if(option != null)
                  currentValue = option.getValue();
              else
                  currentValue = null;
          } else
          {
              // Combo items are copied into a PlaceholderComboBoxModel.
              PlaceholderComboBoxModel placeholdercomboboxmodel = new PlaceholderComboBoxModel();
              ComboBoxModel comboboxmodel = (ComboBoxModel)obj;
              for(int j = 0; j < comboboxmodel.getSize(); j++)
                  placeholdercomboboxmodel.addElement(comboboxmodel.getElementAt(j));

              Node node1 = commandHandler.getXmlDocument().getNode(lorvoriaId);
              // A missing, null or empty node value sets the selection to null. Otherwise the
              // selection is copied from the document's model, not matched against the node value.
              if(node1 == null || node1.getNodeValue() == null || node1.getNodeValue().equals(""))
              {
                  placeholdercomboboxmodel.setSelectedItem(null);
              } else
              {
                  placeholdercomboboxmodel.setSelectedItem(comboboxmodel.getSelectedItem());
              }
              jcomponent = new JComboBox(placeholdercomboboxmodel);
              // An editable combo shows the node's raw value instead, or "" without a node, which
              // overrides the selection made just above.
              if("editableCombo".equals(attributeset.getAttribute("displayas")))
              {
                  ((JComboBox)jcomponent).setEditable(true);
                  Node node2 = commandHandler.getXmlDocument().getNode(lorvoriaId);
                  String s = "";
                  if(node2 != null)
                      s = node2.getNodeValue();
                  ((JComboBox)jcomponent).setSelectedItem(s);
              }
              jcomponent.putClientProperty("ephoxid", lorvoriaId);
              jcomponent.setOpaque(false);
              // Only an Option selection gives currentValue a value; a typed string in an editable
              // combo leaves it null. The action listener is attached after all of this, so
              // setting up the selection does not call actionPerformed.
              Object obj1 = ((JComboBox)jcomponent).getSelectedItem();
              if(obj1 == null || !(obj1 instanceof Option))
                  currentValue = null;
              else
                  currentValue = ((Option)obj1).getValue();
              ((JComboBox)jcomponent).addActionListener(this);
          }
      } else
      if(tag == javax.swing.text.html.HTML.Tag.TEXTAREA)
      {
          // The text area edits the document's own text model directly, and this view adds no
          // document listener to it.
          JTextArea jtextarea = new JTextArea((Document)obj);
          jtextarea.putClientProperty("ephoxid", lorvoriaId);
          jtextarea.setRows(HTML.getIntegerAttributeValue(attributeset, javax.swing.text.html.HTML.Attribute.ROWS, 1));
          jtextarea.setColumns(HTML.getIntegerAttributeValue(attributeset, javax.swing.text.html.HTML.Attribute.COLS, 20));
          // Rows default to 1 and columns to 20; the constants 22 and 32 are Swing's
          // vertical-scrollbar-always and horizontal-scrollbar-never policies.
          jcomponent = new JScrollPane(jtextarea, 22, 32);
      } else
      {
          LOG2.error((new StringBuffer()).append("Invalid field type: ").append(tag).toString());
      }
      // From here on, the outer component is styled and given listeners: the scroll pane for lists
      // and text areas, and the panel for file inputs.
      if(jcomponent != null)
          jcomponent.setAlignmentY(1.0F);
      HTMLDocument htmldocument = (HTMLDocument)getDocument();
      // Font and foreground come from the stylesheet's view attributes, so the control matches the
      // text around it; for a list, the overridden scroll pane passes them on to the list.
      AttributeSet attributeset1 = htmldocument.getStyleSheet().getViewAttributes(this);
      jcomponent.setFont(htmldocument.getFont(attributeset1));
      jcomponent.setForeground(htmldocument.getForeground(attributeset1));
      jcomponent.addMouseListener(this);
      jcomponent.addFocusListener(this);
      FocusTraversalAction.install(getContainer(), jcomponent);
      return jcomponent;
  }

  /**
   * Builds the control for an INPUT element from its TYPE attribute. Submit and reset get plain
   * buttons in the last branch. Types date, time and dateTime are matched ignoring case and the
   * rest exactly. Any other type throws IllegalArgumentException.
   */
  private JComponent createInputComponent(AttributeSet attributeset, Object obj)
  {
      Object obj1 = null;
      String s = (String)attributeset.getAttribute(javax.swing.text.html.HTML.Attribute.TYPE);
      if(!s.equals("submit") && !s.equals("reset"))
      {
          if(s.equals("image"))
          {
              // The image source is resolved against the document's base URL; if the URL is
              // malformed, a text button labelled with the source string is used instead.
              String s1 = (String)attributeset.getAttribute(javax.swing.text.html.HTML.Attribute.SRC);
              try
              {
                  URL url = ((HTMLDocument)getElement().getDocument()).getBase();
                  URL url1 = new URL(url, s1);
                  ImageIcon imageicon = new ImageIcon(url1);
                  JButton jbutton = new JButton(imageicon);
                  obj1 = jbutton;
              }
              catch(MalformedURLException malformedurlexception)
              {
                  obj1 = new JButton(s1);
              }
              if(obj != null)
                  ((JButton)obj1).setModel((ButtonModel)obj);
          } else
          if(s.equals("checkbox"))
          {
              // The CHECKED attribute sets the selection only when the element has a model.
              // currentValue becomes "true" or "false", unless an "invalid" attribute puts the box
              // into state 1 and currentValue becomes "partial".
              obj1 = new TriStateCheckBox();
              ((JCheckBox)obj1).putClientProperty("ephoxid", lorvoriaId);
              if(obj != null)
                  ((AbstractButton) (obj1)).setSelected(attributeset.getAttribute(javax.swing.text.html.HTML.Attribute.CHECKED) != null);
              currentValue = String.valueOf(((AbstractButton) (obj1)).isSelected());
              if(attributeset.getAttribute("invalid") != null)
              {
                  ((TriStateCheckBox)obj1).setState(1);
                  currentValue = "partial";
              }
              ((AbstractButton) (obj1)).addActionListener(this);
          } else
          if(s.equals("radio"))
          {
              // The radio button takes the document's toggle model, preset from CHECKED; this view
              // adds no action listener to it.
              obj1 = new JRadioButton();
              ((JRadioButton)obj1).putClientProperty("ephoxid", lorvoriaId);
              if(obj != null)
              {
                  boolean flag = attributeset.getAttribute(javax.swing.text.html.HTML.Attribute.CHECKED) != null;
                  ((JToggleButton.ToggleButtonModel)obj).setSelected(flag);
                  ((JRadioButton)obj1).setModel((JToggleButton.ToggleButtonModel)obj);
              }
          } else
          if(s.equals("text"))
          {
              // A SIZE above zero sets the columns, and anything else gives 20.
              int i = HTML.getIntegerAttributeValue(attributeset, javax.swing.text.html.HTML.Attribute.SIZE, -1);
              if(i > 0)
              {
                  obj1 = new JTextField();
                  ((JTextField)obj1).setColumns(i);
              } else
              {
                  obj1 = new JTextField();
                  ((JTextField)obj1).setColumns(20);
              }
              ((JTextField)obj1).putClientProperty("ephoxid", lorvoriaId);
              // When a model is given, the field edits the document's text model, so the VALUE
              // text set below is written into that shared model.
              if(obj != null)
                  ((JTextField)obj1).setDocument((Document)obj);
              // Enter in this field calls actionPerformed, which finds no matching source branch,
              // so only the 199 event, the highlight update and the node update run.
              String s2 = (String)attributeset.getAttribute(javax.swing.text.html.HTML.Attribute.VALUE);
              if(s2 != null)
                  ((JTextField)obj1).setText(s2);
              ((JTextField)obj1).addActionListener(this);
          } else
          if(s.equals("password"))
          {
              // The password field keeps its own document, not the model; its document listener
              // drives syncTextFromDocument.
              LOG2.debug("Create password field");
              obj1 = new JPasswordField();
              ((JPasswordField)obj1).putClientProperty("ephoxid", lorvoriaId);
              ((JComponent)obj1).setBorder(new ComponentBorder((JComponent)obj1));
              ((JPasswordField)obj1).getDocument().addDocumentListener(this);
              int j = HTML.getIntegerAttributeValue(attributeset, javax.swing.text.html.HTML.Attribute.SIZE, -1);
              ((JPasswordField)obj1).setColumns(j <= 0 ? 20 : j);
              // This setText runs while createComponent is still building the control, and
              // syncTextFromDocument skips events while getComponent() is null.
              String s3 = (String)attributeset.getAttribute(javax.swing.text.html.HTML.Attribute.VALUE);
              if(s3 != null)
                  ((JPasswordField)obj1).setText(s3);
          } else
          if(s.equals("file"))
          {
              // The text field, a 5-pixel strut and the browse button sit in a horizontal
              // BoxLayout (axis 0 is X_AXIS); the button writes the chosen name into the field's
              // document.
              JTextField jtextfield = new JTextField();
              jtextfield.putClientProperty("ephoxid", lorvoriaId);
              if(obj != null)
                  jtextfield.setDocument((Document)obj);
              int k = HTML.getIntegerAttributeValue(attributeset, javax.swing.text.html.HTML.Attribute.SIZE, -1);
              jtextfield.setColumns(k <= 0 ? 20 : k);
              // The button label is the look-and-feel's standard FormView browse text.
              JButton jbutton1 = new JButton(UIManager.getString("FormView.browseFileButtonText"));
              JPanel jpanel = new JPanel();
              jpanel.setLayout(new BoxLayout(jpanel, 0));
              jpanel.add(jtextfield);
              jpanel.add(Box.createHorizontalStrut(5));
              jpanel.add(jbutton1);
              jbutton1.addActionListener(new BrowseFileListener(jtextfield.getDocument()));
              obj1 = jpanel;
          } else
          if(s.equalsIgnoreCase("date"))
              obj1 = createDateTimeComponent(attributeset, 1);
          else
          if(s.equalsIgnoreCase("dateTime"))
              obj1 = createDateTimeComponent(attributeset, 3);
          else
          if(s.equalsIgnoreCase("time"))
              obj1 = createDateTimeComponent(attributeset, 2);
          else
              throw new IllegalArgumentException("Invalid input type.");
      } else
      {
          // The label comes from VALUE, or else the look-and-feel's standard submit or reset text;
          // the action listener is added only when a model exists.
          String s1 = (String)attributeset.getAttribute(javax.swing.text.html.HTML.Attribute.VALUE);
          if(s1 == null)
          {
              if(s.equals("submit"))
                  s1 = UIManager.getString("FormView.submitButtonText");
              else
                  s1 = UIManager.getString("FormView.resetButtonText");
          }
          obj1 = new JButton(s1);
          if(obj != null)
          {
              ((JButton)obj1).setModel((ButtonModel)obj);
              ((JButton)obj1).addActionListener(this);
          }
      }
      return ((JComponent) (obj1));
  }

  /**
   * The mode argument is 1 for date, 2 for time and 3 for dateTime, as the callers pass it. Only a
   * simple schema type is handed to DateTimeComponent; any other type is passed as null.
   */
  private JComponent createDateTimeComponent(AttributeSet attributeset, int i)
  {
      XSSimpleTypeDefinition xssimpletypedefinition = null;
      XSTypeDefinition xstypedefinition = commandHandler.getXmlDocument().getTypeDefinition(lorvoriaId);
      if(xstypedefinition instanceof XSSimpleTypeDefinition)
          xssimpletypedefinition = (XSSimpleTypeDefinition)xstypedefinition;
      DateTimeComponent datetimecomponent = new DateTimeComponent(commandHandler, xssimpletypedefinition,
            (String)attributeset.getAttribute(javax.swing.text.html.HTML.Attribute.VALUE), getContainer(),
            i, lorvoriaId);
      // currentValue starts as the component's own text, which is built from the VALUE attribute
      // and the type.
      currentValue = datetimecomponent.getDateText();
      datetimecomponent.addActionListener(this);
      datetimecomponent.addFocusListener(this);
      return datetimecomponent;
  }

  /**
   * Skipped entirely while refreshFromNode is running. Otherwise the 199 event carries the value
   * from before the change, and the branch for the event's source then stores and dispatches the
   * new one. For example, choosing the Option with value "red" while currentValue is "blue" sends
   * 199 with "blue", then 85 with "red", and leaves currentValue "red".
   */
  public void actionPerformed(ActionEvent actionevent)
  {
      if(updating)
          return;
      // A "nodeValueChanged" command means the XML node changed, so the control is refreshed from
      // the node and nothing is dispatched.
      if(actionevent.getActionCommand() == "nodeValueChanged")
          refreshFromNode();
      else
      {
          commandHandler.dispatchEvent(new EditorEvent(this, 199, String.valueOf(currentValue), -1));
          if(actionevent.getSource() instanceof JCheckBox)
          {
              Element element = getElement();
              boolean flag = ((JCheckBox)actionevent.getSource()).isSelected();
              currentValue = String.valueOf(flag);
              commandHandler.dispatchEvent(new EditorEvent(element, 85, String.valueOf(flag), -1));
          } else
          if(actionevent.getSource() instanceof JComboBox)
          {
              Element element1 = getElement();
              Object obj = ((JComboBox)actionevent.getSource()).getSelectedItem();
              // The placeholder entry counts as no value, so 85 is sent with null; an Option gives
              // its value, and a string typed into an editable combo is sent as it is.
              if(obj == PlaceholderComboBoxModel.PLACEHOLDER_TEXT)
                  obj = null;
              String s = null;
              if(obj != null && obj instanceof Option)
                  s = ((Option)obj).getValue();
              else
                  s = (String)obj;
              currentValue = s;
              commandHandler.dispatchEvent(new EditorEvent(element1, 85, s, -1));
          } else
          if(actionevent.getSource() instanceof DateTimeComponent)
          {
              DateTimeComponent datetimecomponent = (DateTimeComponent)actionevent.getSource();
              currentValue = datetimecomponent.getDateText();
              commandHandler.dispatchEvent(new EditorEvent(getElement(), 85, datetimecomponent.getDateText(), -1));
          }
          // After the value is stored, the highlight is refreshed and the xpath updater is told that
          // this field's node changed.
          updateHighlight();
          commandHandler.getXmlDocument().getUpdateHelper().updateForNode(commandHandler.getXmlDocument().getNode(lorvoriaId));
      }
  }

  /**
   * Reads the node's value, or "" when there is no node, and pushes it into whichever control kind
   * is present, then sets currentValue to it. The updating flag is raised for the whole method so
   * the selection changes made here are not dispatched back as edits.
   */
  protected void refreshFromNode()
  {
      updating = true;
      Node node = commandHandler.getXmlDocument().getNode(lorvoriaId);
      String s = "";
      if(node != null)
          s = node.getNodeValue();
      Component component = getComponent();
      if(component instanceof JComboBox)
      {
          JComboBox jcombobox = (JComboBox)component;
          boolean flag = false;
          // The first Option whose value matches is selected by index; with no match, the raw
          // string becomes the selection, which an editable combo shows as typed text.
          for(int i = 0; i < jcombobox.getItemCount(); i++)
          {
              Object obj = jcombobox.getItemAt(i);
              if(obj instanceof Option && ((Option)obj).getValue().equals(s))
              {
                  jcombobox.setSelectedIndex(i);
                  flag = true;
                  break;
              }
          }

          if(!flag)
              jcombobox.setSelectedItem(s);
      } else
      if(component instanceof JCheckBox)
      {
          TriStateCheckBox tristatecheckbox = (TriStateCheckBox)component;
          // "true" and "1" check the box and "false" and "0" clear it; any other value, ""
          // included, puts it into state 1.
          if("true".equals(s) || "1".equals(s))
              tristatecheckbox.setSelected(true);
          else
          if("false".equals(s) || "0".equals(s))
              tristatecheckbox.setSelected(false);
          else
              tristatecheckbox.setState(1);
      } else
      if(component instanceof DateTimeComponent)
      {
          DateTimeComponent datetimecomponent = (DateTimeComponent)component;
          datetimecomponent.setDateFromText(s);
      } else
      if(component instanceof JScrollPane)
      {
          // The scroll pane is taken to hold the list; a value that matches no option clears the
          // selection.
          JList jlist = (JList)((JScrollPane)component).getViewport().getView();
          boolean flag1 = false;
          for(int j = 0; j < jlist.getModel().getSize(); j++)
              if(((Option)jlist.getModel().getElementAt(j)).getValue().equals(s))
              {
                  jlist.setSelectedIndex(j);
                  jlist.ensureIndexIsVisible(j);
                  flag1 = true;
                  break;
              }

          if(!flag1)
              jlist.setSelectedValue(null, false);
      }
      currentValue = s;
      updating = false;
  }

  /**
   * Events still adjusting, such as during a drag, are ignored, so only the final selection is
   * reported.
   */
  public void valueChanged(ListSelectionEvent listselectionevent)
  {
      if(updating || listselectionevent.getValueIsAdjusting())
      {
          return;
      } else
      {
          commandHandler.dispatchEvent(new EditorEvent(this, 199, String.valueOf(currentValue), -1));
          Element element = getElement();
          Option option = (Option)((JList)listselectionevent.getSource()).getSelectedValue();
          String s = null;
          if(option != null)
              s = option.getValue();
          // With nothing selected, the event carries null but currentValue becomes the string
          // "null".
          currentValue = String.valueOf(s);
          commandHandler.dispatchEvent(new EditorEvent(element, 85, s, -1));
          return;
      }
  }

  /**
   * The maximum span equals the preferred span, so the layout never stretches the control beyond
   * its preferred size.
   */
  public float getMaximumSpan(int i)
  {
      return getPreferredSpan(i);
  }

  /**
   * On axis 1 (View.Y_AXIS), the view's alignment point is three quarters of the way along the
   * control's height.
   */
  public float getAlignment(int i)
  {
      if(i == 1)
          return 0.75F;
      else
          return super.getAlignment(i);
  }

  public void mouseClicked(MouseEvent mouseevent)
  {
  }

  /**
   * Sends 207 with the field's id, the same event focusGained sends. The popup check runs on both
   * press and release because platforms differ over which of them is the popup trigger.
   */
  public void mousePressed(MouseEvent mouseevent)
  {
      commandHandler.dispatchEvent(new EditorEvent(this, 207, lorvoriaId, -1));
      commandHandler.sendFlagEvent(218);
      if(mouseevent.isPopupTrigger())
          commandHandler.dispatchEvent(new EditorEvent(this, 86, mouseevent, -1));
  }

  public void mouseReleased(MouseEvent mouseevent)
  {
      if(mouseevent.isPopupTrigger())
          commandHandler.dispatchEvent(new EditorEvent(this, 86, mouseevent, -1));
  }

  /**
   * The tooltip is computed again on every entry from the editor kit, so the container must be a
   * JTextPane whose kit is an XmlEditorKit.
   */
  public void mouseEntered(MouseEvent mouseevent)
  {
      XmlEditorKit xmleditorkit = (XmlEditorKit)((JTextPane)getContainer()).getEditorKit();
      ((JComponent)getComponent()).setToolTipText(xmleditorkit.getToolTipForEvent(mouseevent, (JEditorPane)getContainer()));
  }

  public void mouseExited(MouseEvent mouseevent)
  {
  }

  /**
   * Writes the record's label into the control with this view's listener detached, so the restore
   * is not reported as a new edit, then stores the label in currentValue. A checkbox uses
   * Boolean.valueOf, so a label of "partial" unchecks it. Controls matching no branch, such as
   * plain text fields, change only currentValue.
   */
  public void restoreForUndo(UndoRecord undorecord)
  {
      Component component = getComponent();
      if(component instanceof JCheckBox)
      {
          JCheckBox jcheckbox = (JCheckBox)component;
          jcheckbox.removeActionListener(this);
          jcheckbox.setSelected(Boolean.valueOf(undorecord.getLabel()).booleanValue());
          jcheckbox.addActionListener(this);
      } else
      if(component instanceof JComboBox)
      {
          JComboBox jcombobox = (JComboBox)component;
          jcombobox.removeActionListener(this);
          // The label is first set as the selected item, then, if it is not null, the first item
          // whose Option value equals it is selected by index; every item is cast to Option.
          jcombobox.setSelectedItem(undorecord.getLabel());
          if(undorecord.getLabel() != null)
          {
              ComboBoxModel comboboxmodel = jcombobox.getModel();
              for(int i = 0; i < comboboxmodel.getSize(); i++)
                  if(((Option)comboboxmodel.getElementAt(i)).getValue().equals(undorecord.getLabel()))
                  {
                      jcombobox.setSelectedIndex(i);
                      break;
                  }

          }
          jcombobox.addActionListener(this);
      } else
      if(component instanceof DateTimeComponent)
      {
          DateTimeComponent datetimecomponent = (DateTimeComponent)component;
          datetimecomponent.removeActionListener(this);
          datetimecomponent.setDateFromText(undorecord.getLabel());
          datetimecomponent.addActionListener(this);
      } else
      if(component instanceof JScrollPane && ((JScrollPane)component).getViewport().getView() instanceof JList)
      {
          JList jlist = (JList)((JScrollPane)component).getViewport().getView();
          jlist.removeListSelectionListener(this);
          // The selection is cleared first, so a label that matches no option leaves nothing
          // selected.
          jlist.clearSelection();
          for(int j = 0; j < jlist.getModel().getSize(); j++)
              if(((Option)jlist.getModel().getElementAt(j)).getValue().equals(undorecord.getLabel()))
              {
                  jlist.setSelectedIndex(j);
                  jlist.ensureIndexIsVisible(j);
                  break;
              }
          jlist.addListSelectionListener(this);
      } else
      if(component instanceof JPasswordField)
      {
          JPasswordField jpasswordfield = (JPasswordField)component;
          jpasswordfield.getDocument().removeDocumentListener(this);
          jpasswordfield.setText(undorecord.getLabel());
          jpasswordfield.getDocument().addDocumentListener(this);
      }
      currentValue = undorecord.getLabel();
  }

  public void restoreForRedo(UndoRecord undorecord)
  {
      // Redo applies the record the same way undo does.
      restoreForUndo(undorecord);
  }

  public String getText()
  {
      // When currentValue is null this returns the string "null".
      return String.valueOf(currentValue);
  }

  public int getSelectionStart()
  {
      // The start is always 0, the same as the end, so no range is reported.
      return 0;
  }

  public int getSelectionEnd()
  {
      return 0;
  }

  public void requestFocus()
  {
      // After focusing the control, the view asks it to scroll its bounds into view.
      getComponent().requestFocus();
      if(getComponent() instanceof JComponent)
          ((JComponent)getComponent()).scrollRectToVisible(getComponent().getBounds());
  }

  public String getComponentName()
  {
      return lorvoriaId;
  }

  /**
   * Gaining focus sends the same 207 event with the id as a mouse press does.
   */
  public void focusGained(FocusEvent focusevent)
  {
      commandHandler.dispatchEvent(new EditorEvent(this, 207, lorvoriaId, -1));
  }

  public void focusLost(FocusEvent focusevent)
  {
  }

  /**
   * Registers with the XML document for lorvoriaId when the view gets a parent, and unregisters
   * when the parent is cleared, so registration lasts only while the view is in the view tree.
   */
  public void setParent(View view)
  {
      super.setParent(view);
      if(commandHandler != null)
        if(view != null)
            commandHandler.getXmlDocument().addListener(this, lorvoriaId);
        else
            commandHandler.getXmlDocument().removeListener(this);
  }

  /**
   * Insertions, removals and attribute changes all lead to the same sync.
   */
  public void changedUpdate(DocumentEvent documentevent)
  {
      syncTextFromDocument(documentevent);
  }

  public void insertUpdate(DocumentEvent documentevent)
  {
      syncTextFromDocument(documentevent);
  }

  public void removeUpdate(DocumentEvent documentevent)
  {
      syncTextFromDocument(documentevent);
  }

  protected void syncTextFromDocument(DocumentEvent documentevent)
  {
      // The password field and TextFieldView's field listen to their document. Events are skipped
      // during a refresh and when there is no field component yet.
      if(!updating && getComponent() != null)
      {
          // Sends the old value, then the component's full current text as the new one; the
          // component must be a text component.
          commandHandler.dispatchEvent(new EditorEvent(this, 199, String.valueOf(currentValue), -1));
          Element element = getElement();
          String s = ((JTextComponent)getComponent()).getText();
          currentValue = s;
          commandHandler.dispatchEvent(new EditorEvent(element, 85, s, -1));
      }
  }




}
