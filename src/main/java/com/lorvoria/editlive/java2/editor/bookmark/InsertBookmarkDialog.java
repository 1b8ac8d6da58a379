/*
 * Modal dialog that names a bookmark and writes it into the HTML document. The constructor
 * collects existing anchor names from the pane's HTML text into a sorted set shown as a list,
 * builds the layout, and then fills in the suggested name. On OK, insertBookmark works in one of
 * two ways. With nothing selected, it splices an empty named A element into the caret's paragraph;
 * otherwise it hands the selected range to the document with an anchor attribute set. Both paths
 * close the dialog, and Cancel and Escape share one listener that just disposes it.
 */
package com.lorvoria.editlive.java2.editor.bookmark;

import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.FilteredHtmlWriter;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringWriter;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

public class InsertBookmarkDialog extends JDialog {

  JLabel nameLabel = new JLabel();
  JTextField nameField = new JTextField();
  /**
   * The list only shows existing names, so it is kept out of focus traversal, and layoutComponents
   * makes its selection invisible.
   */
  JList bookmarkList = new JList() {
    public boolean isFocusTraversable() {
      return false;
    }
  };
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  JLabel listLabel = new JLabel();

  /**
   * Its selection and caret at OK time decide where insertBookmark places the anchor.
   */
  JTextPane editorPane;
  LorvoriaHTMLDocument document;

  /**
   * TreeSet keeps the names sorted and drops duplicates. It must be filled before layoutComponents
   * copies it into the list.
   */
  Set anchorNames = new TreeSet();

  public InsertBookmarkDialog(JTextPane editorPane, LorvoriaHTMLDocument document, String bookmarkName) {
    super(JOptionPane.getFrameForComponent(editorPane));

    this.editorPane = editorPane;
    this.document = document;

    String content = editorPane.getText();
    int index = 0;
    int current = 0;

    // Scans the raw HTML text, not the element tree; the lowercased copy keeps the same positions
    // as the original. For example, in <a name="top">, the search from index 1 finds name=" at 3
    // before the > at 13. The value then runs from 9 to the quote at 12, so "top" is added, and
    // the next search starts at that quote.
    while (index >= 0 && content.toLowerCase().indexOf("<a", index) != -1) {
      index = content.toLowerCase().indexOf("<a", index) + 1;
      if (index != -1) {
        current = content.toLowerCase().indexOf("name=\"", index);
        if (current >= 0) {
          // Need to check to see that the name= is within the A tag.
          if (current < content.indexOf(">", index)) {
            int start = current + "name=\"".length();
            index = content.indexOf("\"", start);
            anchorNames.add(content.substring(start, index));
          }
        }
      }
    }

    // A layout failure is only printed; the dialog is still constructed.
    try {
      layoutComponents();
    }
    catch(Exception e) {
      e.printStackTrace();
    }

    // Set after layout because layoutComponents clears the field.
    nameField.setText(bookmarkName);
  }

