/*
 * Builds, edits and measures HTML tables in a Swing HTMLDocument shown in a JTextPane, using
 * static methods only. Most operations start at the caret position and climb the element tree to
 * the enclosing cell, row or table. They then either rewrite a region as HTML text through
 * FilteredHtmlWriter and setOuterHTML, insert HTML strings beside existing elements, or change
 * cell attributes in place under the document write lock. Many cell and row edits end with
 * adjustCellWidths, which recomputes percentage widths when the table has a width attribute.
 * Column positions come from summing colspans through getColumnOffset and getColspan, and
 * rectangular selections are resolved through TableMap grid bounds.
 */
package com.lorvoria.editlive.java2.editor.table2;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.FilteredHtmlWriter;
import com.lorvoria.editlive.java2.editor.parser.CssLength;
import com.lorvoria.editlive.java2.editor.table.TableSelectionCaret;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides methods to support cell-level operations against an HTMLDocument.
 */

public class TableEditor {

  /**
   * Logger shared by all the static methods. Its category string names a class in the sibling
   * table package, so this class's trace, warn and error output is filed under that category
   * rather than under TableEditor.
   */
  private static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.table.TableAction");
  /**
   * The private constructor means the class cannot be instantiated from outside; every operation
   * is a static call that takes the pane and document as arguments.
   */
  private TableEditor() {}
  

  /**
   * Builds the HTML for a new table and dispatches it to the handler for insertion.
   */
  public static void createTable(EditorCommandHandler handler, JTextPane htmlPane, HTMLDocument htmlDoc, int rows, int columns, int align, int border, int cellpadding,
                                 int cellspacing, int width, int widthFormat, int red, int green, int blue) {


    // A table with no rows or no columns produces no HTML and dispatches no event. Returning here
    // also keeps the division by columns below from dividing by zero.
    if (columns == 0 || rows == 0) {
        return;
    }

    // Cell widths are written only when a table width was supplied. A width of -1 means no width,
    // and a widthFormat of 0 means no unit. This matches appendTableOpenTag, which writes a width
    // only for formats 1 and 2.
    boolean bWidthSet = (width != -1 && widthFormat != 0);
    // 100 / columns is integer division, so Math.round receives an already truncated int and
    // changes nothing. For example, 3 columns start at 33 each and 7 columns start at 14 each.
    int roundedDown = Math.round(100 / columns);
    int[] cellWidth = new int[columns];

    // initialise the width array
    for (int i = 0; i < cellWidth.length; i++) {
        cellWidth[i] = roundedDown;
    }

    // split up 100% width - sum of all column widths may not equal 100
    int add1ToNoCols = 100 - ((roundedDown) * columns);
    // The shortfall from 100 is spread one percent at a time over the leftmost columns. Example:
    // with 3 columns, 33 * 3 = 99 leaves 1, so the widths become 34, 33, 33. With 7 columns, 14 *
    // 7 = 98 leaves 2, so the first two columns become 15.
    if (add1ToNoCols > 0) {
        int i = 0;
        while (add1ToNoCols > 0) {
            cellWidth[i] = cellWidth[i] + 1;
            i++;
            add1ToNoCols--;
        }
    }

    // determine the table background colour
    Color cellColor = null;
    // A background colour is used only when all three components are zero or more; any negative
    // value leaves the table without a bgcolor. The Color constructor throws
    // IllegalArgumentException for components above 255.
    if((red >= 0 && green >= 0 && blue >= 0)) {
        cellColor = new Color(red, green, blue);
    }

    // now build the HTML for the new table
    StringBuffer sbTable = new StringBuffer();
    // The opening tag, the rows and the closing tag are built in order into one buffer, so the
    // whole table is handed over as a single HTML string.
    appendTableOpenTag(sbTable, align, border, cellpadding, cellspacing, width, widthFormat, cellColor);
    appendRows(sbTable, rows, columns, cellWidth, bWidthSet);
    sbTable.append("</table>");

    // insert the new table
    EditorEvent event = new EditorEvent(htmlPane, 82, URLUtils.encodeDefault(sbTable.toString()),
                                        2);
    // The table HTML is URL-encoded through URLUtils and sent to the handler inside an
    // EditorEvent. This method does not change the document directly; insertion is left to the
    // handler's event dispatch.
    handler.dispatchEvent(event);
  }



  /**
   * Utility method for the createTable utility.  Appends a number of rows to the StringBuffer.  With specified numbers of columns per row.
   *
   * @param sbTable The StringBuffer the rows will be appended to.
   * @param rows    The number of rows to add
   * @param cols    The number of columns for each row.
   */
  protected static void appendRows(StringBuffer sbTable, int rows, int cols, int[] cellWidth, boolean bWidthSet) {
    // Rows are counted from 1 up to and including rows, which gives exactly rows rows. Each row
    // gets cols empty cells.
    for(int j = 1; j <= rows; j++)
    {
        sbTable.append("<tr>");
        for (int k = 0; k < cols; k++) {
            // With a width set, each cell carries the percentage for its column from cellWidth, so
            // cellWidth must hold at least cols entries. The value is written without quotes, for
            // example <td width=34%></td>.
            if (bWidthSet) {
                sbTable.append("<td width=");
                sbTable.append(cellWidth[k]);
                sbTable.append("%></td>");
            }
            else {
                sbTable.append("<td></td>");
            }
        }
        sbTable.append("</tr>");
    }
  }


  /**
   * Builds the opening HTML string of a table
   *
   * @param sbTable     The string buffer that the HTML code goes into.
   * @param align       The alignment of the table.
   * @param border      The table border
   * @param cellPadding The table's cellPadding
   * @param cellSpacing The table's cellSpacing
   * @param width       The table's width
   * @param widthFormat The table's widthFormat
   * @param bgcolor     The table's bgcolor.
   */
  protected static void appendTableOpenTag(StringBuffer sbTable, int align, int border, int cellPadding, int cellSpacing, int width, int widthFormat, Color bgcolor) {
    sbTable.append("<table ");
    // Align codes 1, 2 and 3 map to left, right and center. Any other code writes no align
    // attribute, and the browser default applies.
    switch (align) {
      case 1:
        sbTable.append("align=\"left\" ");
        break;
      case 2:
        sbTable.append("align=\"right\" ");
        break;
      case 3:
        sbTable.append("align=\"center\" ");
        break;
      default:
        // none
    }
    // Border, cellpadding and cellspacing are each written only when zero or more. A negative
    // argument leaves that attribute out, while zero is still written explicitly.
    if(border >= 0) {
        sbTable.append("border=\"");
        sbTable.append(border);
        sbTable.append("\" ");
    }
    if(cellPadding >= 0) {
        sbTable.append("cellpadding=\"");
        sbTable.append(cellPadding);
        sbTable.append("\" ");
    }
    if(cellSpacing >= 0) {
        sbTable.append("cellspacing=\"");
        sbTable.append(cellSpacing);
        sbTable.append("\" ");
    }
    // Format 1 writes the width as a bare number and format 2 adds a percent sign. Any other
    // format leaves out the width even when a width value was passed.
    if(widthFormat == 1) {
        sbTable.append("width=\"");
        sbTable.append(width);
        sbTable.append("\" ");
    } else if(widthFormat == 2) {
        sbTable.append("width=\"");
        sbTable.append(width);
        sbTable.append("%\" ");
    }
    if (bgcolor != null) {
        // Integer.toString with radix 16 gives lowercase hex with no padding, so a component of 10
        // becomes "a" and 200 becomes "c8".
        String red = Integer.toString(bgcolor.getRed(), 16);
        String green = Integer.toString(bgcolor.getGreen(), 16);
        String blue = Integer.toString(bgcolor.getBlue(), 16);


        // ensure each value takes two bytes of hex!
        if (red.length() < 2) {
            // Single-digit components get a leading zero so the colour always has six hex digits.
            // Example: RGB(10, 200, 5) gives "a", "c8" and "5", which become #0ac805.
            red = "0" + red;
        }

        if (green.length() < 2) {
            green = "0" + green;
        }

        if (blue.length() < 2) {
            blue = "0" + blue;
        }

        sbTable.append("bgcolor=\"");
        sbTable.append("#");
        sbTable.append(red);
        sbTable.append(green);
        sbTable.append(blue);
        sbTable.append("\" ");
    }
    // Every attribute append above ends with a space, so the tag closes as, for example, <table
    // border="1" > with a space before the bracket.
    sbTable.append(">");
  }


  /**
   * This utility method deletes a row from a table
   * @param htmlPane JTextPane htmlPane.
   * @param htmlDoc HTMLDocument htmlDoc.
   */
  public static void deleteRow(JTextPane htmlPane, HTMLDocument htmlDoc)
  {
     log.trace("enter delRow(JTextPane htmlPane, HTMLDocument htmlDoc)");
     // The search starts from the leaf element at the caret and climbs until the current element's
     // parent is a tr.
     Element ancestor=htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
     while((ancestor.getParentElement() != null) && (!ancestor.getParentElement().getName().equalsIgnoreCase("tr")))
     {
         ancestor = ancestor.getParentElement();
     }

     // If the climb reached the root without finding a tr, the caret is not inside a table row and
     // nothing is removed.
     if(ancestor.getParentElement() !=null && ancestor.getParentElement().getName().equalsIgnoreCase("tr"))
     {
          Element rowElement=ancestor.getParentElement();
          try {
              // The row is deleted by removing its whole character range, from its start offset
              // for its full length. Any exception is logged as a warning and is not rethrown.
              htmlDoc.remove(rowElement.getStartOffset(), rowElement.getEndOffset()-rowElement.getStartOffset());
          }
          catch(Exception e) {
              log.warn("Caught exception while removing table row.", e);
          }

     }
  }

