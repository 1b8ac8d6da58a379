package com.lorvoria.editlive.java2.editor.xml;

import com.lorvoria.editlive.common.EditorCommandHandler;

import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This interface should be implemented by all XML action handlers so as to provide a common interface for the
 * popups/toolbars to be populated with
 * 
 */
public interface XmlAction {
  public static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.XMLAction");

  public abstract boolean isEnabledFor(JComponent toolbar,
      EditorCommandHandler commandHandler, List xmlActions);

  public abstract void perform();

  public abstract boolean isAvailable();
}
