package com.lorvoria.editlive.applet;

/**
 * Editor operations: name its form field, store content, submit the form.
 */
public interface JsBridge {
  public void setSourceName(String source);

/**
 * If edit live is in a form, submit the form
 */
  public void submitForm();

/**
 * Update the form field associated with this editor with the contents of the editor
 * but don't submit
 */
  public void storeSource();

  public String getSourceName();
}