  /**
   * This utility method deletes a column from a table
   * @param htmlPane JTextPane htmlPane.
   * @param htmlDoc HTMLDocument htmlDoc.
   */
  public static void deleteColumn(JTextPane htmlPane, HTMLDocument htmlDoc)
  {
     log.trace("enter delCol(JTextPane htmlPane, HTMLDocument htmlDoc)");
     Element cell=htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
     // The climb from the caret's leaf element stops at the child of the nearest td or th. This
     // leaves cell one level below the table cell.
     while((cell.getParentElement() != null) && (!cell.getParentElement().getName().equalsIgnoreCase("td") && !cell.getParentElement().getName().equalsIgnoreCase("th")))
     {
         cell = cell.getParentElement();
     }

     if(cell.getParentElement() !=null && (cell.getParentElement().getName().equalsIgnoreCase("td") || cell.getParentElement().getName().equalsIgnoreCase("th")))
     {
          cell=cell.getParentElement();
          Element row=cell.getParentElement();
          int i;
          // This finds the child index i of the cell within its row. It is a position among
          // children, not a column offset, so colspans in earlier cells are not taken into
          // account.
          for(i=0;row.getElement(i)!= cell;i++){}
          // A second climb from the caret finds the enclosing table element, independently of the
          // cell found above.
          Element table=htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
          while(
              ((table.getParentElement() != null) &&
                  (!table.getParentElement().getName().equalsIgnoreCase("table"))))
          {
              table = table.getParentElement();
          }
          if(table.getParentElement() !=null)
          {
            table=table.getParentElement();
            // Rows are visited from last to first. Each row with more than i children gives up its
            // child at index i, and shorter rows are skipped.
            int rowCount = table.getElementCount() - 1;
            // The array is sized to the table's child count, which bounds how many cells can be
            // collected because each row gives at most one.
            Element[] cellElements = new Element[table.getElementCount()];
            int index = 0;
            for (;rowCount >= 0 ;rowCount--) {
                Element rowElement = table.getElement(rowCount);
                if (rowElement.getElementCount() > i) {
                    cellElements[index] = rowElement.getElement(i);
                    index++;
                }
            }
            // index is stepped back to the last filled slot, so the loop covers exactly the
            // collected cells and calls removeCell once for each. Cells are removed in the order
            // collected, from the bottom row upward.
            index--;
            for (int j = 0; j <= index; j++) {
                removeCell(cellElements[j], htmlPane, htmlDoc);
            }
          }
     }
  }

  /**
   * This utility method deletes a cell from a table
   * @param handler EditorCommandHandler.
   * @param htmlPane JTextPane htmlPane.
   * @param htmlDoc HTMLDocument htmlDoc.
   */
  public static void deleteCell(EditorCommandHandler handler, JTextPane htmlPane, HTMLDocument htmlDoc)
  {
     log.trace("delCell(JTextPane htmlPane, HTMLDocument htmlDoc)");

     // The caret is cast to TableSelectionCaret, so the pane must use that caret type; any other
     // caret throws ClassCastException here.
     TableSelectionCaret caret = (TableSelectionCaret) htmlPane.getCaret();
     // In cell mode the whole selected set goes through deleteCells. Otherwise only the one cell
     // around the caret is removed.
     if (caret.isCellMode()) {
         deleteCells(handler, caret.getSelectedCells(), htmlPane, htmlDoc);
     }
     else {
         Element cell=htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
         // Outside cell mode, the td or th around the caret is removed.
         while(cell != null && !cell.getName().equalsIgnoreCase("td") && !cell.getName().equalsIgnoreCase("th"))
         {
             cell = cell.getParentElement();
         }

         // removeCell rebuilds the enclosing row without this cell, or removes the row if the cell
         // covers it entirely.
         removeCell(cell, htmlPane, htmlDoc);
     }
  }

  /**
   * Removes all cells in the supplied set.
   *
   * @param handler Used to look up editor settings.
   * @param cells The cells to remove.
   * @param pane The pane.
   * @param doc The doc.
   */
  protected static void deleteCells(EditorCommandHandler handler, Collection cells, JTextPane pane, HTMLDocument doc) {
    // Tracks cells already written out by the loop below, so each cell is handled at most once.
    Set cellsUpToDate = new HashSet();

    // An empty selection returns at once and leaves the document untouched.
    if (cells.size() == 0) {
        return;
    }
    else {
        // sort the cells to iterate over elements in a particular order

        Collection cellsSorted = new TreeSet(new Comparator() {
            // Cells are ordered by start offset, so the loop walks the table from front to back.
            // Because the TreeSet uses this comparator for equality, two cells with the same start
            // offset count as one and only the first one added is kept.
            public int compare(Object o1, Object o2) {
                final Element e1 = (Element) o1;
                final Element e2 = (Element) o2;
                return e1.getStartOffset() - e2.getStartOffset();
            }
        });
        cellsSorted.addAll(cells);

        // get the first cell and row

        Iterator itSelectedCells = cellsSorted.iterator();

        // The first cell in document order is the starting point. Its enclosing tr and then its
        // table are found by walking up the parents and comparing the tag name attribute.
        Element current = (Element) itSelectedCells.next();
        Element row = current.getParentElement();
        while (row != null && row.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TR) {
            row = row.getParentElement();
        }
        Element table = row.getParentElement();
        while (table != null && table.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TABLE) {
            table = table.getParentElement();
        }
        // startOffsetBody marks where the next slice of kept HTML begins. It starts at the table
        // start and is moved to the end of each removed cell.
        int startOffsetBody = table.getStartOffset();

        // newTableParts accumulates the rebuilt table HTML. Every stretch between removed cells is
        // copied into it, and the removed cells are left out.
        StringBuffer newTableParts = new StringBuffer();

        try {
            while (true) {
                if (!cellsUpToDate.contains(current)) {
                    StringWriter swElementHTMLContent = new StringWriter();
                    // The document HTML is written from startOffsetBody up to the end of the
                    // current cell. This slice still contains the cell being removed, which is cut
                    // off below.
                    FilteredHtmlWriter hiddenHTMLWriter = new FilteredHtmlWriter(swElementHTMLContent, doc, startOffsetBody, current.getEndOffset() - startOffsetBody);
                    hiddenHTMLWriter.write();

                    String html = swElementHTMLContent.toString();

                    // remove html etc tags
                    html = hiddenHTMLWriter.stripOuterTags(html, FilteredHtmlWriter.getAncestorNames(table.getParentElement()));

                    // appendCellPrefix adds any markup between the opening tag of the rebuilt
                    // ancestor and the slice's first cell. Without it, that markup would be lost
                    // by the substring below, which starts after the first <tr.
                    appendCellPrefix(doc, table.getParentElement(), startOffsetBody, newTableParts, html);

                    // keep the content after the first <tr> tag up to the last cell
                    int preRowOffset = html.indexOf(">", html.indexOf("<tr")) + 1;
                    // postRowOffset is the start of the last td or th tag in the slice, which is
                    // the cell being removed, so everything before it is kept. Example: the slice
                    // "<tr><td>a</td><td>b</td>" keeps "<td>a</td>" when the second cell is being
                    // removed.
                    int postRowOffset = Math.max(html.lastIndexOf("<td"), html.lastIndexOf("<th"));
                    newTableParts.append(html.substring(preRowOffset, postRowOffset));

                    // close down elements up to the end of the section we want to keep
                    Element descendent = current;
                    // Closing tags are added for each ancestor whose last child is the removed
                    // cell or an ancestor already closed. This is needed because the copied text
                    // stops before those closing tags. Example: removing a row's last cell appends
                    // </tr>. If that row is also the table's last row, </table> follows and the
                    // climb stops at the table.
                    Element ancestor = descendent.getParentElement();
                    while (ancestor != null && ancestor.getElementCount() > 0 && ancestor.getElement(ancestor.getElementCount() - 1) == descendent) {
                        newTableParts.append("</");
                        newTableParts.append(ancestor.getName());
                        newTableParts.append(">");

                        descendent = ancestor;
                        ancestor = ancestor.getParentElement();

                        if (descendent == table) {
                            break;
                        }
                    }
                    // move to the end of the element to be removed
                    startOffsetBody = current.getEndOffset();
                    cellsUpToDate.add(current);
                }

                // The loop moves to the next selected cell in offset order. After the last one it
                // ends, and the rest of the table is copied below.
                if (itSelectedCells.hasNext()) {
                    current = (Element) itSelectedCells.next();
                }
                else {
                    break;
                }
            }

            // copy the last part of the table

            if (table.getEndOffset() > startOffsetBody) {
                // Content remains after the last removed cell, so the tail from startOffsetBody to
                // the table end is written out, prefixed and appended.
                StringWriter swElementHTMLContent = new StringWriter();
                FilteredHtmlWriter hiddenHTMLWriter = new FilteredHtmlWriter(swElementHTMLContent, doc, startOffsetBody, table.getEndOffset() - startOffsetBody);

                hiddenHTMLWriter.write();

                String html = swElementHTMLContent.toString();

                // remove html etc tags
                html = hiddenHTMLWriter.stripOuterTags(html, FilteredHtmlWriter.getAncestorNames(table.getParentElement()));

                // For the tail, the prefix search stops at the table itself instead of at the
                // table's parent.
                appendCellPrefix(doc, table, startOffsetBody, newTableParts, html);

                // keep the content after the first <tr> tag up to and including the closing </table> tag
                newTableParts.append(html.substring(html.indexOf(">", html.indexOf("<tr")) + 1, html.indexOf(">", html.indexOf("</table")) + 1));
            }
            else {
                // No content follows the last removed cell, so the table may still be open.
                // Closing tags are added depending on how the buffer ends.
                String strNewTableParts = newTableParts.toString();
                // recover bad tables

                if (strNewTableParts.endsWith("</tr>")) {
                    // The buffer ends with a closed row, so only the table needs closing.
                    newTableParts.append("</table>");
                }
                else if (strNewTableParts.endsWith("</td>")) {
                    // The buffer ends after a cell inside an open row, so both the row and the
                    // table are closed.
                    newTableParts.append("</tr></table>");
                }
                else if (strNewTableParts.indexOf("<tr") >= 0) {
                    // The text after the last row opening. With no "<td" or "<th" in it the row is empty,
                    // so it is cut off and a "</table>" appended.
                    String lastFragment = strNewTableParts.substring(strNewTableParts.lastIndexOf("<tr") + 1);
                    // endTable records whether the ancestor-closing loop already wrote </table>.
                    boolean endTable = strNewTableParts.endsWith("</table>");
                    if (indexOfCell(lastFragment, 0) < 0) {
                        // remove the last row, which has no cells
                        newTableParts.setLength(strNewTableParts.lastIndexOf("<tr"));
                        // After the buffer is cut back, it no longer ends with </table>, so the
                        // closing tag is added below.
                        endTable = false;
                    }
                    if (!endTable) {
                        newTableParts.append("</table>");
                    }

                }
            }

            // build html for entire table
            String tableHTMLContent = newTableParts.toString();
            // When no td or th is left in the rebuilt HTML, the table is not written back empty;
            // it is replaced or removed as a whole instead.
            if (indexOfCell(tableHTMLContent, 0) < 0) {
                // Unless the htmlFilter.encloseText setting is "false", compared without regard to
                // case, the empty table is replaced by an empty paragraph.
                if (!handler.getDocumentSource().getValue("htmlFilter.encloseText").equalsIgnoreCase("false")) {
                    tableHTMLContent = "<p></p>";
                }
                else {
                    // don't erase content
                    if (table.getParentElement().getName().equalsIgnoreCase("body") && table.getParentElement().getElement(table.getParentElement().getElementCount() - 1) == table) {
                        // The table is the last child of body, so the body is rewritten from its
                        // own HTML cut just before the last <table. This drops the table and keeps
                        // the rest of the body.
                        Element bodyEle = table.getParentElement();

                        try {
                            Element savBody = bodyEle;
                            int iBody = bodyEle.getStartOffset();
                            int ieBody = bodyEle.getEndOffset();
                            StringWriter swBodyContent = new StringWriter();
                            FilteredHtmlWriter hiddenHTMLWriterBody = new FilteredHtmlWriter(swBodyContent, doc, iBody, ieBody - iBody);
                            hiddenHTMLWriterBody.write();
                            String strBodyContent = swBodyContent.toString();

                            String strBodyContentMinusTable;
                            // The kept text runs from the last <body up to the last <table, found
                            // in a lowercased copy so tag case does not matter. When there is no
                            // <body tag, the body is replaced with an empty string.
                            if (strBodyContent.toLowerCase().indexOf("<body") >= 0) {
                                strBodyContentMinusTable = strBodyContent.substring(strBodyContent.toLowerCase().lastIndexOf("<body"),
                                        strBodyContent.toLowerCase().lastIndexOf("<table"));
                            }
                            else {
                                strBodyContentMinusTable = "";
                            }
                            // setOuterHTML replaces the body element itself. The method then
                            // returns at once, so the later setOuterHTML on the table is never
                            // reached.
                            doc.setOuterHTML(savBody, strBodyContentMinusTable);
                            return;
                        }
                        catch (Exception e) {
                            System.err.println("Error while inserting a <br />.");
                            e.printStackTrace();
                            return;
                        }
                    }

                    else {
                        // In any other position, the table's whole range is selected and replaced
                        // with nothing through the pane.
                        pane.setSelectionStart(table.getStartOffset());
                        pane.setSelectionEnd(table.getEndOffset());
                        pane.replaceSelection("");
                        return;
                    }
                }
            }
            // The table element is replaced by the rebuilt HTML in a single call.
            doc.setOuterHTML(table, tableHTMLContent);
        }

        catch (Exception e) {
            // Any failure while building or writing the rebuilt table is logged as an error and
            // not rethrown.
            log.error("Failed to delete cells.", e);
        }
    }
  }

