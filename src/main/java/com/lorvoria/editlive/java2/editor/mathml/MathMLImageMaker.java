/*
 * Renders MathML to an AWT Image through the equation factory, once the target component can
 * supply a Graphics context; otherwise it returns null.
 */
package com.lorvoria.editlive.java2.editor.mathml;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webeq3.app.DEquationFactory;
import webeq3.app.EquationOptions;

public class MathMLImageMaker
{
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.mathml.MathMLImageMaker");

  private static Image cachedImage = null;

  /**
   * Generate an image, on the fly.
   */
  public Image createImage(String mathML, Component component)
  {
    // A set cachedImage is returned for any input, ahead of rendering.
    if (cachedImage != null) return cachedImage;

    if (mathML != null && component != null && hasGraphics(component))
    {
      try
      {
        // Rendering errors are logged at debug level and turned into a null result.
        return DEquationFactory.instantiateEquationProvider(mathML,
          new EquationOptions(), component).instantiateImage();
      }
      catch (Exception ce)
      {
        LOG.debug("An exception occurred while creating math image.", ce);
      }
    }
    return null;
  }

  private static boolean hasGraphics(Component component)
  {
    // getGraphics gives null while the component is not displayable; the probe context is disposed
    // because only its existence matters.
    Graphics g = component.getGraphics();
    if (g == null) return false;
    g.dispose();
    return true;
  }
}
