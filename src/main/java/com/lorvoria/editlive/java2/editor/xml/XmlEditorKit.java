package com.lorvoria.editlive.java2.editor.xml;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.LorvoriaStyleSheet;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;
import com.lorvoria.editlive.java2.editor.xml.ui.views.XmlViewFactory;

import java.awt.Cursor;
import java.awt.Point;
import java.util.Map;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * <p/>
 * Editor kit for XML documents. It supplies an {@link XmlDocument}, an XML view factory
 * and a mouse handler that shows a hand cursor over buttons.
 * </p>
 *
 */
public class XmlEditorKit extends com.lorvoria.editlive.java2.editor.LorvoriaEditorKit {

    /**
     * One shared attribute set per kit; every call returns this same instance.
     */
    private MutableAttributeSet inputAttributes = new SimpleAttributeSet();

    public XmlEditorKit(EditorCommandHandler owner) {
        super(owner);
    }

    /**
     * Create a default Document that is appropriate for this type of editor.
     *
     */
    public Document createDefaultDocument()
    {
        StyleSheet styles = getStyleSheet();
        LorvoriaStyleSheet ss = new LorvoriaStyleSheet(styles);

        // The parser is set before the document is handed out, so it can parse immediately.
        XmlDocument doc = new XmlDocument(getCommandHandler(), ss);
        doc.setParser(getParser());
        return doc;
    }

    public MutableAttributeSet getInputAttributes()
    {
        return inputAttributes;
    }

    public Cursor getDefaultCursor() {
        // Always the plain platform default cursor.
        return Cursor.getDefaultCursor();
    }

    /**
     * The view factory for use with the xml document type.
     */
    protected ViewFactory createViewFactory() {
        // Views are built per command handler, so each editor gets its own factory.
        return new XmlViewFactory(getCommandHandler());
    }

    /**
     * Create the mouse-link handling object to use for this EditorKit.
     */
    protected LinkCursorController createLinkController() {
        return new XmlEditorKitMouseHandler(getCommandHandler());
    }

    /**
     * The direct superclass of the runtime class; for a plain XmlEditorKit that is LorvoriaEditorKit.
     */
    public Class getOwnerClass()
    {
        return getClass().getSuperclass();
    }

    /**
     * Mouse handler that shows a hand cursor over button elements.
     */
    public static class XmlEditorKitMouseHandler extends
                LorvoriaEditorKit.LinkCursorController {

        /**
         * Looked up once and shared by all handlers.
         */
        private static final HTML.Tag buttonTag = CustomTag.forName("eljbutton", false);

        public XmlEditorKitMouseHandler(EditorCommandHandler owner) {
            super(owner);
        }

        /**
         * The cursor to show for the given position in the document: the hand
         * cursor over a button element, otherwise whatever the parent handler chooses.
         */
        protected Cursor getCursorFor(int pos, View rootView,
                Map listeners, Point p, HTMLEditorKit htmlEditorKit,
                Element element) {
            // Check whether the element is a button.
            if (element.getAttributes().getAttribute(
                    StyleConstants.NameAttribute) == buttonTag) {
                return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            }
            // Every other element gets whatever cursor the parent handler picks.
            return super.getCursorFor(pos, rootView, listeners, p,
                    htmlEditorKit, element);
        }

        /**
          * Returns the runtime class of this handler.
          */
         protected Class getOwnerClass()
         {
             return super.getClass();
         }
    }
}