  /**
   * Some table cells are not simple - the text content may be in the top table element, but we're interested in part of the text content.
   *
   * @param doc The document.
   * @param row The element at which the search for the enclosing ancestor stops.
   * @param startOffset The offset of the text which appears within the top table element.
   * @param newTableParts The buffer we are writing.
   * @param html The html we are going to append.
   */
  private static void appendCellPrefix(HTMLDocument doc, Element row, int startOffset, StringBuffer newTableParts, String html) {
    // The search starts at the paragraph element at startOffset and climbs to the nearest td or
    // th.
    Element cell = doc.getParagraphElement(startOffset);
    AttributeSet attributeSet = cell.getAttributes();
    while (cell != null && attributeSet.getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TD && attributeSet.getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TH) {
        cell = cell.getParentElement();
        if (cell == null) {
            break;
        }
        attributeSet = cell.getAttributes();
    }
    // From that cell, the climb below finds the outermost element that starts with this cell,
    // stopping at row.
    Element ancestor = cell.getParentElement();
    // climb while the element is the first child of its parent
    while (ancestor != null && ancestor.getElementCount() > 0 && ancestor.getElement(0) == cell && cell != row) {
        cell = ancestor;
        ancestor = ancestor.getParentElement();
    }
    // rebuiltElement is the parent where the climb stopped, and the first opening tag with its
    // name is looked for in html.
    Element rebuiltElement = cell.getParentElement();
    // Keep the HTML between the opening tag of that rebuilt element and its first cell, so
    // content ahead of the cell is not lost.
    if (html.indexOf(new StringBuffer().append("<").append(rebuiltElement.getName()).toString()) >= 0 && indexOfCell(html, 0) >= 0) {
        // ini is the index just past the first opening tag with that name, and the text from there
        // to the next td or th is appended. Example: for "<table
        // border=1><caption>x</caption><tr><td>" with a table as rebuiltElement,
        // "<caption>x</caption><tr>" is appended.
        int ini = html.indexOf(">", html.indexOf(new StringBuffer().append("<").append(rebuiltElement.getName()).toString())) + 1;
        if (ini >= 0 && indexOfCell(html, ini) >= 0) {
            newTableParts.append(html.substring(ini, indexOfCell(html, ini)));
        }
    }
  }

  /**
   * The index of the first "<td" or "<th" in the html from the given index on, or -1.
   */
  private static int indexOfCell(String html, int fromIndex) {
    int td = html.indexOf("<td", fromIndex);
    int th = html.indexOf("<th", fromIndex);
    // When both tags occur, the smaller index wins; when only one occurs, that index is returned;
    // when neither occurs, the result is -1. Example: td at 10 and th at 4 gives 4, and td at -1
    // with th at 7 gives 7.
    return (td < 0 || (th >= 0 && th < td)) ? th : td;
  }

  /**
   * This utility method removes a cell from an HTMLDocument.
   * @param cell Element - acts as a helper for removing the cell
   * @param htmlPane JTextPane - the element that the content revolves around, used for updating the caret position
   * @param htmlDoc HTMLDocument - contains all the html content.
   */
  protected static void removeCell(Element cell, JTextPane htmlPane, HTMLDocument htmlDoc)
  {
          // Keep track of the caret location as best we can.
          int caretPos = htmlPane.getCaretPosition();

          // Only a td or th that has a parent is handled. Any other element is ignored and the
          // caret is left alone.
          if((cell.getParentElement() !=null) && (cell.getName().equalsIgnoreCase("td") || cell.getName().equalsIgnoreCase("th")))
          {
              // The row is rebuilt as HTML from the parts before and after the cell, then written
              // back in place of the old row.
              Element rowElement = cell.getParentElement();
              try {
                  String rebuiltCellElement = "";

                  if (rowElement.getStartOffset() != cell.getStartOffset()) { // row starts before cell
                      StringWriter swElementHTMLContent = new StringWriter();
                      // The HTML from the row start to the cell start is written and the outer
                      // ancestor tags are stripped. Everything from its last "</" on is then cut
                      // off. Example: "<tr><td>a</td></tr>" becomes "<tr><td>a</td>", which the
                      // part after the cell continues.
                      FilteredHtmlWriter hiddenHTMLWriter = new FilteredHtmlWriter(swElementHTMLContent, htmlDoc, rowElement.getStartOffset(), cell.getStartOffset() - rowElement.getStartOffset());
                      hiddenHTMLWriter.write();

                      String html = swElementHTMLContent.toString();

                      // remove html etc tags
                      html = hiddenHTMLWriter.stripOuterTags(html, FilteredHtmlWriter.getAncestorNames(rowElement));
                      html = html.substring(0, html.lastIndexOf("</"));
                      rebuiltCellElement += html;
                  }

                  if (rowElement.getEndOffset() != cell.getEndOffset()) {   // row ends after cell
                      StringWriter swElementHTMLContent = new StringWriter();
                      // The HTML from the cell end to the row end is written. When a prefix
                      // already exists, the suffix loses everything up to its first >. Example:
                      // the prefix "<tr><td>a</td>" and the suffix "<tr><td>c</td></tr>" join as
                      // "<tr><td>a</td><td>c</td></tr>".
                      FilteredHtmlWriter hiddenHTMLWriter = new FilteredHtmlWriter(swElementHTMLContent, htmlDoc, cell.getEndOffset(), rowElement.getEndOffset() - cell.getEndOffset());
                      hiddenHTMLWriter.write();
                      String html = swElementHTMLContent.toString();
                      // remove html etc tags
                      html = hiddenHTMLWriter.stripOuterTags(html, FilteredHtmlWriter.getAncestorNames(rowElement));
                      if (!rebuiltCellElement.equals("")) {
                          html = html.substring(html.indexOf(">") + 1);
                      }
                     rebuiltCellElement += html;
                  }

                  // This expression reduces to the cell's start offset, so the caret ends up where
                  // the removed cell began.
                  caretPos = caretPos - (caretPos - cell.getStartOffset());

                  // When neither part exists, the cell covered the row's whole range, so the row
                  // itself is removed. Otherwise the row is replaced and the widths are
                  // recomputed.
                  if (rebuiltCellElement.equalsIgnoreCase("")) {
                      htmlDoc.remove(rowElement.getStartOffset(), rowElement.getEndOffset()-rowElement.getStartOffset());
                  }
                  else {
                      htmlDoc.setOuterHTML(rowElement, rebuiltCellElement);
                      // The caret is set before adjustCellWidths because that method finds the
                      // table from the caret position.
                      htmlPane.setCaretPosition(caretPos);
                      adjustCellWidths(htmlPane, htmlDoc);
                  }

              } catch(Exception e) {
                  System.err.println("Exception thrown while removing a cell");
                  e.printStackTrace();
              }

          }
  }
  /**
   * This utility method inserts a new cell after the cell containing the caret.
   * @param htmlPane JTextPane htmlPane.
   * @param htmlDoc HTMLDocument htmlDoc.
   */
  public static void insertCell(JTextPane htmlPane, HTMLDocument htmlDoc)
  {
     // The climb from the caret's leaf element stops at the child of the nearest td or th.
     Element cell=htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
     while((cell.getParentElement() != null) && (!cell.getParentElement().getName().equalsIgnoreCase("td") && !cell.getParentElement().getName().equalsIgnoreCase("th")))
     {
         cell = cell.getParentElement();
     }

     if(cell.getParentElement() !=null && (cell.getParentElement().getName().equalsIgnoreCase("td") || cell.getParentElement().getName().equalsIgnoreCase("th")))
     {
         // rowElement here holds the enclosing td or th; the new empty cell goes right after it.
         Element rowElement = cell.getParentElement();
         try {
             // insertAfterEnd places the new empty cell as the next sibling of the current cell.
             // No colspan, rowspan or width is copied onto it.
             htmlDoc.insertAfterEnd(rowElement, "<td></td>");
         }
         catch (Exception e) {
             log.error("Exception while inserting a new cell.", e);
         }
         // Widths are recomputed even when the insertion threw, since this call is outside the try
         // block. It has an effect only when the table has a width attribute.
         adjustCellWidths(htmlPane, htmlDoc);
     }
  }


