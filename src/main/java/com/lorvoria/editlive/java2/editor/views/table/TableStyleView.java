/*
 * Fills in border defaults for a table, row or cell before the BorderPainter superclass draws
 * them. loadAttributes first runs the superclass load, then classifies the element by tag and
 * derives width, style and colors from the BORDER and CELLSPACING attributes only where the
 * superclass left them unset. When a command handler is present and reports itself active, the
 * default width and any side whose width is still zero or less become 1 wide, gray, with style 3.
 */
package com.lorvoria.editlive.java2.editor.views.table;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.views.BorderPainter;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

public class TableStyleView extends com.lorvoria.editlive.java2.editor.views.BorderPainter {

    private static final Color grayColor = Color.gray;

    /**
     * Describes the type of the border: 0 for a table, 1 for a row and 2 for
     * a cell.  The type has an affect on what is rendered as the laid out
     * border.
     */
    protected int cellType = -1;

    /**
     * May be null, in which case the active-handler adjustments at the end of loadAttributes are
     * skipped.
     */
    private EditorCommandHandler commandHandler;

    public TableStyleView(EditorCommandHandler commandHandler, Element elem, View child) {
        super(elem, child);
        this.commandHandler = commandHandler;
    }

    public void loadAttributes() {
        super.loadAttributes();

        AttributeSet atts = element.getAttributes();

        // Tags other than TABLE, TR, TD and TH leave cellType at its previous value, initially -1.
        Object name = element.getAttributes().getAttribute(AttributeSet.NameAttribute);
        if (name == HTML.Tag.TABLE) {
            cellType = 0;
        } else if (name == HTML.Tag.TR) {
            cellType = 1;
        } else if ((name == HTML.Tag.TD) || (name == HTML.Tag.TH)) {
            cellType = 2;
        }

        // Applies only when no width was loaded (-1) and BORDER is present, starting from 1. A
        // table parses BORDER itself. For a cell with CELLSPACING, the cell's own BORDER and
        // CELLSPACING are compared: BORDER "0" with CELLSPACING "2" gives 2, while BORDER "1" with
        // CELLSPACING "0" keeps 1. Unparsable numbers leave the earlier value.
        if (defaultWidth == -1) {
            if (atts.getAttribute(HTML.Attribute.BORDER) != null) {
                defaultWidth = 1;
                if (cellType == 0) {
                    try {
                        defaultWidth = Integer.parseInt((String) atts.getAttribute(HTML.Attribute.BORDER));
                    } catch (NumberFormatException e) { }
                } else if (cellType == 2 && atts.getAttribute(HTML.Attribute.CELLSPACING) != null) {
                    int table = 0;
                    Object attr = atts.getAttribute(HTML.Attribute.BORDER);
                    if (attr != null)
                        try {
                            table = Integer.parseInt((String) attr);
                        } catch (NumberFormatException e) { }
                    try {
                        int cell = Integer.parseInt((String) atts.getAttribute(HTML.Attribute.CELLSPACING));
                        if (cell > 0 || table == 0) {
                            defaultWidth = cell;
                        }
                    } catch (NumberFormatException e) { }
                }
            }
        }

        if (defaultWidth > 0) {
            if (defaultStyle == -1) {
                // Tables and cells get style 9 and rows style 6, only when no style was loaded.
                switch (cellType) {
                case 0:
                case 2: defaultStyle = 9; break;
                case 1: defaultStyle = 6; break;
                }
            }

            // With no loaded color, the default becomes gray; a table brightens its unset top and
            // left, and rows and cells brighten their unset right and bottom.
            if (defaultColor == null) {
                defaultColor = Color.gray;

                if (topColor == null && cellType == 0) {
                    topColor = defaultColor.brighter();
                }

                if (rightColor == null && cellType != 0) {
                    rightColor = defaultColor.brighter();
                }
                
                if (bottomColor == null && cellType != 0) {
                    bottomColor = defaultColor.brighter();
                }

                if (leftColor == null && cellType == 0) {
                    leftColor = defaultColor.brighter();
                }
            } else if (cellType == 0) {
                // With a loaded color, a table darkens its unset bottom and right, while rows and
                // cells unconditionally replace their top and left colors with black.
                if (bottomColor == null)
                    bottomColor = defaultColor.darker();

                if (rightColor == null)
                    rightColor = defaultColor.darker();
            } else {
                topColor = Color.black;
                leftColor = Color.black;
            }
        }

        if (commandHandler != null && commandHandler.isActive()) {
            // Each of the default and the four sides is checked on its own, so only the sides that
            // have no positive width change.
            if (defaultWidth <= 0) {
                defaultWidth = 1;
                defaultColor = grayColor;
                defaultStyle = 3;
            }

            if (leftWidth <= 0) {
                leftWidth = 1;
                leftColor = grayColor;
                leftStyle = 3;
            }

            if (rightWidth <= 0) {
                rightWidth = 1;
                rightColor = grayColor;
                rightStyle = 3;
            }

            if (topWidth <= 0) {
                topWidth = 1;
                topColor = grayColor;
                topStyle = 3;
            }

            if (bottomWidth <= 0) {
                bottomWidth = 1;
                bottomColor = grayColor;
                bottomStyle = 3;
            }
        }
    }
}