  private void layoutComponents() throws Exception {
    // Escape runs the same listener as the Cancel button.
    UIUtils.registerEscape(this, cancelListener);

    nameLabel.setText(Languages.getString(22));
    // Modal, so the caller's setVisible call blocks until dispose.
    setModal(true);
    setResizable(false);
    setTitle(Languages.getString(88));
    nameField.setText("");
    okButton.setText(Languages.getString(200));
    okButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        insertBookmark(e);
      }
    });

    cancelButton.setText(Languages.getString(29));
    cancelButton.addActionListener(cancelListener);

    UIUtils.setButtonPrefSize(okButton, cancelButton);
    listLabel.setText(Languages.getString(202));

    // Copies the names as they are now; anchors added while the dialog is open are not listed.
    bookmarkList.setListData(anchorNames.toArray());
    // Selection colours equal the normal ones, so clicking an entry shows no highlight.
    bookmarkList.setSelectionBackground(bookmarkList.getBackground());
    bookmarkList.setSelectionForeground(bookmarkList.getForeground());
    bookmarkList.setMinimumSize(new Dimension(0,100));
    bookmarkList.setVisibleRowCount(8);

    JScrollPane scrollPane = new JScrollPane(bookmarkList);


    this.getContentPane().setLayout(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();

    // REMAINDER puts each of the next four components on its own full-width row; only the list
    // row, with weighty 1.0, grows vertically.
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets.top = 10;
    constraints.insets.left = 20;
    constraints.insets.right = 20;


    getContentPane().add(nameLabel, constraints);
    constraints.insets.top = 0;
    getContentPane().add(nameField, constraints);
    constraints.insets.top = 12;
    getContentPane().add(listLabel, constraints);
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets.top = 0;
    getContentPane().add(scrollPane, constraints);

    // OK / Cancel button panel.
    constraints.gridwidth = 1;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets.top = 18;
    constraints.insets.bottom = 15;
    constraints.insets.right = 0;
    // Both buttons share one row now that gridwidth is 1. On a VM whose vendor contains "apple",
    // Cancel is placed first and OK second; elsewhere OK comes first.
    if (System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0) {
      getContentPane().add(cancelButton, constraints);
    }
    else {
      getContentPane().add(okButton, constraints);
    }
    // The second button takes no extra width and sits 12 pixels after the first.
    constraints.weightx = 0.0;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.insets.left = 12;
    constraints.insets.right = 20;
    if (System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0) {
      getContentPane().add(okButton, constraints);
    }
    else {
      getContentPane().add(cancelButton, constraints);
    }



    // pack runs before getSize so that centring uses the laid-out size.
    pack();
    okButton.setDefaultCapable(true);
    getRootPane().setDefaultButton(okButton);

    //Center dialog on screen
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The size is capped at the screen size so the computed location is never negative.
    Dimension preferredSize = this.getSize();
    if(preferredSize.height > screenSize.height) {
      preferredSize.height = screenSize.height;
    }

    if(preferredSize.width > screenSize.width) {
      preferredSize.width = screenSize.width;
    }
    this.setLocation( ( screenSize.width - preferredSize.width)/2, ( screenSize.height - preferredSize.height)/2);

    setComponentNames();

  }

  private void setComponentNames() {
    nameField.setName("insertbookmark_jTextField1");
    bookmarkList.setName("insertbookmark_jList1");
    okButton.setName("insertbookmark_jbtnOk");
    cancelButton.setName("insertbookmark_jbtnCancel");
  }

  /**
   * Nothing is written when the name field is empty, but the dialog still closes at the end.
   */
  void insertBookmark(ActionEvent e) {
    if (editorPane.getSelectionStart() == editorPane.getSelectionEnd()) {
      if (!nameField.getText().equals("")) {
        try {
          // Insertions with no selections just happen at the caret position.
          StringWriter contentWriter = new StringWriter();
          // The paragraph holding the caret is written out twice: from its start up to the caret,
          // and from the caret to its end.
          Element pElement = document.getParagraphElement(editorPane.getCaretPosition());
          FilteredHtmlWriter writer = new FilteredHtmlWriter(contentWriter, document,
                                                             pElement.getStartOffset(),
                                                             editorPane.getCaretPosition() - pElement.getStartOffset());
          writer.write();
          String paraStart = FilteredHtmlWriter.stripOuterTags(contentWriter.toString(), FilteredHtmlWriter.getAncestorNames(pElement));

          // Cuts from the last closing-tag marker; for example, "<p>abc</p>" would become
          // "<p>abc", leaving the paragraph open before the anchor.
          if (paraStart.indexOf("</") >= 0) {
            paraStart = paraStart.substring(0, paraStart.lastIndexOf("</"));
          }

          contentWriter = new StringWriter();
          FilteredHtmlWriter writer2 = new FilteredHtmlWriter(contentWriter, document,
                                                                   editorPane.getCaretPosition(),
                                                                   pElement.getEndOffset() -
                                                                   editorPane.getCaretPosition());
          writer2.write();
          String paraEnd = contentWriter.toString();
          paraEnd = FilteredHtmlWriter.stripOuterTags(paraEnd, FilteredHtmlWriter.getAncestorNames(pElement));

          // Drops everything up to the first >; for example, "<p>def</p>" would become "def</p>",
          // so the joined string is "<p>abc<a name="x"></a>def</p>".
          if (paraEnd.indexOf(">") >= 0) {
            paraEnd = paraEnd.substring(paraEnd.indexOf(">") + 1);
          }

          // This path builds markup as a string, so the name is escaped here; the selection path
          // stores it as an attribute value instead.
          String newPara = paraStart + "<a name=\"" + escapeAttribute(nameField.getText()) + "\"></a>" + paraEnd;


          // The whole paragraph element is replaced by the spliced markup.
          document.setOuterHTML(pElement, newPara);
        }
        catch (Exception ex) {
          // Failures are printed, not shown to the user, and the dialog still closes.
          System.err.println("Caught exception while inserting bookmark.");
          ex.printStackTrace();
        }
      }
    }
    else {
      // With a blank name anchorSet stays empty. removeTags lists the A key both as HTML.Tag.A and
      // as the string "a", matching the string comparison InsertBookmarkAction uses on keys.
      SimpleAttributeSet anchorAttrs = new SimpleAttributeSet();
      SimpleAttributeSet anchorSet = new SimpleAttributeSet();
      if (!nameField.getText().equals("")) {
        anchorAttrs.addAttribute(HTML.Attribute.NAME, nameField.getText());
        anchorSet.addAttribute(HTML.Tag.A, anchorAttrs);
      }

      Vector removeTags = new Vector();
      removeTags.add(HTML.Tag.A);
      removeTags.add("a");

      document.removeCharacterAttributes(editorPane.getSelectionStart(), editorPane.getSelectionEnd(),
                                         anchorSet, removeTags);
    }

    dispose();
  }

  /**
   * Escapes the four characters that could end a double-quoted attribute or open markup; for
   * example, a"b&c becomes a&quot;b&amp;c. Single quotes pass through unchanged.
   */
  private static String escapeAttribute(String value) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '"': buf.append("&quot;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  void onCancel(ActionEvent e) {
    dispose();
  }

  /**
   * Field initialisers run before the constructor body, so this listener already exists when
   * layoutComponents registers it for Escape and Cancel.
   */
  ActionListener cancelListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      onCancel(e);
    }
  };
}