  /**
   * Adjust the TD elements after a cell operation.
   *
   * @param htmlPane JTextPane htmlPane.
   * @param htmlDoc HTMLDocument htmlDoc.
   */
  protected static void adjustCellWidths(JTextPane htmlPane, HTMLDocument htmlDoc) {
    log.trace("enter adjustCellWidths(JTextPane htmlPane, HTMLDocument htmlDoc)");

    int maxColumns = 0;
    // The table is found by climbing from the caret's leaf element, so the caret must be inside
    // the table whose widths are adjusted.
    Element ancestor = htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
    while ((ancestor.getParentElement() != null) && (!ancestor.getParentElement().getName().equalsIgnoreCase("table")))
    {
         ancestor = ancestor.getParentElement();
    }

    if (ancestor.getParentElement() !=null) {
        Element tableElement = ancestor.getParentElement();
        AttributeSet attributes = tableElement.getAttributes();
        // only adjust the cells when the table has a width
        if (attributes.getAttribute(HTML.Attribute.WIDTH) != null) {
            // First pass: the column count is the largest value, over all rows, of the last
            // child's column offset plus its colspan. Example: a row whose last cell is at offset
            // 2 with colspan 2 counts as 4 columns.
            for (int i = 0; i < tableElement.getElementCount(); i++) {
                Element rowElement = tableElement.getElement(i);
                Element lastCell = rowElement.getElement(rowElement.getElementCount() - 1);
                if (TableMap.isTableElement(lastCell)) {
                    int columnOffset = getColumnOffset(rowElement, lastCell);
                    int cols = columnOffset + getColspan(lastCell);
                    if (cols > maxColumns) {
                        maxColumns = cols;
                    }
                }
            }
            // Widths are split as in createTable, with integer division followed by one percent
            // added to the leftmost columns until the sum is 100. Example: 6 columns give 16 each,
            // 96 in all, so the first four become 17.
            int roundedDown = Math.round(100 / maxColumns);
            int[] cellWidth = new int[maxColumns];
            for (int i = 0; i < cellWidth.length; i++) {
                cellWidth[i] = roundedDown;
            }
            int add1ToNoCols = 100 - ((roundedDown) * maxColumns);
            int i = 0;
            while (add1ToNoCols > 0) {
                cellWidth[i] = cellWidth[i] + 1;
                i++;
                add1ToNoCols--;
            }

            // Second pass: every child that TableMap.isTableElement accepts gets a new percentage
            // width summed from the columns it covers.
            for (int row = 0; row < tableElement.getElementCount(); row++) {
                Element rowElement = tableElement.getElement(row);
                for (int cell = 0; cell < rowElement.getElementCount(); cell++) {
                    Element cellElement = rowElement.getElement(cell);
                    if (TableMap.isTableElement(cellElement)) {
                        // col starts at the cell's column offset, so a cell takes the widths of the
                        // columns it covers. Example: with 3 columns (34, 33, 33), colspan 2 from
                        // the first column gives 34 + 33 = 67%.
                        int col = getColumnOffset(rowElement, cellElement);
                        int newWidth = 0;
                        for (int colspan = 0; colspan < getColspan(cellElement); colspan++) {
                            newWidth = newWidth + cellWidth[col];
                            col++;
                        }
                        // The document must be a LorvoriaHTMLDocument. Both the HTML width and the
                        // CSS width are dropped and a single HTML percentage width is set, so no
                        // style width is left beside the new value.
                        LorvoriaHTMLDocument lorvoriaHTMLDocument = (LorvoriaHTMLDocument)htmlDoc;
                        List attributesToDelete = new ArrayList(2);
                        attributesToDelete.add(HTML.Attribute.WIDTH);
                        attributesToDelete.add(CSS.Attribute.WIDTH);
                        SimpleAttributeSet newAttributes = new SimpleAttributeSet();
                        newAttributes.addAttribute(HTML.Attribute.WIDTH, new StringBuffer().append(newWidth).append("%").toString());
                       lorvoriaHTMLDocument.replaceElementAttributes(cellElement, newAttributes, attributesToDelete);

                        col++;
                    }
                }
            }
        }
    }
  }


  /**
   * Inserts a number of rows into a table relative to the specified element
   * containing the caret.
   *
   * @param htmlPane JTextPane htmlPane.
   * @param htmlDoc HTMLDocument htmlDoc.
   * @param vPos int vPos.
   * @param numRows int numRows.
   */
  public static void insertRow(JTextPane htmlPane, HTMLDocument htmlDoc, int vPos, int numRows)
  {
     log.trace("enter insertRow(JTextPane htmlPane, HTMLDocument htmlDoc, int vPos, int numRows)");
     // This climb starts from the paragraph element at the caret rather than the character
     // element, and stops when the parent is a tr.
     Element ele=htmlDoc.getParagraphElement(htmlPane.getCaretPosition());
     while((ele.getParentElement() != null) && (!ele.getParentElement().getName().equalsIgnoreCase("tr")))
     {
         ele = ele.getParentElement();
     }

     if(ele.getParentElement() !=null && ele.getParentElement().getName().equalsIgnoreCase("tr"))
     {
         Element rowElement=ele.getParentElement();

         // The new rows copy the caret row's cell count and colspans, but not its content,
         // rowspans or other attributes.
         String newRows = buildRows(rowElement, numRows);

         try {

             // vPos 0 inserts the new rows above the caret's row, and any other value inserts them
             // below it.
             if (vPos == 0) {
                 htmlDoc.insertBeforeStart(rowElement, newRows);
             }
             else
             {
                 htmlDoc.insertAfterEnd(rowElement, newRows);
             }
         }
         catch(Exception e) {
             System.err.println("Exception while inserting a new cell.");
             e.printStackTrace();
         }
         // Widths are recomputed after the insertion, even if the insertion threw.
         adjustCellWidths(htmlPane, htmlDoc);
     }
  }


  /**
   * Builds the HTML for a number of empty rows matching the cells of a template row.
   * @param tr  Element input. This is used as a pattern to create templates for new rows.
   * @param num int The number of rows to build.
   * @return String
   */
   protected static String buildRows(Element tr, int num)
   {
     log.trace("enter buildRows(Element tr, int num)");
     StringBuffer newRows=new StringBuffer();


     // Each of the num rows gets one empty td for each template child that TableMap.isTableElement
     // accepts, and a colspan above 1 is copied. Example: a template with cells of colspan 1 and 3
     // and num 2 yields <tr><td></td><td colspan="3"></td></tr> twice. A num of zero or less
     // yields an empty string.
     for(int i=0;i< num;i++)
     {
       newRows.append("<tr>");
       for(int j=0;j < tr.getElementCount();j++)
       {
         Element cell = tr.getElement(j);
         if (TableMap.isTableElement(cell))
         {
           newRows.append("<td");
           int colSpan = getColspan(cell);
           if (colSpan > 1)
           {
             newRows.append(" colspan=\"");
             newRows.append(colSpan);
             newRows.append("\"");
           }
           newRows.append("></td>");
         }
       }

       newRows.append("</tr>");
     }
     return newRows.toString();
   }



