/*
 * Writes the whole XML document to a temporary ".html" file and opens that file's URL in a browser
 * as a preview. Any failure is logged rather than thrown, and isEnabledFor always returns false.
 */
package com.lorvoria.editlive.java2.editor.xml.handlers;

import com.lorvoria.editlive.common.Browser;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlAction;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * An XML action that provides a preview of the document.
 *
 */
public class PreviewAction implements XmlAction {

	private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.actions.PreviewAction");

	public void perform() {}

	public boolean isAvailable() {
		return true;
	}

	public boolean isEnabledFor(JComponent comp, EditorCommandHandler ech, List params) {
		try {

			// Each call creates a new temporary file.
			File f = File.createTempFile("elxpreview", ".html");
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
			ech.getXmlDocument().writeTo(out);
			out.flush();
			out.close();

			Browser.open(f.toURL().toString());

		} catch (Exception ex) {
			// Errors in writing the file or opening the browser are only logged, so the caller
			// sees the same false result either way.
			log.error("Failed to create preview.", ex);
		}
		return false;
	}
}
