/*
 * Shows a MathML formula as an image: the element's id attribute keys into the command handler's
 * settings map, whose value is wrapped in angle brackets and rendered by MathMLImageMaker.
 * loadImage renders on the calling thread, since the anonymous Runnable's run is called directly,
 * then records the image size, tells the root view its preferences changed and repaints the host.
 * With no markup nothing is loaded; when rendering yields no image, the inherited image loading
 * runs with src set to mathml.
 */
package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.mathml.MathMLImageMaker;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * This handles the stored mathml and rendering an image view.
 *
 */
public class MathMLView extends ImageTagView {
  
  private String lastMathML = null;
  private MathMLImageMaker renderer = null;
  private Element element;
  private EditorCommandHandler commandHandler2;
  private Image image;
  private Dimension imageSize = new Dimension( 0, 0 );
  
  /**
   * The base class constructor, which initalizes everything
   *
   * @param elem the element to render at this view.
   */
  public MathMLView(Element elem, EditorCommandHandler commandHandler) {
    super(commandHandler, elem);
    this.element = elem;
    this.renderer = new MathMLImageMaker();
    this.commandHandler2 = commandHandler;
  }

  private String buildMathTag() {
    Object mathNumber = getIdAttribute();
    if( mathNumber != null ) {
      // Settings values are cast to String; a missing id or entry gives null, which loadImage
      // treats as nothing to render.
      String mathML = (String)commandHandler2.getSettings().get( mathNumber );
      if( mathML != null ) {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "<" );
        buffer.append( mathML );
        buffer.append( ">" );
        mathML = buffer.toString();
        return mathML;
      }
    }
    return null;
  }

  private Object getIdAttribute() {
    AttributeSet attributes = element.getAttributes();
    Object mathNumber = attributes.getAttribute( HTML.Attribute.ID );
    return mathNumber;
  }
  
  /**
   * Renders the MathML of this element into the image of this view.  If no
   * image could be made, the plain image view is used instead.
   */
  public void loadImage() {
    String mathML = buildMathTag();
    // The stored image is reused only when lastMathML is set and equals the new markup; otherwise
    // currentImage is cleared and rendering runs.
    if( lastMathML != null  && lastMathML.equals( mathML )) {
      currentImage = image;
    } else {
      currentImage = null;
    }
    if ( this.currentImage == null ) {
      this.loadComplete = false;
      loadFailed = false;
      if( mathML != null ) {
        new Runnable() {
          Object rendered;

          public void run() {
            rendered = fetchImage();
            applyImage();
          }

          public Object fetchImage() {
            if( renderer != null ) {
              return renderer.createImage( mathML, getContainer());
            } else {
              return null;
            }
          }

          public void applyImage() {
            image = (Image)rendered;
            // A null image, including the one returned when there is no renderer, goes to the
            // fallback and returns, skipping the flags and repaint below.
            if( image == null ) {
              useMathmlFallback();
              return;
            } else {
              if( image != null ) {
                imageSize = new Dimension( image.getWidth( getContainer()), image.getHeight(getContainer()));
                imageWidth = imageSize.width;
                imageHeight = imageSize.height;
              }

              // the preference has probably changed
              for ( View parent = getParent(); parent != null; parent = parent.getParent() ) {
                // Only the view whose parent is null, the root, is told its preferences changed,
                // with null as the child and both axes set.
                if ( parent.getParent() == null ) {
                  parent.preferenceChanged( null, true, true );
                }
              }
            }

            loadComplete = true;
            currentImage = image;
            loadFailed = (currentImage == null);
            if (getContainer() != null) {
              getContainer().repaint();
            }
            imageLoaded();
          }
        }.run();
      }
    }
  }

  public void useMathmlFallback() {
    // The inherited loadImage then runs with src set to mathml in place of a rendered formula.
    this.src = "mathml";
    super.loadImage();
  }
}
