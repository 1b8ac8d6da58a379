package com.lorvoria.editlive.java2.editor.table2;

import java.awt.Rectangle;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

/** Maps the cells of an HTML table element onto a row/column grid, taking spans into account. */
public class TableMap
{
  /** 2-Dimensional Array of cells. */
  private Element[][] cells;

  /** Number of rows. */
  private int rowCount = 0;

  /** Number of columns. */
  private int colCount = 0;

  /**
   * Construct a new TableMap.
   *
   * @param tableElement the table element
   */
  public TableMap(Element tableElement)
  {
    // At a minumum the cells will be this big.
    cells = new Element[tableElement.getElementCount()][];

    // The grid row is tracked apart from the child index i, because non-table children are skipped
    // and rows can advance by less than one per element.
    int row = 0;

    // For every row
    for (int i = 0; i < tableElement.getElementCount(); i++) {
      Element rowElement = tableElement.getElement(i);

      // If this element is a real table row.
      if (isTableElement(rowElement)) {
        int numRows = countRows(rowElement);

        // Make sure we have the space
        if (cells[i] == null) {
          // Space is preallocated with one slot per real cell. ensureCapacity grows the row when
          // spans need more.
          cells[i] = new Element[numRows];
        }

        int col = 0;
        int maxRowIncrement = 1;

        // for every cell
        for (int j = 0; j < rowElement.getElementCount(); j++) {
          Element cellElement = rowElement.getElement(j);

          // If this element is a real table cell
          if (isTableElement(cellElement)) {
            int colspan = TableEditor.getColspan(cellElement);
            int rowspan = TableEditor.getRowspan(cellElement);

            if (rowspan < maxRowIncrement) {
              maxRowIncrement = Math.min(rowspan, maxRowIncrement);
            }

            for (int rs = 0; rs < rowspan; rs++) {
              for (int cs = 0; cs < colspan; cs++) {
                // skip positions already taken by spanning cells
                while (hasCell(row + rs, col + cs)) {
                  col++;
                }

                setCell(cellElement, row + rs, col + cs);
              }
            }
          }
        }

        row += maxRowIncrement;
      }
    }
  }

  /**
   * How many real table elements are under the element?
   *
   * @param rowElement the parent element
   *
   * @return the number of real table child elements
   */
  public static int countRows(Element rowElement)
  {
    int tableRowCount = 0;

    for (int i = 0; i < rowElement.getElementCount(); i++) {
      Element cell = rowElement.getElement(i);

      if (isTableElement(cell)) {
        tableRowCount++;
      }
    }

    return tableRowCount;
  }

  /**
   * Determines if it's a real table tag (not marked as eljcustomtag)
   *
   * @param elem the element to check
   *
   * @return true if the element is a real table element
   */
  public static boolean isTableElement(Element elem)
  {
    Object tagName =
      elem.getAttributes().getAttribute(AttributeSet.NameAttribute);

    // An implied wrapper whose two children begin with an eljcustomtag is excluded along with the
    // tag itself.
    if (tagName == HTML.Tag.IMPLIED) {
      if (elem.getElementCount() == 2
            && elem.getElement(0).getName().equals("eljcustomtag")) {
        return false;
      }
    } else if (elem.getName().equals("eljcustomtag")) {
      return false;
    }

    return true;
  }

  /**
   * Returns the Element at the specified row and col. Takes account of subcells
   * / spans.
   *
   * @param row the row
   * @param col the column
   *
   * @return The cell value
   */
  public Element getCell(int row, int col)
  {
    // Out-of-range or unallocated positions read as empty instead of throwing. hasCell and the
    // placement loop depend on this.
    if (
      (row < 0) || (col < 0) || (row >= cells.length) || (cells[row] == null)
          || (col >= cells[row].length)) {
      return null;
    }

    return cells[row][col];
  }

  /**
   * Whether a cell occupies the given position.
   *
   * @param row the row
   * @param col the column
   *
   * @return true if there is a cell at the position
   */
  public boolean hasCell(int row, int col)
  {
    return (getCell(row, col) != null);
  }

  /**
   * Returns the number of rows in a TableMap.
   *
   * @return the row count
   */
  public int getRowCount()
  {
    return rowCount;
  }

  /**
   * Returns the number of columns in a TableMap.
   *
   * @return the column count
   */
  public int getColCount()
  {
    return colCount;
  }

  /**
   * Sets the cell object. Note this also expands the TableMap if needed.
   *
   * @param cell the cell element
   * @param row  the row
   * @param col  the column
   */
  protected void setCell(Element cell, int row, int col)
  {
    ensureCapacity(row, col);
    cells[row][col] = cell;

    // compute the rowCount and colCount...
    rowCount = Math.max(row + 1, rowCount);
    colCount = Math.max(col + 1, colCount);
  }

  /**
   * Retrieves the rectangle defining the bounds of the given cell.
   *
   * @param cell the cell element
   *
   * @return the cell bounds in grid coordinates
   */
  public Rectangle getCellBounds(Element cell)
  {
    // The row-major scan finds the cell's top-left slot first. That slot becomes x = column and y
    // = row, and the spans give the width and height.
    for (int r = 0; r < getRowCount(); r++) {
      for (int c = 0; c < getColCount(); c++) {
        if (getCell(r, c) == cell) {
          return new Rectangle(c, r, TableEditor.getColspan(cell),
            TableEditor.getRowspan(cell));
        }
      }
    }

    throw new IllegalArgumentException("Could not find cell.");
  }

  /**
   * Makes sure that we have allocated enough cells for our requirement
   *
   * @param row Requested row.
   * @param col Requested col.
   */
  private void ensureCapacity(int row, int col)
  {
    if (row >= cells.length) { // Increase rows
      // Rows grow to at least double. With 3 rows, asking for row 3 gives max(4, 6) = 6 rows. The
      // new rows stay null until written.
      Element[][] tempCells = new Element[Math.max(row + 1, cells.length * 2)][];
      System.arraycopy(cells, 0, tempCells, 0, cells.length);
      cells = tempCells;
    }

    if (cells[row] == null) {
      cells[row] = new Element[col + 1];
    } else if (col >= cells[row].length) { // Increase Columns
      Element[] tempCells =
        new Element[Math.max(col + 1, cells[row].length * 2)];
      System.arraycopy(cells[row], 0, tempCells, 0, cells[row].length);

      cells[row] = tempCells;
    }
  }

  /**
   * Debugging text representation.
   *
   * @return The string value
   */
  public String toString()
  {
    StringBuffer output = new StringBuffer();

    for (int r = 0; r < getRowCount(); r++) {
      for (int c = 0; c < getColCount(); c++) {
        Element cell = getCell(r, c);

        if (cell == null) {
          output.append(" \t|");
        } else {
          String id =
            (String) cell.getAttributes().getAttribute(HTML.Attribute.ID);

          if (id != null) {
            output.append(id + "\t|");
          } else {
            // "F" marks a filled slot whose cell has no id attribute.
            output.append("F\t|");
          }
        }
      }

      output.append("\n");
    }

    return output.toString();
  }
}
