/*
 * OS X applet that saves and submits editor content to the page either by evaluating JavaScript
 * through a JSObject window or, when the user object is a String path, through AppleScriptRunner
 * callbacks. readParameters decides which by setting the user object to a decoded page-location
 * string or, where isSafari holds, to the JSObject window. Each applet owns a tcsh process whose
 * stdin is given to the command handler; loadDocument starts it, componentHidden ends it, and
 * componentShown starts a new one. Applets are registered per page id so that a submit can gather
 * the form values of every visible editor on the page into one callback.
 */
package com.lorvoria.editlive.osx;

import com.lorvoria.editlive.applet.EditLiveApplet;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.AppletRegistry;
import com.lorvoria.editlive.java2.URLUtils;

import java.awt.event.ComponentEvent;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditLiveJava extends EditLiveApplet {

    private Log log5 = null;
    private Process process;
    private OutputStream outputStream;

    public void init() {
        super.init();
        log5 = LogFactory.getLog("com.lorvoria.editlive.osx.EditLiveJava");
    }

    protected void startEditor() {
        super.startEditor();
    }

    /**
     * The shell is started before the document loads so that the command handler already has a
     * stream for AppleScript calls; a failure is only printed and loading goes on.
     */
    protected void loadDocument() {
        try {
            process = AppleScriptRunner.startShell();
            outputStream = process.getOutputStream();
            ((EditorCommandHandler) getCommandHandler()).setOutputStream(outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.loadDocument();
    }

    protected void readParameters() {
        // Fall back to the page location parameter when no user object has been set
        if (getCommandHandler().getUserObject() == null && getParameter("JSWindowLoc") != null) {
            getCommandHandler().setUserObject(URLUtils.decodeUrl(getParameter("JSWindowLoc")));
        }
        super.readParameters();

        // When a window object is found it replaces any String path, which moves saving onto the
        // direct JavaScript path below.
        if (EditorCommandHandler.isSafari) {
            try {
                JSObject win = JSObject.getWindow(this);
                if (win != null) {
                    getCommandHandler().setUserObject(win);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty name is logged and ignored, so the current source name stays unchanged.
     */
    public void setSourceName(String script) {
        log5.trace("Perform custom action: " + script);
        if (!script.equals("")) {
            log5.debug("Action: " + script);
            super.setSourceName(script);
        } else {
            log5.debug("No action.");
        }
    }

    public void storeSource() {
        // A String user object is a path with no JSObject to evaluate on, so the save has to go
        // through AppleScript.
        if (EditorCommandHandler.isIngeniux || getCommandHandler().getUserObject() instanceof String) {
            runAppleScriptSave();
        } else {
            String formValue = getSourceName();
            // The form field name is the source name without a trailing "_elj", e.g. "body_elj"
            // becomes "body".
            if (getSourceName().endsWith("_elj")) {
                formValue = getSourceName().substring(0, getSourceName().length() - 4);
            }


            getCommandHandler().uploadLocalImages();

            String html = getCommandHandler().getEditorText();
            // Filtering applies when the option is exactly "true", or "auto" ignoring case with
            // scripts disabled.
            if ((getCommandHandler().getFilterOption().equals("true")) ||
                    (getCommandHandler().getFilterOption().equalsIgnoreCase("auto") && !getCommandHandler().isScriptsEnabled())) {
                // Keeps only the body's inner HTML, found through a lowercased copy, e.g.
                // "<html><body class=x><p>Hi</p></body></html>" gives "<p>Hi</p>"; a lone empty
                // paragraph is saved as an empty string.
                if (html.toLowerCase().indexOf("<body") >= 0 && html.toLowerCase().indexOf("</body") >= 0) {
                    html = html.substring(html.toLowerCase().indexOf("<body"));
                    html = html.substring(html.toLowerCase().indexOf(">") + 1);
                    html = html.substring(0, html.toLowerCase().indexOf("</body")).trim();
                    if (html.equalsIgnoreCase("<p>&nbsp;</p>") || html.equalsIgnoreCase("<p>&#160;</p>")) {
                        html = "";
                    }
                }
            }
            StringBuffer script = new StringBuffer();

            // Builds setFormValue('name', 'html') with both values escaped for a single-quoted
            // literal, then evaluates it in the page window.
            script.append("setFormValue('");
            EditorCommandHandler.escapeJavaScript(formValue, script);
            script.append("', '");
            EditorCommandHandler.escapeJavaScript(html, script);
            script.append("');");

            log5.debug("Calling: " + script.toString());
            ((JSObject) getCommandHandler().getUserObject()).eval(script.toString());
        }
    }

    /**
     * With isIngeniux set the whole editor text goes through runWithHtml; otherwise the two
     * setFormValue calls from buildScripts go through the callback files.
     */
    private void runAppleScriptSave() {
        try {
            if (EditorCommandHandler.isIngeniux) {
                AppleScriptRunner.runWithHtml((EditorCommandHandler) getCommandHandler(), getCommandHandler().getEditorText());
            } else {
                String[] scripts = buildScripts();

                if (!AppleScriptRunner.runSources((EditorCommandHandler) getCommandHandler(), scripts)) {
                    log5.fatal("Failed to store source.");
                } else {
                    log5.debug("Source stored");
                }
                log5.debug("Source stored");
            }
        } catch (Exception e) {
            log5.fatal("Error while running AppleScript.", e);
        }
    }

    /**
     * Collects the form scripts of every applet registered for this page, each paired with that
     * applet's encoding, so one callback page sets all fields.
     */
    private void submitSource() {
        Collection applets = AppletRegistry.getApplets(getPageId());
        List scriptsList = new ArrayList();
        List elementIdsList = new ArrayList();
        for (Iterator iterator = applets.iterator(); iterator.hasNext();) {
            EditLiveJava applet = (EditLiveJava) iterator.next();

            scriptsList.add(applet.buildScripts());
            elementIdsList.add(applet.getElementId());

        }
        // submit call
        scriptsList.add(new String[]{"EditLiveCommonStatic_submitFunction()"});
        elementIdsList.add(null);

        try {
            AppleScriptRunner.writeCallbackFiles((String) getCommandHandler().getUserObject(), outputStream, EditorCommandHandler.isSafari, scriptsList, elementIdsList);
        } catch (Exception e) {
            log5.error("Failed to store source and call submit.");
        }

    }

    /**
     * The handler's encoding value is what the callback writer uses as the charset for this
     * applet's scripts.
     */
    private String getElementId() {
        return ((EditorCommandHandler) getCommandHandler()).getEncoding();
    }

    /**
     * Returns two setFormValue calls using double quotes and backslash escaping: the first sets
     * the field to the filtered HTML, the second sets a styles field to the editor content.
     */
    private String[] buildScripts() {
        String formValue = getSourceName();
        if (getSourceName().endsWith("_elj")) {
            formValue = getSourceName().substring(0, getSourceName().length() - 4);
        }


        getCommandHandler().uploadLocalImages();

        String html = getCommandHandler().getEditorText();
        // Here "true" matches ignoring case while "auto" must match exactly; the body extraction
        // below works the same as in storeSource.
        if (getCommandHandler().getFilterOption().equalsIgnoreCase("true") || (!getCommandHandler().isScriptsEnabled() && getCommandHandler().getFilterOption().equals("auto"))) {
            if (html.toLowerCase().indexOf("<body") >= 0 && html.toLowerCase().indexOf("</body") >= 0) {
                html = html.substring(html.toLowerCase().indexOf("<body"));
                html = html.substring(html.toLowerCase().indexOf(">") + 1);
                html = html.substring(0, html.toLowerCase().indexOf("</body")).trim();
                if (html.equalsIgnoreCase("<p>&nbsp;</p>") || html.equalsIgnoreCase("<p>&#160;</p>")) {
                    html = "";
                }
            }
        }
        String[] scripts = new String[2];
        StringBuffer script = new StringBuffer();
        script.append("setFormValue(\"");
        EditorCommandHandler.escapeJavaScriptWithBackslashes(formValue, script);
        script.append("\",\"");
        EditorCommandHandler.escapeJavaScriptWithBackslashes(html, script);
        script.append("\")");

        scripts[0] = script.toString();

        StringBuffer stylesScript = new StringBuffer();
        String stylesValue = getCommandHandler().getEditorContent();

        stylesScript.append("setFormValue(\"");

        // The styles field name is the base name plus "_styles", e.g. "body_elj" gives
        // "body_styles"; a name without "_elj" is used as is, so the second call then targets the
        // same field as the first and runs after it.
        formValue = getSourceName();
        if (getSourceName().endsWith("_elj")) {
            String temp = getSourceName().substring(0, getSourceName().length() - 4);
            formValue = temp + "_styles";
        }

        EditorCommandHandler.escapeJavaScriptWithBackslashes(formValue, stylesScript);
        stylesScript.append("\",\"");
        EditorCommandHandler.escapeJavaScriptWithBackslashes(stylesValue, stylesScript);
        stylesScript.append("\")");

        scripts[1] = stylesScript.toString();

        return scripts;
    }

    /**
     * Nothing is done when isIngeniux is set; a String user object goes through the AppleScript
     * callback, and a JSObject calls the submit function directly.
     */
    public void submitForm() {
        if (EditorCommandHandler.isIngeniux) {
            return;
        }
        log5.debug("Calling submit");
        if (getCommandHandler().getUserObject() instanceof String) {
            submitSource();
        } else {
            ((JSObject) getCommandHandler().getUserObject()).eval("EditLiveCommonStatic_submitFunction();");
        }
        log5.debug("Source stored and submit called.");
    }

    /**
     * Both fields are null only after componentHidden has cleared them, so a new shell is started
     * when the component is shown again; the shared registry lock serializes this with other
     * applets.
     */
    public void componentShown(ComponentEvent e) {
        if (process == null && outputStream == null) {
            synchronized (AppletRegistry.lock) {
                try {
                    String[] cmd = {"/bin/tcsh", "-f"};
                    process = Runtime.getRuntime().exec(cmd);
                    outputStream = process.getOutputStream();
                    ((EditorCommandHandler) getCommandHandler()).setOutputStream(outputStream);
                } catch (Exception e2) {
                    log5.fatal("Failed to restart shell.", e2);
                }
            }
        }
        // Registration makes this applet part of any page-wide submit that follows.
        AppletRegistry.register(this, getPageId());
    }

    /**
     * Unregisters first, then deletes temp files and asks the shell to exit; if writing fails, the
     * process is destroyed instead.
     */
    public void componentHidden(ComponentEvent e) {
        AppletRegistry.unregister(this, getPageId());
        ((EditorCommandHandler) getCommandHandler()).deleteTempFiles();
        try {
            outputStream.write("exit\n".getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e2) {
            process.destroy();
            e2.printStackTrace();
        }
        // Clearing both fields is what lets componentShown detect that a new shell is needed.
        process = null;
        outputStream = null;
    }
}
