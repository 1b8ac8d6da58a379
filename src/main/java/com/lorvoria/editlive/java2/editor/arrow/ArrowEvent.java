/*
 * Event fired by ArrowPanel with the panel as its source; id 0 means up and 1 means down.
 */
package com.lorvoria.editlive.java2.editor.arrow;

import java.awt.AWTEvent;

public class ArrowEvent extends AWTEvent {

  private ArrowPanel panel;

  public ArrowEvent(ArrowPanel panel, int id) {

    super(panel, id);
    this.panel = panel;
  }
}
