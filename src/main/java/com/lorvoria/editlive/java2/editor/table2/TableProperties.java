/*
 * Edits table properties in the HTML editor through three steps: find the affected cells, gather
 * their current attributes into a map, and show a modal dialog seeded with that map. When the user
 * confirms, the chosen values are written back. Cells come either from the caret's cell-mode
 * selection or from the TD/TH element above the caret's paragraph. Cell editing writes through
 * `replaceElementAttributes`. Row and column editing change element attribute sets in place inside
 * `lockWrite`/`unlockWrite` and fire element-changed events. Whole-table editing delegates reading
 * and writing to `TableEditor`. The map passed to each dialog carries both attribute values and
 * "different…" flags that mark values that vary across the selection.
 */
package com.lorvoria.editlive.java2.editor.table2;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.table.TableSelectionCaret;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that edit the properties of table cells, rows,
 * columns and whole tables.
 */
public class TableProperties {
	private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.table.TableProperties");

	/**
	 * No instances; only the static methods are used.
	 */
    private TableProperties() { }
    

   /**
    * Edit a cell's attributes.
    * 
    * @param owner - the component the dialog is shown for.
    * @param editor - the editor whose selected cells are edited.
    */
    public static void editCellProperties(Component owner, HtmlEditorPane editor) {
        // The editor's document and caret must be of these types, or the casts throw
        // `ClassCastException`.
        final LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) editor.getDocument();
        final TableSelectionCaret caret = (TableSelectionCaret) editor.getCaret();
        final Collection c;
        if (caret.isCellMode()) {
            // get previously selected cells
            c = caret.getSelectedCells();
        } else {
            c = new LinkedList();
            // search for table cell
            Element e = doc.getParagraphElement(editor.getCaretPosition());

            Object o = e.getAttributes().getAttribute(AttributeSet.NameAttribute);
            // Walks up from the paragraph through its parents until it reaches a TD or TH. If it
            // runs out of parents, the caret is not in a cell and the method returns without
            // showing a dialog.
            while (e != null && o != HTML.Tag.TD && o != HTML.Tag.TH) {
                e = e.getParentElement();
                if (e != null) {
                    o = e.getAttributes().getAttribute(AttributeSet.NameAttribute);
                }
            }
            if (e == null) {
                return;
            }
            c.add(e);
        }
        
        
        // Keys mapped to null in this map mark attributes that differ between the selected cells.
        Map attr = collectCellAttributes(c);        
        
        TableCellDialog dialog =
            new TableCellDialog(JOptionPane.getFrameForComponent(owner), attr);
        dialog.setVisible(true);
    
