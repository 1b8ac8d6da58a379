/*
 * Callback that ArrowPanel calls once for each up or down button press.
 */
package com.lorvoria.editlive.java2.editor.arrow;

public interface ArrowListener {

  void onArrow(ArrowEvent evt);
}
