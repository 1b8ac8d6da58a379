package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.common.CursorProvider;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.ExtendedMouseListener;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.image.EmbeddedViewBase;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * A view that shows the decorator's image in place of its element.  Mouse
 * clicks are passed on to the decorator.
 */
public class LabelEmptyView extends EmbeddedViewBase
        implements ExtendedMouseListener, CursorProvider {

    private IconTextView decorator;
    
    public LabelEmptyView(Element elem, Object renderContext) {
        super(null, elem);
        decorator = new IconTextView( this, renderContext );
    }
    
    // ---- View methods ------------------------------------------------

    /**
     * Sets the parent of this view.  This is reimplemented to provide
     * the superclass behavior as well as pass on the command handler of the
     * enclosing EPane to the decorator.
     *
     * @param parent the super view.
     */
    public void setParent(View parent) {
        super.setParent(parent);

        // pick up the command handler
        JTextPane host = (JTextPane) getContainer();
        // The container is null until the view is attached. Without an enclosing EPane the
        // decorator's handler is left unchanged.
        if (host != null) {
            Container wrapper = host.getParent();
            while (( wrapper != null ) && !( wrapper instanceof EPane)) {
                wrapper = wrapper.getParent();
            }
            if( wrapper != null ) {
                EditorCommandHandler commandHandler = ( (EPane)wrapper).getCommandHandlerForwarder();
                decorator.setCommandHandler( commandHandler );
            }
        }
    }

    /**
     * Loads the decorator's images and uses the decorator's image as the
     * image of this view.
     */
    public void loadImage() {
        // The image is taken synchronously from the decorator. The flags mark loading as finished
        // and not failed, so no further load is waited for.
        decorator.loadImages(getContainer());
        currentImage = decorator.getImage();
        loadComplete = true;
        loadFailed = false;
    }

    // ---- mouse listener methods --------------------------------------

    public void mouseClicked(MouseEvent e) {
        // Only clicks reach the decorator; the other mouse events are ignored.
        decorator.forwardMouseEvent(e);
    }

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mousePressed(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}
    
    public Cursor getCursorForView() {
        // This is always the default cursor, whatever the position within the view.
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }
}
