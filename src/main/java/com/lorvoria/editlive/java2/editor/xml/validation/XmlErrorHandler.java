/*
 * Receives DOM validation errors and, when an editor command handler is present, wraps the
 * reportable ones in XmlValidationError and dispatches them as editor event 213; without a handler
 * they are only logged. It returns true on every path, which under DOM Level 3 tells the validator
 * to keep going.
 */
package com.lorvoria.editlive.java2.editor.xml.validation;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom3.DOMError;
import org.apache.xerces.dom3.DOMErrorHandler;

public class XmlErrorHandler implements DOMErrorHandler {
    private EditorCommandHandler commandHandler;
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.validation.XMLErrorHandler");
    private NodeNamer nodeNamer;

    public XmlErrorHandler(EditorCommandHandler commandHandler) {
        this.commandHandler = commandHandler;
        nodeNamer = new NodeNamer(commandHandler);
    }

    public boolean handleError(DOMError error) {
        if (commandHandler != null) {
            // Errors without a related node are skipped, since XmlValidationError reads that node.
            if (error.getLocation() == null || error.getLocation().getRelatedNode() == null)
                return true;
            // A null message, or one that names the quoted id attribute checked here, is not
            // reported.
            if (error.getMessage() != null && error.getMessage().indexOf("'ephoxid'") < 0) {
                if (error.getMessage().indexOf("[attributes] of element ") >= 0 && error.getMessage().indexOf("must be empty") >= 0) {
                    // Suppress these errors
                    return true;
                }
                XmlValidationError validationError = new XmlValidationError(error, nodeNamer);
                commandHandler.dispatchEvent(new EditorEvent(this, 213, validationError, -1));
            }
        } else {
            log.debug(error + "   " + error.getMessage());
        }
        return true;
    }
}
