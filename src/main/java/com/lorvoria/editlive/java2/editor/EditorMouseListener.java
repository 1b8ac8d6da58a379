/*
 * Forwards mouse events on an HtmlEditorPane to the view under the pointer, but only when that
 * view implements ExtendedMouseListener. Presses, clicks and releases go straight to the view
 * found at the event point. Moves and drags remember the last entered view in currentView. They
 * synthesize exit and enter events when the pointer crosses from one such view to another, so each
 * view sees an enter before its exit.
 */
package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.ExtendedMouseListener;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.text.View;

public class EditorMouseListener
    implements MouseListener, MouseMotionListener
{

   public EditorMouseListener(HtmlEditorPane viewHost) {
      this.viewHost = viewHost;
   }

   /**
    * Returns null both when no view lies at the point and when the view there is not an
    * ExtendedMouseListener, so callers need only a null check.
    */
   protected ExtendedMouseListener viewAt(MouseEvent event) {
      View view = viewHost.viewAt(event.getPoint());
      if (view == null) {
          return null;
      }
      else if (view instanceof ExtendedMouseListener) {
          return (ExtendedMouseListener)view;
      }
      else {
          return null;
      }
   }

   public void mousePressed(MouseEvent event) {
      ExtendedMouseListener current = viewAt(event);
      if (current != null) current.mousePressed(event);
   }

   public void mouseClicked(MouseEvent event) {
      ExtendedMouseListener current = viewAt(event);
      if (current != null) current.mouseClicked(event);
   }

   public void mouseEntered(MouseEvent event) {
      ExtendedMouseListener current = viewAt(event);
      currentView = current;
      if (current != null) current.mouseEntered(event);
   }

   /**
    * Uses the remembered view rather than a lookup, because the pointer has left the pane.
    * Clearing currentView first lets the next move or enter start fresh.
    */
   public void mouseExited(MouseEvent event) {
      ExtendedMouseListener current = currentView;
      if (current != null) {
          currentView = null;
          current.mouseExited(event);
      }
   }

   public void mouseReleased(MouseEvent event) {
      ExtendedMouseListener current = viewAt(event);
      if (current != null) current.mouseReleased(event);
   }

   public void mouseDragged(MouseEvent event) {
       // Handled as a move so enter and exit follow the pointer during a drag.
       mouseMoved(event);
   }

   public void mouseMoved(MouseEvent event) {
      ExtendedMouseListener newView = viewAt(event);

      // Reference comparison, so moving within one view, or over no listening view, fires nothing.
      // Moving from view A to view B sends A an exit and then B an enter. Both copy time,
      // modifiers, position, click count and popup flag from the move event.
      if (newView != currentView) {
          if (currentView != null) {
              currentView.mouseExited(new MouseEvent(
                 (Component)event.getSource(),
                 MouseEvent.MOUSE_EXITED,
                 event.getWhen(),
                 event.getModifiers(),
                 event.getX(),
                 event.getY(),
                 event.getClickCount(),
                 event.isPopupTrigger()));
          }
          currentView = newView;
          if (currentView != null) {
              currentView.mouseEntered(new MouseEvent(
                 (Component)event.getSource(),
                 MouseEvent.MOUSE_ENTERED,
                 event.getWhen(),
                 event.getModifiers(),
                 event.getX(),
                 event.getY(),
                 event.getClickCount(),
                 event.isPopupTrigger()));
          }
      }
   }

   private HtmlEditorPane viewHost;
   private ExtendedMouseListener currentView;
}