   /**
    * Insert one or more columns.
    *
    * @param htmlPane JTextPane htmlPane.
    * @param htmlDoc HTMLDocument htmlDoc.
    * @param hPos int hPos.
    * @param numCols int numCols.
    */
   public static void insertColumn(JTextPane htmlPane, HTMLDocument htmlDoc, int hPos, int numCols)
   {
         log.trace("enter insertColumn(JTextPane htmlPane, HTMLDocument htmlDoc, int hPos, int numCols)");

         // The climb from the caret's leaf element stops at the child of the nearest td or th.
         Element ele=htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
         while((ele.getParentElement() != null) && (!ele.getParentElement().getName().equalsIgnoreCase("td") && !ele.getParentElement().getName().equalsIgnoreCase("th")))
         {
             ele = ele.getParentElement();
         }

         if(ele.getParentElement() !=null && (ele.getParentElement().getName().equalsIgnoreCase("td") || ele.getParentElement().getName().equalsIgnoreCase("th")))
         {
            Element refCell = ele.getParentElement();
            // refCellOffset is the column offset of the caret's cell, which is the sum of the
            // colspans of the cells before it in its row.
            int refCellOffset = getColumnOffset(refCell.getParentElement(), refCell);
            // This climbs from the cell to the element whose parent is the table, so the cell must
            // have a table ancestor for the loop to end.
            while(!refCell.getParentElement().getName().equalsIgnoreCase("table"))
            {
                refCell = refCell.getParentElement();
            }
            Element tableElement = refCell.getParentElement();
            Element aboveCell = tableElement;
            // Each row is scanned for a cell that starts exactly at refCellOffset, and the new
            // cells are inserted next to that cell.
            for (int elementNo = 0; elementNo < tableElement.getElementCount(); elementNo++) {
                Element rowElement = tableElement.getElement(elementNo);
                if (TableMap.isTableElement(rowElement)) {
                    Element row = null;
                    int i = 0;
                    for (; i < rowElement.getElementCount(); i++) {
                        if (TableMap.isTableElement(rowElement.getElement(i))) {
                            int offset = getColumnOffset(rowElement, rowElement.getElement(i));
                            if (offset == refCellOffset) {
                                row = rowElement.getElement(i);
                                break;
                            }
                            else if (offset > refCellOffset || i == rowElement.getElementCount() - 1){
                                // widen the cell spanning the new column instead
                                Element cell;
                                // If the offset jumped past the reference column, the previous
                                // cell spans it. If the row ended before reaching it, the last
                                // cell is used. That cell's colspan grows by numCols, changed
                                // directly on its attribute set under the write lock.
                                if (offset > refCellOffset)
                                    cell = rowElement.getElement(i - 1);
                                else
                                    cell = rowElement.getElement(i);
                                LorvoriaHTMLDocument ephoxdoc = (LorvoriaHTMLDocument)htmlDoc;
                                try {
                                    ephoxdoc.lockWrite();
                                    MutableAttributeSet mat = (MutableAttributeSet)cell.getAttributes();
                                    mat.addAttribute(HTML.Attribute.COLSPAN, String.valueOf(getColspan(cell) + numCols));
                                }
                                finally {
                                    // unlockWrite is in a finally block, so the lock is released
                                    // even if the attribute change throws.
                                    ephoxdoc.unlockWrite();
                                }
                                break;
                            }
                        }
                    }

                    // row holds the matching cell, not a row. It stays null when a spanning cell
                    // in that row was widened instead.
                    if (row != null) {
                        String newRows = "";

                        for(int j=0;j < numCols;j++)
                        {
                            // numCols empty cells are built into one string and inserted in a
                            // single call.
                            newRows = new StringBuffer().append(newRows).append("<td></td>").toString();
                        }
                        try {
                            // hPos 0 inserts the new cells before the matching cell, and any other
                            // value inserts them after it.
                            if (hPos == 0) {
                                htmlDoc.insertBeforeStart(row, newRows);
                            }
                            else {
                                htmlDoc.insertAfterEnd(row, newRows);
                            }
                        }

                       catch(Exception e) {
                            System.err.println("Exception while inserting a new col.");
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Widths are recomputed once, after every row has been handled.
            adjustCellWidths(htmlPane, htmlDoc);
       }
   }



  /**
   * Get the table properties from the element.
   * @param htmlPane JTextPane htmlPane.
   * @param htmlDoc HTMLDocument htmlDoc.
   * @return Hashtable
   */
  public static Hashtable getTableProperties(JTextPane htmlPane, HTMLDocument htmlDoc)
  {

    // When the caret is not in a table, the returned Hashtable is empty.
    Hashtable htTable = new Hashtable(20);
    Element ele=htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
    while((ele.getParentElement() != null) && (!ele.getParentElement().getName().equalsIgnoreCase("table")))
    {
        ele = ele.getParentElement();
    }

    if(ele.getParentElement() !=null && ele.getParentElement().getName().equalsIgnoreCase("table"))
    {
        Element tableElement=ele.getParentElement();
        AttributeSet settings = tableElement.getAttributes();
        Enumeration allAttributes = settings.getAttributeNames();
        while(allAttributes.hasMoreElements())
        {
              Object currentKey = allAttributes.nextElement();
              Object currentValue =settings.getAttribute(currentKey);
              // Every attribute except the element name is copied with both key and value
              // converted through toString, so callers look settings up by their string names.
              if(!currentKey.toString().equalsIgnoreCase("name")) {
                  htTable.put(currentKey.toString(), currentValue.toString());
              }
        }
    }
    // An "ephoxid" entry is always removed before returning. With the value "emptyborder", border
    // is reported as "0"; with any other value, the border entry is dropped as well.
    if (htTable.containsKey("ephoxid")) {
        String lorvoriaIDVal = htTable.get("ephoxid").toString();
        if (lorvoriaIDVal.equalsIgnoreCase("emptyborder") ) {
            htTable.remove("ephoxid");
            htTable.remove("border");
            htTable.put("border", "0");
        }
        else {
            htTable.remove("ephoxid");
            htTable.remove("border");
        }
    }
    return htTable;
  }


  /**
   * set the Table properties given the hashtable newSettings which contains the new properties
   * @param htmlPane JTextPane
   * @param htmlDoc LorvoriaHTMLDocument
   * @param hNewSettings Hashtable
   */
  public static void setTableProperties(JTextPane htmlPane, LorvoriaHTMLDocument htmlDoc, Hashtable hNewSettings)
  {
    log.trace("enter setTableProp(JTextPane htmlPane, HTMLDocument htmlDoc, Hashtable hNewSettings)");
    // The caret's leaf element is climbed until its parent is a table, and nothing happens if no
    // table is found.
    Element ele = htmlDoc.getCharacterElement(htmlPane.getCaretPosition());
    while ((ele.getParentElement() != null) && (!ele.getParentElement().getName().equalsIgnoreCase("table"))) {
      ele = ele.getParentElement();
    }
    if (ele.getParentElement() != null && ele.getParentElement().getName().equalsIgnoreCase("table")) {


        Element tableElement = ele.getParentElement();
        AttributeSet settings = tableElement.getAttributes();
        Enumeration allAttributes = settings.getAttributeNames();

        // allKeys collects every current attribute key except the element name. It is handed to
        // replaceElementAttributes together with the new set, in the same position where other
        // callers pass the attributes to delete.
        List allKeys = new LinkedList();
        while (allAttributes.hasMoreElements())
        {
            Object currentKey = allAttributes.nextElement();
            if(currentKey != AttributeSet.NameAttribute) {
                allKeys.add(currentKey);
            }
        }

        Enumeration newSetEnum = hNewSettings.keys();


        MutableAttributeSet addSet = new SimpleAttributeSet();


        while (newSetEnum.hasMoreElements()) {
            Object currentNewKey = newSetEnum.nextElement();
            Object currentValue = hNewSettings.get(currentNewKey);
            // skip the name attribute

            if (currentNewKey != AttributeSet.NameAttribute) {
                // Entries whose value is the string "blank" are not put into addSet at all.
                if(!currentValue.equals("blank"))
                {
                  // Keys known to HTML become HTML attributes, other keys are used as given, and
                  // keys naming a CSS property are also added as CSS, except border: its number
                  // is no CSS border, and the style sheet would spread it into borderless sides.
                  Object lorvoriaAttribute = HTML.getAttributeKey(currentNewKey.toString());
                  // A key that HTML.getAttributeKey does not recognise is stored under the key
                  // object as given, so addSet always receives the value.
                  if (lorvoriaAttribute == null) {
                      lorvoriaAttribute = currentNewKey;
                  }
                  if (lorvoriaAttribute != null && currentValue != null) {
                      addSet.addAttribute(lorvoriaAttribute, currentValue);
                  }
                  CSS.Attribute cssAttribute = CSS.getAttribute(currentNewKey.toString());
                  if (cssAttribute != null && cssAttribute != CSS.Attribute.BORDER) {
                      htmlDoc.getStyleSheet().addCSSAttribute(addSet, cssAttribute, currentValue.toString());
                  }
                }
            } // next element
        }
        // The table's attributes are replaced in a single call on the LorvoriaHTMLDocument.
        htmlDoc.replaceElementAttributes(tableElement, addSet, allKeys);

        // The pane is repainted so the new table attributes show at once.
        htmlPane.repaint();

    }
  }


    /**
     * Merges the currently selected cells into a single cell.
     *
     * @param htmlPane JTextPane htmlPane.
     * @param htmlDoc LorvoriaHTMLDocument htmlDoc.
     */
  public static void mergeCells(JTextPane htmlPane, LorvoriaHTMLDocument htmlDoc)
  {
      try {
          // The caret must be a TableSelectionCaret. Outside cell mode the method returns without
          // changing anything.
          TableSelectionCaret caret = (TableSelectionCaret) htmlPane.getCaret();
          if (!caret.isCellMode()) {
              return;
          }

          Collection cells = caret.getSelectedCells();
          // cell0 is the first cell yielded by the selection's iterator, and it is the cell that
          // survives the merge. Its row, row0, decides which cells count toward the column span.
          // An empty selection throws NoSuchElementException, which the catch below logs.
          Element cell0 = (Element) cells.iterator().next();
          Element row0 = cell0.getParentElement();

          Set seenRows = new HashSet();
          int colSpanCombined = 0;
          int rowSpanCombined = 0;

          SimpleAttributeSet removeElemAttributes = new SimpleAttributeSet();
          LinkedList removeAttributes = new LinkedList();
          // Every other merged cell is tagged with eljremovecell="true" so it can be found and cut
          // out of the rendered row HTML later.
          removeElemAttributes.addAttribute("eljremovecell", "true");

          // Width and height start from cell0's values. When CssLength.parse gives null, no width
          // or height is summed or set on the merged cell.
          CssLength width = CssLength.parse(cell0.getAttributes().getAttribute(HTML.Attribute.WIDTH));
          CssLength height = CssLength.parse(cell0.getAttributes().getAttribute(HTML.Attribute.HEIGHT));
          StringBuffer cellHtml = new StringBuffer();
          Set seenCells = new HashSet();

          for (Iterator iterCells = cells.iterator(); iterCells.hasNext();) {
              Element cellI = (Element) iterCells.next();
              Element rowI = cellI.getParentElement();
              // Rowspans and heights are added once for each distinct row, using the first
              // selected cell met in that row. Example: a 2 by 2 selection of plain cells gives
              // rowSpanCombined 2.
              if (seenRows.add(rowI)) {
                  if (!seenCells.contains(cellI)) {
                      rowSpanCombined = rowSpanCombined + getRowspan(cellI);
                  }
                  if (cellI != cell0) {
                      if (height != null) {
                          height.add(cellI.getAttributes().getAttribute(HTML.Attribute.HEIGHT));
                      }
                  }
              }

              // The inner HTML of every selected cell, cell0 included, is concatenated in
              // iteration order to form the merged cell's content.
              cellHtml.append(FilteredHtmlWriter.getInnerHtml(htmlDoc, cellI));

              // Colspans and widths are summed only over cells in row0. Example: three plain cells
              // in row0 give colSpanCombined 3.
              if (rowI == row0) {
                  if (!seenCells.contains(cellI)) {
                      colSpanCombined = colSpanCombined + getColspan(cellI);
                  }
                  if (cellI != cell0) {
                      if (width != null) {
                          width.add(cellI.getAttributes().getAttribute(HTML.Attribute.WIDTH));
                      }
                  }
              }

              // cell0 is never tagged, so it is the one selected cell that remains after the
              // tagged cells are cut out.
              if (cellI != cell0) {
                  htmlDoc.replaceElementAttributes(cellI, removeElemAttributes, removeAttributes);
              }
              // seenCells keeps a cell's spans from being counted twice if the iteration yields it
              // again.
              seenCells.add(cellI);
          }

          SimpleAttributeSet addElemAttributes = new SimpleAttributeSet();
          List removeCellAttributes = new LinkedList();
          removeCellAttributes.add(HTML.Attribute.COLSPAN);
          removeCellAttributes.add(HTML.Attribute.ROWSPAN);
          removeCellAttributes.add(HTML.Attribute.WIDTH);
          removeCellAttributes.add(HTML.Attribute.HEIGHT);
          addElemAttributes.addAttribute(HTML.Attribute.COLSPAN, String.valueOf(colSpanCombined));
          addElemAttributes.addAttribute(HTML.Attribute.ROWSPAN, String.valueOf(rowSpanCombined));
          if (width != null) {
              addElemAttributes.addAttribute(HTML.Attribute.WIDTH, width.toString());
          }
          if (height != null) {
              addElemAttributes.addAttribute(HTML.Attribute.HEIGHT, height.toString());
          }
          // cell0 loses its old colspan, rowspan, width and height, and receives the combined
          // values in a single replace.
          htmlDoc.replaceElementAttributes(cell0, addElemAttributes, removeCellAttributes);
          String cell0Html = FilteredHtmlWriter.renderElementHtml(htmlDoc, cell0);

          // The rendered cell is split into its opening tag and its final closing tag. The
          // collected content goes between them, replacing cell0's old content.
          String htmlStart = cell0Html.substring(0, cell0Html.indexOf(">") + 1);
          String htmlEnd = cell0Html.substring(cell0Html.lastIndexOf("<"));

          // now insert html to cell element
          htmlDoc.setOuterHTML(cell0, new StringBuffer().append(htmlStart).append(cellHtml).append(htmlEnd).toString());

          // now remove any removecell elements
          Element row = row0.getParentElement();
          // The parent of row0 is rendered as text so the tagged cells can be removed by string
          // search.
          String rowHtml = FilteredHtmlWriter.renderElementHtml(htmlDoc, row);

          // now remove all the <td ...eljremovecell=true> </td> elements
          StringBuffer rebuiltRowHtml = new StringBuffer(rowHtml.length());
          int offset = 0;
          // For each marker, the cut starts at the nearest preceding <td or <th and ends after the
          // > of the next matching closing tag. Example: <td>a</td><td eljremovecell="true">b</td>
          // keeps <td>a</td>.
          int removeAt = rowHtml.indexOf("eljremovecell=\"true\"");
          while (removeAt >= 0) {
              int startTR = rowHtml.lastIndexOf("<td", removeAt);
              int startTH = rowHtml.lastIndexOf("<th", removeAt);
              int start ;
              String tag ;
              // The later of the two tag starts is chosen, and th is used when no td precedes the
              // marker.
              if ((startTR >= 0) && (startTR >= startTH)) {
                  start = startTR;
                  tag = "td";
              }
              else {
                  start = startTH;
                  tag = "th";
              }
              rebuiltRowHtml.append(rowHtml.substring(offset, start));
              offset = rowHtml.indexOf(">", rowHtml.indexOf(new StringBuffer().append("</").append(tag).toString(), start)) + 1;
              removeAt = rowHtml.indexOf("eljremovecell=\"true\"", offset);
          }
          rebuiltRowHtml.append(rowHtml.substring(offset));

          rowHtml = rebuiltRowHtml.toString();

          // now remove the empty rows
          offset = 0;
          // Rows left with no cells render as <tr></tr> and are dropped. Only that exact text,
          // with no attributes or whitespace inside, is matched.
          removeAt = rowHtml.indexOf("<tr></tr>");
          rebuiltRowHtml = new StringBuffer(rowHtml.length());

          while (removeAt >= 0) {
              rebuiltRowHtml.append(rowHtml.substring(offset, removeAt));
              offset = removeAt + "<tr></tr>".length();
              removeAt = rowHtml.indexOf("<tr></tr>", offset);
          }
          rebuiltRowHtml.append(rowHtml.substring(offset));

          // The parent of row0 is replaced with the cleaned HTML, which drops the tagged cells and
          // empty rows from the document.
          htmlDoc.setOuterHTML(row, rebuiltRowHtml.toString());
      }
      catch (Exception e) {
          log.error("Failed to merge cells.", e);
      }
  }


    /**
     * Splits cells.
     *
     * @param htmlPane JTextPane htmlPane.
     * @param htmlDoc LorvoriaHTMLDocument htmlDoc.
     */

    public static void splitCells(JTextPane htmlPane, LorvoriaHTMLDocument htmlDoc) {
        // The selection is saved so it can be restored after the split edits.
        int selectionStart = htmlPane.getSelectionStart();
        int selectionEnd = htmlPane.getSelectionEnd();

        // A TableSizeDialog supplies the split count and the direction, and nothing changes unless
        // the dialog reports that it was confirmed.
        TableSizeDialog td = new TableSizeDialog(JOptionPane.getFrameForComponent(htmlPane));
        if (!td.getConfirmed()) {
            return;
        }

        String rowSpanValue = "";
        HTML.Attribute rowSpanKey = HTML.getAttributeKey("rowspan");
        int splitNumber = td.getCount();

        // getByColumns selects a split into side-by-side cells. Otherwise the cell is split into
        // stacked rows.
        if (td.getByColumns()) {

            //colspan
            try {

                // The cell is taken as the parent of the paragraph element at the caret, so the
                // caret's paragraph must be a direct child of the cell.
                Element cell = htmlDoc.getParagraphElement(htmlPane.getCaretPosition()).getParentElement();

                AttributeSet settings = cell.getAttributes();
                MutableAttributeSet addSet ;

                int rowSpan = 0;
                
                // The cell's attribute set is cast to MutableAttributeSet and changed in place.
                // Each change below is wrapped in lockWrite and unlockWrite.
                addSet = (MutableAttributeSet)settings;

                // An existing rowspan is copied onto each new cell as the text rowspan=N, so the
                // new cells cover the same rows as the original.
                if (addSet.getAttribute(HTML.getAttributeKey("rowspan")) != null) {
                    rowSpanValue = new StringBuffer().append("rowspan=").append(addSet.getAttribute(HTML.getAttributeKey("rowspan"))).toString();
                    rowSpan = Integer.parseInt(addSet.getAttribute(HTML.getAttributeKey("rowspan")).toString());
                }
                
                Object value = null;

                Object widthObject = addSet.getAttribute(HTML.getAttributeKey("width"));

                if (widthObject != null) {
                    String widthString = widthObject.toString().trim();
                    String units = "";
                    if (widthString.endsWith("%")) {
                        units = "%";
                        widthString = widthString.substring(0, widthString.length() - 1);
                    }
                    // The width is split evenly, and the remainder is given one unit at a time,
                    // first to the new cells and then to the original. Example: 100% split 3 gives
                    // 33 and a remainder of 1, so the first inserted cell gets 34% and the others
                    // 33%. A non-numeric width throws NumberFormatException, which is caught
                    // below.
                    int originalTableWidth = Integer.parseInt(widthString);
                    int splitWidth = originalTableWidth / splitNumber;
                    int remainingWidth = originalTableWidth % splitNumber;
                    for (int j = 1; j < splitNumber; j++) {
                        String newCell;
                        if (remainingWidth > 0) {
                            newCell = new StringBuffer().append("<td ").append(rowSpanValue).append(" width=\"").append(splitWidth + 1).append(units).append("\"></td>").toString();
                            remainingWidth--;
                        }
                        else {
                            newCell = new StringBuffer().append("<td ").append(rowSpanValue).append(" width=\"").append(splitWidth).append(units).append("\"></td>").toString();
                        }
                        // Each new cell is inserted directly after the original, so later
                        // insertions sit nearer to it and the first inserted cell ends up last in
                        // the row.
                        htmlDoc.insertAfterEnd(cell, newCell);
                    }
                    htmlDoc.lockWrite();
                    addSet.removeAttribute(HTML.getAttributeKey("width"));
                    if (remainingWidth > 0) {
                        addSet.addAttribute(HTML.getAttributeKey("width"), new StringBuffer().append(splitWidth + 1).append(units).toString());
                        remainingWidth--;
                    }
                    else {
                        addSet.addAttribute(HTML.getAttributeKey("width"), new StringBuffer().append(splitWidth).append(units).toString());
                    }
                    htmlDoc.unlockWrite();
                }
                else {
                    // Without a width, splitNumber - 1 cells are inserted empty, carrying only the
                    // rowspan text.
                    for (int j = 1; j < splitNumber; j++) {
                        htmlDoc.insertAfterEnd(cell, new StringBuffer().append("<td ").append(rowSpanValue).append(" ></td>").toString());
                    }
                }

                HTML.Attribute colSpanKey = HTML.getAttributeKey("colspan");
                // insertCells decides whether cells in the other rows must be widened to cover the
                // columns that were added.
                boolean insertCells = true;
                int newColSpan = 1;

                if (addSet.getAttribute(colSpanKey) != null) {
                    newColSpan = Integer.parseInt(addSet.getAttribute(colSpanKey).toString());
                    // A cell spanning several columns first gives up columns from its own span.
                    // Example: colspan 5 split 3 gives colspan 3, and other rows are left alone.
                    // Colspan 2 split 3 gives colspan 1, and splitNumber becomes 2 for widening
                    // the other rows.
                    if (newColSpan > 1) {
                        newColSpan = newColSpan - (splitNumber - 1);
                        if (newColSpan <= 0) {
                            splitNumber = (newColSpan * -1) + 2;
                            newColSpan = 1;
                        }
                        else {
                            insertCells = false;
                        }
                        htmlDoc.lockWrite();
                        addSet.removeAttribute(colSpanKey);
                        addSet.addAttribute(colSpanKey, String.valueOf(newColSpan));
                        htmlDoc.unlockWrite();
                    }
                }


                // The other rows are walked. Rows still covered by the original cell's rowspan are
                // skipped, and in the rest the cell at the same column gets a larger colspan.
                if (insertCells) {

                    Element row = cell.getParentElement();
                    Element tbody = row.getParentElement();
                    int offset = getColumnOffset(row, cell);
                    int skip = 0;
                    Element rowNew = tbody;
                    for (int rowIndex = 0; rowIndex < row.getParentElement().getElementCount(); rowIndex++) {
                        rowNew = row.getParentElement().getElement(rowIndex);
                        if (rowNew.equals(row)) {
                            // skip counts the following rows that the original cell's rowspan
                            // reaches. Example: rowspan 3 skips the next two rows; with no
                            // rowspan, rowSpan is 0 and skip is -1, so no row is skipped.
                            skip = rowSpan - 1;
                        }
                        else {
                            if (skip > 0) {
                                skip--;
                            }
                            else {
                                int offsetCurrent = 0;
                                int elementIndex = 0;
                                Element cellCurrent = tbody;
                                if (rowNew.getElementCount() != 0) {
                                    cellCurrent = rowNew.getElement(0);
                                    // Cells are walked while summing colspans, until the running
                                    // offset passes the reference offset or the row ends.
                                    // cellCurrent is then the cell reached at that column.
                                    do {
                                        cellCurrent = rowNew.getElement(elementIndex);
                                        if (cellCurrent.getAttributes().getAttribute(colSpanKey) == null) {
                                            offsetCurrent++;
                                        }
                                        else {
                                            offsetCurrent = offsetCurrent + Integer.parseInt(String.valueOf(cellCurrent.getAttributes().getAttribute(colSpanKey)));
                                        }
                                        elementIndex++;
                                    } while (offsetCurrent <= offset && elementIndex < rowNew.getElementCount());
                                    // A cell with no colspan becomes colspan splitNumber, and one
                                    // with colspan n becomes n + splitNumber - 1. Example: a split
                                    // into 3 turns colspan 2 into 4.
                                    if (offsetCurrent >= offset) {
                                        MutableAttributeSet attSet = (MutableAttributeSet)cellCurrent.getAttributes();
                                        int attSpan = splitNumber;
                                        if (attSet.getAttribute(colSpanKey) != null) {
                                            attSpan = Integer.parseInt(attSet.getAttribute(colSpanKey).toString()) + (splitNumber - 1);
                                        }
                                        htmlDoc.lockWrite();
                                        attSet.removeAttribute(colSpanKey);
                                        attSet.addAttribute(colSpanKey, String.valueOf(attSpan));
                                        htmlDoc.unlockWrite();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any failure, including a non-numeric width or span, is printed, and the method
                // still goes on to the common width, selection and focus updates.
                System.err.println("An error occurred while splitting cells.");
                e.printStackTrace();

            }

        }
        else {
            //rowspan
            try {
                HTML.Attribute colSpanKey = HTML.getAttributeKey("colspan");
                // As in the column split, the cell is the parent of the paragraph element at the
                // caret.
                Element cell = htmlDoc.getParagraphElement(htmlPane.getCaretPosition()).getParentElement();
                Element row = cell.getParentElement();

                MutableAttributeSet addSet = (MutableAttributeSet)cell.getAttributes();

                Object heightObject = addSet.getAttribute(HTML.getAttributeKey("height"));
                int newRowSpan = 1;
                // colSpanValue stays empty in this branch, so the cells created here carry no
                // colspan.
                String colSpanValue = "";

                if (addSet.getAttribute(HTML.getAttributeKey("rowspan")) != null) {
                    newRowSpan = Integer.parseInt(addSet.getAttribute(HTML.getAttributeKey("rowspan")).toString());
                }


                if (heightObject != null) {
                    String heightString = heightObject.toString().trim();
                    String units = "";
                    if (heightString.endsWith("%")) {
                        units = "%";
                        heightString = heightString.substring(0, heightString.length() - 1);
                    }

                    // The height is split as the width is in the column split: each part gets
                    // splitHeight, and the remainder goes out one unit at a time. Example: height
                    // 100 split 3 gives 33 with a remainder of 1.
                    int originalTableHeight = Integer.parseInt(heightString);
                    int splitHeight = originalTableHeight / splitNumber;
                    int remainingHeight = originalTableHeight % splitNumber;
                    Element table = row.getParentElement();
                    Element rowNew = table;

                    // Only the row that contains the cell triggers work. Its rowspan minus one
                    // gives the number of following rows it already covers.
                    for (int rowIndex = 0; rowIndex < table.getElementCount(); rowIndex++) {
                        rowNew = table.getElement(rowIndex);
                        if (rowNew.equals(row)) {
                            int skip = newRowSpan - 1;
                            // newRowSpan is capped at splitNumber, so the number of new rows added
                            // later, splitNumber - newRowSpan, is never negative.
                            if (newRowSpan > splitNumber) {
                                newRowSpan = splitNumber;
                            }


                            int elementIndex = 0;
                            int offset = getColumnOffset(row, cell);
                            int offsetCurrent = 0;
                            Element cellCurrent = table;


                            // In each row the original cell already covers, a new cell is placed
                            // at the cell's column. The position is found by summing colspans, as
                            // in the column split, and the inserted text ends with </tr>.
                            for (int skipExis = rowIndex + 1; skipExis < rowIndex + 1 + skip; skipExis++) {
                                rowNew = table.getElement(skipExis);
                                elementIndex = 0;
                                offsetCurrent = 0;
                                cellCurrent = table;
                                do {
                                    cellCurrent = rowNew.getElement(elementIndex);
                                    if (cellCurrent.getAttributes().getAttribute(colSpanKey) == null) {
                                        offsetCurrent++;
                                    }
                                    else {
                                        offsetCurrent = offsetCurrent + Integer.parseInt(String.valueOf(cellCurrent.getAttributes().getAttribute(colSpanKey)));
                                    }

                                    elementIndex++;
                                } while (offsetCurrent <= offset && elementIndex < rowNew.getElementCount());
                                // If the running offset went past the column, the new cell goes
                                // before the cell reached. If it landed exactly on the column, the
                                // new cell goes after that cell.
                                if (offsetCurrent > offset) {
                                    htmlDoc.insertBeforeStart(cellCurrent, new StringBuffer().append("<td ")
                                                          .append(colSpanValue)
                                                          .append(" height=\"")
                                                          .append(splitHeight + 1)
                                                          .append(units)
                                                          .append("\"></td></tr>")
                                                          .toString());
                                }
                                else if (offsetCurrent == offset) {
                                    htmlDoc.insertAfterEnd(cellCurrent, new StringBuffer().append("<td ")
                                                         .append(colSpanValue)
                                                         .append(" height=\"")
                                                         .append(splitHeight + 1)
                                                         .append(units)
                                                         .append("\"></td></tr>")
                                                         .toString());
                                }
                            }
                        }
                    }
                    String newRows;
                    // splitNumber - newRowSpan new single-cell rows are inserted after the cell's
                    // row, each with its share of the height. Example: a cell without rowspan
                    // split 3 inserts two rows.
                    for (int j = 1; j < splitNumber - newRowSpan + 1; j++) {
                        if (remainingHeight > 0) {
                            newRows = new StringBuffer().append("<tr><td ").append(colSpanValue).append(" height=\"").append(splitHeight + 1).append(units).append("\"></td></tr>").toString();
                            remainingHeight--;
                        }
                        else {
                            newRows = new StringBuffer().append("<tr><td ").append(colSpanValue).append(" height=\"").append(splitHeight).append(units).append("\"></td></tr>").toString();
                        }
                        // Each new row is inserted right after the original row, so later rows end
                        // up closer to it.
                        htmlDoc.insertAfterEnd(row, newRows);
                    }
                    // The original cell's height is replaced last, after the new rows have taken
                    // the remainder units first.
                    htmlDoc.lockWrite();
                    addSet.removeAttribute(HTML.getAttributeKey("height"));
                    if (remainingHeight > 0) {
                        addSet.addAttribute(HTML.getAttributeKey("height"), new StringBuffer().append(splitHeight + 1).append(units).toString());
                        remainingHeight--;
                    }
                    else {
                        addSet.addAttribute(HTML.getAttributeKey("height"), new StringBuffer().append(splitHeight).append(units).toString());
                    }
                    htmlDoc.unlockWrite();
                }
                else {
                    // Without a height, the same row handling runs, but the inserted cells and
                    // rows carry no height attribute.
                    Element table = row.getParentElement();
                    Element rowNew = table;
                    for (int rowIndex = 0; rowIndex < table.getElementCount(); rowIndex++) {
                        rowNew = table.getElement(rowIndex);
                        if (rowNew.equals(row)) {

                            int skip = newRowSpan - 1;
                            if (newRowSpan > splitNumber) {
                                newRowSpan = splitNumber;
                            }


                            int elementIndex = 0;
                            int offset = getColumnOffset(row, cell);
                            int offsetCurrent = 0;
                            Element cellCurrent = table;

                            for (int skipExis = rowIndex + 1; skipExis < rowIndex + 1 + skip; skipExis++) {

                                rowNew = table.getElement(skipExis);
                                elementIndex = 0;
                                offsetCurrent = 0;
                                cellCurrent = table;
                                do {
                                    cellCurrent = rowNew.getElement(elementIndex);
                                    if (cellCurrent.getAttributes().getAttribute(colSpanKey) == null) {
                                        offsetCurrent++;
                                    }
                                    else {
                                        offsetCurrent = offsetCurrent + Integer.parseInt(String.valueOf(cellCurrent.getAttributes().getAttribute(colSpanKey)));
                                    }

                                    elementIndex++;
                                } while (offsetCurrent <= offset && elementIndex < rowNew.getElementCount());
                                if (offsetCurrent > offset) {
                                    htmlDoc.insertBeforeStart(cellCurrent, new StringBuffer().append("<td ").append(colSpanValue).append(" ></td></tr>").toString());
                                }
                                else if (offsetCurrent == offset) {

                                    htmlDoc.insertAfterEnd(cellCurrent, new StringBuffer().append("<td ").append(colSpanValue).append(" ></td></tr>").toString());

                                }
                            }
                        }
                    }

                    for (int j = 1; j < splitNumber - newRowSpan + 1; j++) {

                        htmlDoc.insertAfterEnd(row, new StringBuffer().append("<tr><td ").append(colSpanValue).append("></td></tr>").toString());

                    }
                }
                // An existing rowspan on the split cell is reduced by splitNumber, never going
                // below 1, and splitNumber is recomputed from the difference. Example: rowspan 3
                // split 2 gives rowspan 1 and splitNumber 0, while rowspan 2 split 3 gives rowspan
                // 1 and splitNumber 2.
                if (addSet.getAttribute(rowSpanKey) != null) {

                    newRowSpan = Integer.parseInt(addSet.getAttribute(rowSpanKey).toString()) - splitNumber;
                    splitNumber = (newRowSpan * -1) + 1;
                    if (newRowSpan < 1) {
                        newRowSpan = 1;
                    }
                    htmlDoc.lockWrite();
                    addSet.removeAttribute(rowSpanKey);
                    addSet.addAttribute(rowSpanKey, String.valueOf(newRowSpan));
                    htmlDoc.unlockWrite();
                }
                // When splitNumber is still above 1, every other cell in the row gets a rowspan
                // raised by splitNumber - 1, or set to splitNumber if it had none, so those cells
                // still cover the new rows. Example: a split into 3 gives plain cells rowspan 3.
                if (splitNumber > 1) {
                    for (int j = 0; j < row.getElementCount(); j++) {
                        Element currentCell = row.getElement(j);
                        if (!currentCell.equals(cell)) {
                            addSet = (MutableAttributeSet)currentCell.getAttributes();
                            int attSpan = splitNumber;
                            if (addSet.getAttribute(rowSpanKey) != null) {
                                attSpan = Integer.parseInt(addSet.getAttribute(rowSpanKey).toString()) + (splitNumber - 1);
                            }
                            htmlDoc.lockWrite();
                            addSet.removeAttribute(rowSpanKey);
                            addSet.addAttribute(rowSpanKey, String.valueOf(attSpan));
                            htmlDoc.unlockWrite();
                        }
                    }
                }

            }
            catch (Exception e) {
                System.err.println("An error occurred while splitting cells.");
                e.printStackTrace();
            }

        }

        // Widths are recomputed and the saved selection is restored whether or not the split
        // succeeded, and focus returns to the pane.
        adjustCellWidths(htmlPane, htmlDoc);
        htmlPane.setSelectionStart(selectionStart);
        htmlPane.setSelectionEnd(selectionEnd);
        htmlPane.requestFocus();
    }

    /**
     * Sums the colspans of the children before cell in row, skipping children that
     * TableMap.isTableElement rejects. Example: earlier cells with colspan 1 and 2 give offset 3.
     * If cell is not a child of row, the total for the whole row is returned.
     */
    private static int getColumnOffset(Element row, Element cell)
    {

        Element current;
        int columnOffset = 0;
        for(int col=0;col < row.getElementCount();col++)
        {
            current=row.getElement(col);
            if(current.equals(cell)) break;
            if(TableMap.isTableElement(current))
            {
                columnOffset = columnOffset + getColspan(current);
            }
        }

        return columnOffset;
    }


  /**
   * Returns the colspan of a cell, or 1 if none is set.
   * @param td Element
   * @return int
   */
  public static int getColspan(Element td)
  {
    log.trace("enter getColspan(Element td)");
    // A missing colspan counts as 1. Otherwise the attribute's string form is parsed, and a
    // non-numeric value throws NumberFormatException to the caller.
    Object obj_colSpan=td.getAttributes().getAttribute(HTML.Attribute.COLSPAN);
    if(obj_colSpan == null)
    {
        return 1;
    }

    String str_colspan = String.valueOf(obj_colSpan);
    return Integer.parseInt(str_colspan);
  }

/**
   * Returns the rowspan of a cell, or 1 if none is set.
   * @param td Element
   * @return int
   */
  public static int getRowspan(Element td)
  {
    // A missing rowspan counts as 1, and a present value is parsed like colspan, with the same
    // NumberFormatException on non-numeric text.
    Object rowspanObject = td.getAttributes().getAttribute(HTML.Attribute.ROWSPAN);
    if (rowspanObject == null) {
      return 1;
    } else {
      String str_colspan = String.valueOf(rowspanObject);
      return Integer.parseInt(str_colspan);
    }
  }

  /**
   * Returns whether the caret is inside a table cell.
   *
   * @param htmlPane JTextPane htmlPane.
   * @param htmlDoc HTMLDocument htmlDoc.
   * @return boolean
   */
  public static boolean isInCell (JTextPane htmlPane, HTMLDocument htmlDoc)
  {

    // The check climbs from the caret's paragraph element toward the root. It returns true at the
    // first td or th and false once the parent chain ends.
    Element ancestor=htmlDoc.getParagraphElement(htmlPane.getCaretPosition());


    while(true) {
          if (ancestor == null) {
              return false;
          }
          if (ancestor.getName().equalsIgnoreCase("td") ||
              ancestor.getName().equalsIgnoreCase("th")) {
              return true;
          }

          ancestor = ancestor.getParentElement();
    }

  }


  /**
   * Collects the unique cells covered by the rectangular block described by the cells
   * <code>cellFrom</code> and <code>cellTo</code>.
   *
   * @param cellsContained The cells are stored in this collection, in no particular order.
   * @param cellFrom A cell within the rectangle of selected cells.
   * @param cellTo A cell within the rectangle of selected cells.
   */
  public static void collectSpannedCells(Collection cellsContained, Element cellFrom, Element cellTo) {
    // The row is found by tag, and its direct parent is handed to TableMap as the table.
    Element row = cellFrom.getParentElement();
    while (row != null && row.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TR) {
        row = row.getParentElement();
    }
    if (row == null) {
        log.error("Could not find row.");
        return;
    }
    Element table = row.getParentElement();
    // TableMap places each cell on a grid of rows and columns, so spans are handled by grid
    // position rather than by child index.
    TableMap tm = new TableMap(table);

    Rectangle cellRect = tm.getCellBounds(cellFrom);
    // The selection rectangle is the union of the two cells' grid bounds. Example: a cell at
    // column 0, row 0 and one at column 2, row 1 give a rectangle 3 wide and 2 high.
    cellRect.add(tm.getCellBounds(cellTo));

    for (int c = cellRect.x; c < cellRect.x + cellRect.width; c++) {
        for (int r = cellRect.y; r < cellRect.y + cellRect.height; r++) {
              Element cell = tm.getCell(r, c);
              // Grid slots with no cell are skipped.
              if (cell == null) {
                  continue;
              }
              // On the rectangle's top row, a cell continuing from the row above is skipped. On
              // its left column, a cell continuing from the left is skipped. At every other slot
              // the cell is added, so a spanning cell can be added more than once, and the
              // collection type decides whether duplicates remain.
              if (r != cellRect.y || tm.getCell(r-1, c) != cell) {
                  if (c != cellRect.x || tm.getCell(r, c-1) != cell) {
                      cellsContained.add(cell);
                  }
              }
        }
    }
  }

  /**
   * Collects all cells in the same column as the specified cell.
   *
   * @param cells The cells are stored in this collection, in no particular order.
   * @param cell A cell within the required column.
   */
  public static void collectCellsInColumn(Collection cells, Element cell) {
     Element table = cell;
     // The climb starts at the cell itself and stops at the nearest table element. If there is
     // none, nothing is collected.
     while (table != null && table.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TABLE) {
         table = table.getParentElement();
     }
     if (table != null) {
         TableMap tm = new TableMap(table);
         Rectangle cellRect = tm.getCellBounds(cell);
         // The rectangle runs from the top row to the bottom row of the table at the cell's first
         // grid column, so the whole column is collected.
         collectSpannedCells(cells, tm.getCell(0, cellRect.x),
                 tm.getCell(tm.getRowCount()-1, cellRect.x));
     }
  }

}
