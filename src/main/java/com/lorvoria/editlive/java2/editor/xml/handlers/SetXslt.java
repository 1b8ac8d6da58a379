package com.lorvoria.editlive.java2.editor.xml.handlers;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.xml.XmlAction;

import java.util.List;

import javax.swing.JComponent;

/**
 *
 * Defines an XualAction handler that sets the userArgs in the editor command handler to the defined XSLT.
 *
 */
public class SetXslt implements XmlAction {

	private Object[] xslt;

	public SetXslt(Object[] xslt) {
		this.xslt = xslt;
	}

	public void perform() {}

	public boolean isAvailable() {
		return false;
	}

	public boolean isEnabledFor(JComponent comp, EditorCommandHandler ech, List params) {
		// Early exit is possible, if the userArgs are already "xslt".
		try {
			// Reference comparison: only the same array instance skips; an equal but distinct
			// array is set again and the event is sent.
			if(xslt != ech.getUserArgs()) {
				
				ech.setUserArgs(xslt);
				ech.dispatchEvent(new com.lorvoria.editlive.common.EditorEvent(this, 96, xslt, -1));
			}
		} catch(Exception e) {
			LOG.error("Could not set XSLT.", e);
		}
		// Always false; the XSLT is set as a side effect of the check.
		return false;
	}
}
