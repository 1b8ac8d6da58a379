/*
 * Wraps an editor that an applet host already built, so it can be used as a bean. The super(false)
 * constructor skips UI building, the host's command handler replaces the one the parent creates,
 * and attachEditor marks the bean initialized so content getters read the live editor. Config,
 * size and parent queries go to the host.
 */
package com.lorvoria.editlive;

import com.lorvoria.editlive.applet.EditLiveApplet;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.EditorMenuBar;
import com.lorvoria.editlive.java2.editor.EditorPanel;

import java.awt.Container;
import java.io.File;

import javax.swing.JMenuBar;

import org.w3c.dom.Document;

public class EmbeddedEditLiveBean extends EditLiveBean {
  private EditLiveApplet host;

  public EmbeddedEditLiveBean(EditorCommandHandler handler, EditLiveApplet host) {
    super(false);
    this.host = host;
    this.commandHandler = handler;
  }

  public void attachEditor(EditorPanel editorPanel, JMenuBar menuBar) {
    // Throws ClassCastException unless the given menu bar is an EditorMenuBar.
    this.menuBar = (EditorMenuBar) menuBar;
    this.editorPane = editorPanel;
    initialized = true;
  }

  public Document getConfigDocument() {
    return null;
  }

  public File getSourceFile() {
    return null;
  }

  public String getConfigXml() {
    return host.getXmlSource();
  }

  public String getConfigPath() {
    return host.getXmlUrl();
  }

  public int getWidth() {
    return host.getWidth();
  }

  public int getHeight() {
    return host.getHeight();
  }

  public Container getParent() {
    return host;
  }
}
