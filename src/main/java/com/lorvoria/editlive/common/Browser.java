package com.lorvoria.editlive.common;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens pages in the system's web browser, outside any applet context.
 */
public class Browser
{
  private Browser()
  {
  }

  /**
   * Opens the URL in the system browser.
   * @param url the page to show.
   * @throws IOException if this system offers no browser to Java, or the browser cannot be started.
   * @throws URISyntaxException if the URL is not a valid URI.
   */
  public static void open(String url) throws IOException, URISyntaxException
  {
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
    {
      throw new IOException("No system browser available to open " + url);
    }
    Desktop.getDesktop().browse(new URI(url));
  }
}
