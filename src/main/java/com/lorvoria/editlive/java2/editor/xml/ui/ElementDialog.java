/*
 * Modal dialog that asks for an element name and offers the names the XML filter allows at a given
 * node. layoutDialog picks a suggestion collection by mode and wraps it in a
 * PrefixFilterListModel. That model is shown in a list above a text field, and the two are wired
 * both ways: typing refilters the list and selects its first entry, and selecting an entry copies
 * its text into the field. OK and Cancel set the cancelled flag and dispose the dialog. After it
 * closes, the caller reads isAccepted and getEnteredText.
 */
package com.lorvoria.editlive.java2.editor.xml.ui;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class ElementDialog extends JDialog implements DocumentListener, ListSelectionListener
{
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.ui.ElementDialog");

  private EditorCommandHandler commandHandler;
  private JList resultList;
  private PrefixFilterListModel suggestions;
  private JTextField inputField;
  private JButton okButton;
  private JButton cancelButton;
  private Node node;
  private int mode;
  /**
   * Starts true so that Cancel, Escape or closing the window all count as not accepted; only the
   * OK listener clears it.
   */
  private boolean cancelled = true;

  public ElementDialog(JComponent caller, int mode, Node node, EditorCommandHandler commandHandler)
  {
    // The owner frame is found from the calling component, and true makes the dialog modal.
    super(JOptionPane.getFrameForComponent(caller), true);
    this.commandHandler = commandHandler;
    this.node = node;
    this.mode = mode;
    layoutDialog();
  }

  private void layoutDialog()
  {
    setResizable(false);
    
    XmlFilter xmlDocument = commandHandler.getXmlDocument();
    // Stays an empty set when mode matches none of the cases, which gives an empty suggestion
    // list.
    Collection suggestionSet = new HashSet();
    switch (mode)
    {
      case 0:
        suggestionSet = xmlDocument.getPossibleNextSiblings(node);
        break;
      case 1:
        suggestionSet = xmlDocument.getPossibleSiblings(node);
        break;
      case 2:
        suggestionSet = xmlDocument.getAllowedAfterRemoval(node);
        break;
      case 3:
        // Only this mode checks for a null node; it uses an empty list instead of querying the
        // filter.
        if (node==null)
        {
          LOG.debug("Could not find XML node.");
          suggestionSet = new LinkedList();
          break;
        }
        if(node.getNodeType()==Node.ELEMENT_NODE) {
          // Element node: offer its allowed children
          suggestionSet = xmlDocument.getAllowedChildren(node);
        } else {
          // For a non-element node, walks back to the nearest preceding element and offers that
          // element's possible siblings. When no element precedes it, for example a text node that
          // is its parent's first child, the parent's allowed children are offered instead.
          Node siblingNode = node;
          while(siblingNode!=null && siblingNode.getNodeType()!=Node.ELEMENT_NODE) {
            siblingNode = siblingNode.getPreviousSibling();
          }
          if(siblingNode==null) {
            suggestionSet = xmlDocument.getAllowedChildren(node.getParentNode());
          } else {
            suggestionSet = xmlDocument.getPossibleSiblings(siblingNode);
          }
        }
        break;
    }

    suggestions = new PrefixFilterListModel(suggestionSet);
    resultList = new JList(suggestions);
    resultList.setVisibleRowCount(10);
    resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    inputField = new JTextField(20);
    // Pins the list's width to the 20-column field's preferred width so the two line up, while
    // keeping the list's own preferred height.
    resultList.setPreferredSize(new Dimension(inputField.getPreferredSize().width, resultList.getPreferredSize().height));

    resultList.addListSelectionListener(this);
    inputField.getDocument().addDocumentListener(this);

    JLabel inputLabel = new JLabel(Languages.getString(830), SwingConstants.LEFT);

    JPanel labelPanel = new JPanel();
    labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
    labelPanel.add(inputLabel);
    labelPanel.add(Box.createHorizontalGlue());

    JScrollPane resultScrollPane = new JScrollPane(resultList);

    // BoxLayout along the Y axis aligns children by alignmentX, so the label, field and button
    // panel copy the scroll pane's value to share one edge.
    inputLabel.setAlignmentX(resultScrollPane.getAlignmentX());
    inputField.setAlignmentX(resultScrollPane.getAlignmentX());

    final JPanel dialogButtonPanel = new JPanel();
    dialogButtonPanel.setAlignmentX(resultScrollPane.getAlignmentX());

    dialogButtonPanel.setLayout(new BoxLayout(dialogButtonPanel, BoxLayout.X_AXIS));

    okButton   = new JButton(Languages.getString(200));
    cancelButton = new JButton(Languages.getString(29));

    UIUtils.setButtonPrefSize(okButton, cancelButton);

    dialogButtonPanel.add(Box.createHorizontalGlue());

    if (System.getProperty("mrj.version") != null) // Platform is a MAC
    {
      // On Mac, Cancel sits left of OK; elsewhere OK comes first, with the same 12-pixel gap
      // either way.
      dialogButtonPanel.add(cancelButton);
      dialogButtonPanel.add(Box.createHorizontalStrut(12));
      dialogButtonPanel.add(okButton);
    }
    else
    {
      dialogButtonPanel.add(okButton);
      dialogButtonPanel.add(Box.createHorizontalStrut(12));
      dialogButtonPanel.add(cancelButton);
    }

    // Shared by the Cancel button and the Escape key so both close the dialog the same way.
    final ActionListener closer = new ActionListener()
    {
      public void actionPerformed(ActionEvent actionEvent)
      {
        cancelled = true;
        dispose();
      }
    };
    
    cancelButton.addActionListener(closer);
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent actionEvent)
      {
        cancelled = false;
        dispose();
      }
    });
    
    UIUtils.registerEscape(this, closer);

    JPanel dialogMainPanel = new JPanel();
    dialogMainPanel.setBorder(new EmptyBorder(15, 20, 15, 20));
    dialogMainPanel.setLayout(new BoxLayout(dialogMainPanel, BoxLayout.Y_AXIS));
    dialogMainPanel.add(labelPanel);
    dialogMainPanel.add(Box.createVerticalStrut(6));
    dialogMainPanel.add(resultScrollPane);
    dialogMainPanel.add(Box.createVerticalStrut(6));
    dialogMainPanel.add(inputField);
    dialogMainPanel.add(Box.createVerticalStrut(8));
    dialogMainPanel.add(dialogButtonPanel);

    getContentPane().add(dialogMainPanel);
    okButton.setDefaultCapable(true);
    // As the root pane's default button, OK is triggered by Enter.
    getRootPane().setDefaultButton(okButton);
    pack();
  }

  /**
   * All three document callbacks route to refreshSuggestions, so any edit to the field refilters
   * the list, including one made by valueChanged.
   */
  public void insertUpdate(DocumentEvent documentEvent)
  {
    refreshSuggestions();
  }

  public void removeUpdate(DocumentEvent documentEvent)
  {
    refreshSuggestions();
  }

  public void changedUpdate(DocumentEvent documentEvent)
  {
    refreshSuggestions();
  }

  private void refreshSuggestions()
  {
    // The selection listener is detached while filtering. Otherwise setSelectedIndex would call
    // valueChanged, which calls setText on the field while its document is still notifying this
    // listener. Swing rejects that mutation with an IllegalStateException, and it would also
    // overwrite the typed text.
    resultList.removeListSelectionListener(this);

    suggestions.filterByPrefix(inputField.getText());
    // With no matches nothing is selected, and the field keeps what was typed.
    if (suggestions.getSize() > 0)
      resultList.setSelectedIndex(0);

    resultList.addListSelectionListener(this);
  }

  public boolean isAccepted()
  {
    return !cancelled;
  }

  /**
   * Returns the field text whether or not the dialog was accepted, so callers check isAccepted
   * first.
   */
  public String getEnteredText()
  {
    return inputField.getText();
  }

  /**
   * Choosing an entry such as 'para' puts 'para' into the field. The resulting document events
   * refilter the list to names starting with 'para' and select the first. A cleared selection
   * empties the field, which restores the full list.
   */
  public void valueChanged(ListSelectionEvent listSelectionEvent)
  {
    Object selected = resultList.getSelectedValue();
    String selectedName;

    if (selected == null)
      selectedName = "";
    else
      selectedName = selected.toString();

    inputField.setText(selectedName);
  }
}