        Map resultAttr = null;
        // Nothing is changed unless the dialog returns `OK_OPTION`.
        if (dialog.getResult() == JOptionPane.OK_OPTION) {
            resultAttr = dialog.getAttributes();
            SimpleAttributeSet sas = new SimpleAttributeSet();
            
            for (Iterator i = resultAttr.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                Object val = resultAttr.get(key);
                // A null value goes into `removeOld` but not into `sas`, so that attribute is
                // removed from each cell with nothing put back. For example, {width=50,
                // bgcolor=null} sets width to 50 and clears bgcolor.
                if (val != null) {
                    sas.addAttribute(key, val);
                }
            }   

            // replace with the new attributes; every returned key is removed first
            Set removeOld = resultAttr.keySet();
            
            // Every cell receives the same attribute set.
            for (Iterator i = c.iterator(); i.hasNext();) {
                Element e = (Element) i.next();
                doc.replaceElementAttributes(e, sas, removeOld);
            }
        }
        
    }
   
   /**
    * Collect and unify cell attributes.
    * @param list cells to collect attributes of
    * @return collected attributes
    */
   private static Map collectCellAttributes(Collection list) {

        // With a single cell, the map holds only that cell's defined attributes. After a second
        // cell, every key in `lookFor` is present, holding null wherever the cells disagree. An
        // empty list gives an empty map.
        Map res = new HashMap();
       
        boolean first = true;        
        // `NameAttribute` is included, so a mix of TD and TH cells yields null for the tag name.
        Object[] lookFor = {
            AttributeSet.NameAttribute,
            HTML.Attribute.COLSPAN,
            HTML.Attribute.ROWSPAN,
            HTML.Attribute.WIDTH,
            HTML.Attribute.HEIGHT,
            HTML.Attribute.NOWRAP,
            HTML.Attribute.ALIGN,
            HTML.Attribute.VALIGN,
            HTML.Attribute.BGCOLOR
        };
        
        for (Iterator i = list.iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            AttributeSet as = e.getAttributes();

            for (int idx = 0; idx < lookFor.length; idx++) {
                Object keyattr = lookFor[idx];
                if (first) {
                    // `isDefined` checks only the element's own set, whereas `getAttribute` can
                    // resolve through a resolve parent. The `isDefined` test keeps inherited
                    // values out of the result.
                    if (as.isDefined(keyattr)) {
                        res.put(keyattr, as.getAttribute(keyattr));
                    }
                } else {
                    Object o1 = res.get(keyattr);
                    Object o2 = as.getAttribute(keyattr);

                    // Once a key is null, `o1` stays null, so it never recovers. For example,
                    // cells with align left, left, right give left, left, then null.
                    if (o1 != null && o2 != null && o1.equals(o2)
                         && as.isDefined(keyattr)) {
                        res.put(keyattr, o2);
                    } else {
                        res.put(keyattr, null);
                    }
                }
            }
            first = false;
        }    
       return res;
   }

    /**
     * Gathers the TR rows above the selected cells and summarises their bgcolor, align and valign
     * along with the heights of their cells. It then selects every cell of those rows, shows
     * `CellPropertiesDialog`, and on confirmation rewrites the rows and cells in place.
     */
    public static void editRowProperties(JTextPane htmlEditorPane, LorvoriaHTMLDocument htMLDocumentTarget)
   {
      TableSelectionCaret tableSelectionCaret = (TableSelectionCaret)htmlEditorPane.getCaret();
      Collection selectedCells;
      if (tableSelectionCaret.isCellMode())
      {
         // get previously selected cells
         selectedCells = tableSelectionCaret.getSelectedCells();
      }
      else
      {
         selectedCells = new LinkedList();
         // search for table cell
         Element e = htMLDocumentTarget.getParagraphElement(htmlEditorPane.getCaretPosition());

         // Finds the TD or TH above the caret's paragraph. If there is none, the selection stays
         // empty and the exception below is thrown.
         while (e != null && e.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TD && e.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TH)
         {
            e = e.getParentElement();
         }
         if (e != null)
         {
            selectedCells.add(e);
         }
      }

      if (selectedCells.size() == 0)
      {
         // Row editing throws when no cell is selected; cell editing returns quietly and column
         // editing logs and returns instead.
         throw new IllegalStateException("No cell selected.");
      }

      // Collect the rows from all the cells
      Set allRows = new HashSet();
      Collection allCells = new LinkedList();
      for (Iterator it = selectedCells.iterator(); it.hasNext();)
      {
         Element element = (Element)it.next();

         Element parentRow = element;
         // Climbs from the cell to its TR. The `HashSet` merges cells of the same row into one
         // entry, and because its iteration order is undefined, any selected row may be treated as
         // the first.
         while (parentRow != null && parentRow.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TR)
         {
            parentRow = parentRow.getParentElement();
         }
         allRows.add(parentRow);
      }

      // Work out the properties for the selected rows
      Map rowAttr = new HashMap();
      boolean firstRow = true, firstCell = true;
      String firstHeight = null;
      boolean differentSizes = false;
      for (Iterator it = allRows.iterator(); it.hasNext();)
      {
         Element row = (Element)it.next();
         AttributeSet rowSet = row.getAttributes();

         if (firstRow)
         {
            // Uses `getAttribute` without an `isDefined` check, so a value resolved from a parent
            // can seed the comparison.
            rowAttr.put("bgcolor", rowSet.getAttribute(HTML.Attribute.BGCOLOR));
            rowAttr.put("align", rowSet.getAttribute(HTML.Attribute.ALIGN));
            rowAttr.put("valign", rowSet.getAttribute(HTML.Attribute.VALIGN));
            firstRow = false;
         }
         else
         {
            // bgcolor
            String rowBgColor = null;
            if (rowSet.isDefined(HTML.Attribute.BGCOLOR))
            {
               rowBgColor = (String)rowSet.getAttribute(HTML.Attribute.BGCOLOR);
            }
            String rowAttrList = (String)rowAttr.get("bgcolor");
            // `String.valueOf(null)` gives "null", so two rows that both lack the attribute
            // compare equal, and the comparison ignores case. For example, "#FFFFFF" and "#ffffff"
            // match, while "red" and an absent value set the flag.
            if (!String.valueOf(rowBgColor).equalsIgnoreCase(String.valueOf(rowAttrList)))
            {
               rowAttr.put("differentBGColors", "true");
            }

            //valign
            String rowVAlign = null;
            if (rowSet.isDefined(HTML.Attribute.VALIGN))
            {
               rowVAlign = (String)rowSet.getAttribute(HTML.Attribute.VALIGN);
            }
            String rowAttrListVAlign = (String)rowAttr.get("valign");
            if (!String.valueOf(rowVAlign).equalsIgnoreCase(String.valueOf(rowAttrListVAlign)))
            {
               rowAttr.put("differentVAligns", "true");
            }

            //align
            String rowAlign = null;
            if (rowSet.isDefined(HTML.Attribute.ALIGN))
            {
               rowAlign = (String)rowSet.getAttribute(HTML.Attribute.ALIGN);
            }
            String rowAttrListAlign = (String)rowAttr.get("align");
            if (!String.valueOf(rowAlign).equalsIgnoreCase(String.valueOf(rowAttrListAlign)))
            {
               rowAttr.put("differentAligns", "true");
            }


         }
         // `firstHeight`, `firstCell` and `differentSizes` carry across rows, so heights are
         // compared over all the selected rows together, and only TD/TH children are checked. For
         // example, cells [no height, 30] set `firstHeight` to "30" at the second cell after
         // `firstCell` became false, so the sizes are marked different.
         for (int i = 0; i < row.getElementCount(); i++)
         {
            Element cell = row.getElement(i);
            allCells.add(cell);
            AttributeSet cellSet = cell.getAttributes();
            Object name = cellSet.getAttribute(AttributeSet.NameAttribute);
            if (name == HTML.Tag.TD || name == HTML.Tag.TH)
            {
               Object val = cellSet.getAttribute(HTML.Attribute.HEIGHT);
               if (val != null)
               {
                  if (firstHeight == null)
                  {
                     firstHeight = val.toString();
                     if (!firstCell)
                     {
                        differentSizes = true;
                        break;
                     }
                  }
                  if (!val.toString().equalsIgnoreCase(firstHeight))
                  {
                     differentSizes = true;
                     // `break` leaves only this row's cell loop; the outer loop continues with the
                     // next row.
                     break;
                  }
               }
            }
            firstCell = false;
         }
         // Both entries are rewritten for every row with the running values, so the dialog sees
         // the totals for all the rows.
         rowAttr.put("height", firstHeight);
         rowAttr.put("differentSizes", String.valueOf(differentSizes));
      }

      // Before the dialog opens, the caret selection is replaced by every child of the selected
      // rows.
      tableSelectionCaret.setSelectedCells(allCells);

      CellPropertiesDialog dialog = new CellPropertiesDialog(htmlEditorPane, rowAttr, true);
      dialog.show();
      if (dialog.isConfirmed())
      {
         Map attributes = dialog.getAttributes();

         try
         {
            // The attribute sets are changed in place between the lock and the `finally` unlock,
            // which releases the lock even if a change throws.
            htMLDocumentTarget.lockWrite();

            for (Iterator it = allRows.iterator(); it.hasNext();)
            {
               Element row = (Element)it.next();
               MutableAttributeSet rowSet = (MutableAttributeSet)row.getAttributes();

               // The flag is "false" or absent unless the sizes differed. In that case the height
               // is removed from every TD/TH and set again only if non-null, so a null height
               // clears it.
               if (!"true".equalsIgnoreCase((String)attributes.get("differentSizes")))
               {
                  for (int j = 0; j < row.getElementCount(); j++)
                  {
                     Element cell = row.getElement(j);
                     Object cellName = cell.getAttributes().getAttribute(AttributeSet.NameAttribute);
                     if (cellName == HTML.Tag.TD || cellName == HTML.Tag.TH)
                     {
                        MutableAttributeSet cellSet = (MutableAttributeSet)cell.getAttributes();
                        cellSet.removeAttribute(HTML.Attribute.HEIGHT);
                        if (attributes.get("height") != null)
                        {
                           cellSet.addAttribute(HTML.Attribute.HEIGHT, attributes.get("height"));
                        }
                     }
                  }
               }

               // Works like the height update: when the colors were uniform, a null bgcolor
               // removes it from the row.
               if (!"true".equalsIgnoreCase((String)attributes.get("differentBGColors")))
               {
                  rowSet.removeAttribute(HTML.Attribute.BGCOLOR);
                  if (attributes.get("bgcolor") != null)
                  {
                     rowSet.addAttribute(HTML.Attribute.BGCOLOR, attributes.get("bgcolor"));
                  }
               }

               // Align and valign are replaced only when non-null, so this path never clears them.
               if (!"true".equalsIgnoreCase((String)attributes.get("differentAligns")) && attributes.get("align") != null)
               {
                  rowSet.removeAttribute(HTML.Attribute.ALIGN);
                  rowSet.addAttribute(HTML.Attribute.ALIGN, attributes.get("align"));
               }

               if (!"true".equalsIgnoreCase((String)attributes.get("differentVAligns")) && attributes.get("valign") != null)
               {
                  rowSet.removeAttribute(HTML.Attribute.VALIGN);
                  rowSet.addAttribute(HTML.Attribute.VALIGN, attributes.get("valign"));
               }

               htMLDocumentTarget.fireElementChanged(row);
               htMLDocumentTarget.fireElementChanged(row);
            }
         }
         finally
         {
            htMLDocumentTarget.unlockWrite();
         }
      }
   }

    /**
     * Works out the columns of the selected cells through a `TableMap` of their table and
     * summarises bgcolor, valign, align and width over every cell in those columns. It then
     * selects those cells, shows `CellPropertiesDialog`, and on confirmation rewrites each cell in
     * place.
     */
    public static void editColumnProperties(JTextPane htmlEditorPane, LorvoriaHTMLDocument htMLDocumentTarget)
   {
      Map columnAttr = new HashMap();
      TableSelectionCaret tableSelectionCaret = (TableSelectionCaret)htmlEditorPane.getCaret();
      Collection selectedCells;
      if (tableSelectionCaret.isCellMode())
      {
         // get previously selected cells
         selectedCells = tableSelectionCaret.getSelectedCells();
      }
      else
      {
         selectedCells = new LinkedList();
         // search for table cell
         Element e = htMLDocumentTarget.getParagraphElement(htmlEditorPane.getCaretPosition());

         while (e != null && e.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TD && e.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TH)
         {
            e = e.getParentElement();
         }
         if (e != null)
         {
            selectedCells.add(e);
         }
      }

      if (selectedCells.size() == 0)
      {
         log.error("No cell selected.");
         // An empty selection here is logged and the method returns, with no exception.
         return;
      }

      // Find the table that we're editing column properties in
      Element table = (Element)selectedCells.iterator().next();
      // Only the first selected cell is used to find the table that the map is built from.
      while (table != null && table.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.TABLE)
      {
         table = table.getParentElement();
      }
      if (table == null)
      {
         log.error("Failed to find table to edit column properties in.");
         return;
      }

      // Fill a TableMap to find coords of each cell
      TableMap tableMap = new TableMap(table);

      // Iterate over each selected cell, finding out its column, then adding
      // all cells in that column
      Set cellsInSelectedColumns = new LinkedHashSet();
      for (Iterator it = selectedCells.iterator(); it.hasNext();)
      {
         Element cell = (Element)it.next();

         cellsInSelectedColumns.add(cell);
         // `bounds.x` is used as the column index. For each row, the cell at that column is added
         // when one exists. The `LinkedHashSet` drops duplicates and keeps first-seen order, so
         // the first selected cell comes first.
         Rectangle bounds = tableMap.getCellBounds(cell);
         for (int i = 0; i < tableMap.getRowCount(); i++)
         {
            Element otherCell = tableMap.getCell(i, bounds.x);
            if (otherCell != null)
            {
               cellsInSelectedColumns.add(otherCell);
            }
         }
      }

      boolean firstCell = true;
      for (Iterator it = cellsInSelectedColumns.iterator(); it.hasNext();)
      {
         Element cellInColN = (Element)it.next();
         AttributeSet cellSet = cellInColN.getAttributes();

         if (firstCell)
         {
            // The first cell stores only the attributes it defines, so an absent key later reads
            // as null and compares as the string "null".
            if (cellSet.isDefined(HTML.Attribute.BGCOLOR))
            {
               columnAttr.put("bgcolor", cellSet.getAttribute(HTML.Attribute.BGCOLOR));
            }
            if (cellSet.isDefined(HTML.Attribute.VALIGN))
            {
               columnAttr.put("valign", cellSet.getAttribute(HTML.Attribute.VALIGN));
            }
            if (cellSet.isDefined(HTML.Attribute.ALIGN))
            {
               columnAttr.put("align", cellSet.getAttribute(HTML.Attribute.ALIGN));
            }
            if (cellSet.isDefined(HTML.Attribute.WIDTH))
            {
               columnAttr.put("width", cellSet.getAttribute(HTML.Attribute.WIDTH));
            }
            firstCell = false;
         }
         else
         {
            // bgcolor
            String cellBgColor = null;
            if (cellSet.isDefined(HTML.Attribute.BGCOLOR))
            {
               cellBgColor = (String)cellSet.getAttribute(HTML.Attribute.BGCOLOR);
            }
            String colAttrListBgColor = (String)columnAttr.get("bgcolor");
            if (!String.valueOf(cellBgColor).equalsIgnoreCase(String.valueOf(colAttrListBgColor)))
            {
               columnAttr.put("differentBGColors", "true");
            }

            //valign
            String cellVAlign = null;
            if (cellSet.isDefined(HTML.Attribute.VALIGN))
            {
               cellVAlign = (String)cellSet.getAttribute(HTML.Attribute.VALIGN);
            }
            String colAttrListVAlign = (String)columnAttr.get("valign");
            if (!String.valueOf(cellVAlign).equalsIgnoreCase(String.valueOf(colAttrListVAlign)))
            {
               columnAttr.put("differentVAligns", "true");
            }

            //align
            String cellAlign = null;
            if (cellSet.isDefined(HTML.Attribute.ALIGN))
            {
               cellAlign = (String)cellSet.getAttribute(HTML.Attribute.ALIGN);
            }
            String colAttrListAlign = (String)columnAttr.get("align");
            if (!String.valueOf(cellAlign).equalsIgnoreCase(String.valueOf(colAttrListAlign)))
            {
               columnAttr.put("differentAligns", "true");
            }

            //width
            String cellWidth = null;
            if (cellSet.isDefined(HTML.Attribute.WIDTH))
            {
               cellWidth = (String)cellSet.getAttribute(HTML.Attribute.WIDTH);
            }
            String colAttrListWidth = (String)columnAttr.get("width");
            // A width mismatch is reported under the key `differentSizes`.
            if (!String.valueOf(cellWidth).equalsIgnoreCase(String.valueOf(colAttrListWidth)))
            {
               columnAttr.put("differentSizes", "true");
            }
         }
      }

      // Before the dialog opens, the caret selection becomes every cell in the affected columns.
      tableSelectionCaret.setSelectedCells(cellsInSelectedColumns);

      CellPropertiesDialog dialog = new CellPropertiesDialog(htmlEditorPane, columnAttr, false);
      dialog.show();
      if (dialog.isConfirmed())
      {
         Map attributes = dialog.getAttributes();

         // Each boolean is true when the dialog's map holds no flag of that name. A true value
         // means the matching attribute is replaced in every cell.
         boolean differentBGColors = attributes.get("differentBGColors") == null;
         boolean differentSizes = attributes.get("differentSizes") == null;
         boolean differentAligns = attributes.get("differentAligns") == null;
         boolean differentVAligns = attributes.get("differentVAligns") == null;

         try
         {
            htMLDocumentTarget.lockWrite();
            for (Iterator it = cellsInSelectedColumns.iterator(); it.hasNext();)
            {
               Element cell = (Element)it.next();
               MutableAttributeSet cellSet = (MutableAttributeSet)cell.getAttributes();

               // Unlike the row path, a null value from the dialog clears the attribute here; this
               // applies to all four attributes.
               if (differentSizes)
               {
                  cellSet.removeAttribute(HTML.Attribute.WIDTH);
                  if (attributes.get("width") != null)
                  {
                     cellSet.addAttribute(HTML.Attribute.WIDTH, attributes.get("width"));
                  }
               }

               if (differentBGColors)
               {
                  cellSet.removeAttribute(HTML.Attribute.BGCOLOR);
                  if (attributes.get("bgcolor") != null)
                  {
                     cellSet.addAttribute(HTML.Attribute.BGCOLOR, attributes.get("bgcolor"));
                  }
               }

               if (differentAligns)
               {
                  cellSet.removeAttribute(HTML.Attribute.ALIGN);
                  if (attributes.get("align") != null)
                  {
                     cellSet.addAttribute(HTML.Attribute.ALIGN, attributes.get("align"));
                  }
               }

               if (differentVAligns)
               {
                  cellSet.removeAttribute(HTML.Attribute.VALIGN);
                  if (attributes.get("valign") != null)
                  {
                     cellSet.addAttribute(HTML.Attribute.VALIGN, attributes.get("valign"));
                  }
               }
               htMLDocumentTarget.fireElementChanged(cell);
               htMLDocumentTarget.fireElementChanged(cell);
            }
         }
         finally
         {
            htMLDocumentTarget.unlockWrite();
         }
      }


   }

    /**
     * Reads the current table's properties through `TableEditor`, shows `TablePropertiesDialog`,
     * and on OK writes back a merged property table while the pane is detached as a listener.
     */
    public static void editTableProperties(EditorCommandHandler commandHandler, EPane pane, HtmlEditorPane htmlEditorPane)
    {
        LorvoriaHTMLDocument  actionHTMLDoc = (LorvoriaHTMLDocument)htmlEditorPane.getDocument();
        // Returns without showing a dialog when the caret is not inside a table cell.
        if(!TableEditor.isInCell(htmlEditorPane, actionHTMLDoc))
        {
            return;
        }
        Hashtable table = TableEditor.getTableProperties((JTextPane)htmlEditorPane, (HTMLDocument)actionHTMLDoc);
        TablePropertiesDialog dialog = new TablePropertiesDialog(
            JOptionPane.getFrameForComponent(htmlEditorPane), table);
        dialog.setVisible(true); 
        Hashtable result=null;
        if (dialog.getResult() == JOptionPane.OK_OPTION)
        {
            // The pane is detached as a document listener while the table attributes are
            // rewritten, and re-attached once they are.
            actionHTMLDoc.removeDocumentListener(pane);
            commandHandler.sendFlagEvent(199);
               result = dialog.collectAttributes();
               // Carries over every original property the dialog did not return, keyed and valued
               // by their `toString` forms. For example, original {border=1, width=100} and dialog
               // {width=blank, cellpadding=2} merge to {width=blank, cellpadding=2, border=1}.
               Enumeration e = table.keys();
               Object k = null;
               while(e.hasMoreElements())
               {
                   k = e.nextElement();
                   String keystring = k.toString();
                   if (!result.containsKey(keystring))
                   {result.put(keystring,table.get(k).toString());}
               }
               // Entries whose value is the string "blank" are dropped, so the example above
               // leaves {cellpadding=2, border=1} for `setTableProperties`.
               e = result.keys();
               while(e.hasMoreElements())
               {
                   k = e.nextElement();
                   if(result.get(k).toString().equals("blank"))
                   {result.remove(k);}
               }
               commandHandler.setAllowNull(true);
               TableEditor.setTableProperties(htmlEditorPane,
                                               actionHTMLDoc,
                                               result);
            int start = htmlEditorPane.getSelectionStart();
            int end = htmlEditorPane.getSelectionEnd();
            htmlEditorPane.setSelectionStart(start);
            htmlEditorPane.setSelectionEnd(end);
            actionHTMLDoc.addDocumentListener(pane);
         }
       }
}
