/*
 * Runs JavaScript in the hosting browser from a Java applet on OS X through AppleScript. Each call
 * writes temporary files: script files for osascript, and for callbacks an HTML page that loads
 * one generated .js file per group of scripts and then closes itself. Nothing is run as a child
 * process here; runOsascript writes the osascript command line into an already running shell's
 * stdin, which startShell creates and the command handler holds. The temp files are handed back to
 * the caller or scheduled with the command handler for later removal, because the shell may still
 * be reading them after the method returns.
 */
package com.lorvoria.editlive.osx;

import com.lorvoria.editlive.common.EditorCommandHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Javascript callback generator class for OS X. This class is responsible for
 * creating scripts and callback files, which are used to run Javascript on the browser.
 *
 */
public class AppleScriptRunner {


    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.osx.ASCallback");


    private AppleScriptRunner() {
    }

    /**
     * The -f flag makes tcsh skip its startup files; the returned process's stdin is the stream
     * that later receives osascript commands.
     */
    public static Process startShell() throws IOException {
        String[] cmd = {"/bin/tcsh", "-f"};
        return Runtime.getRuntime().exec(cmd);
    }

    /**
     * Passes the editor HTML through a file rather than embedding it in the script, so no quoting
     * of the HTML is needed. Returns false after logging when any file or write step throws.
     */
    public static boolean runWithHtml(EditorCommandHandler commandHandler, String html) {
        try {
            File scriptFile = File.createTempFile("eljtemp", ".scr");

            //This is the html file which we get the html from - in Unicode
            File htmlFileSource = File.createTempFile("eljtemp", ".html");

            commandHandler.scheduleFileRemoval(scriptFile);
            commandHandler.scheduleFileRemoval(htmlFileSource);

            // UTF-16 is used so the AppleScript below can read the file back with "as Unicode
            // text".
            String encoding = "UTF-16"; //Unicode
            OutputStreamWriter outputStreamWriter;
            if (encoding != null) {
                outputStreamWriter = new OutputStreamWriter(new FileOutputStream(htmlFileSource), encoding);
            } else {
                outputStreamWriter = new OutputStreamWriter(new FileOutputStream((htmlFileSource)));
            }

            BufferedWriter writer = new BufferedWriter(outputStreamWriter);
            writer.write(html);
            writer.flush();
            writer.close();

            StringBuffer code = new StringBuffer();

            //set the 'current dhtmlelement content' to the file, which contains the html (non escaped)
            code.append("set theFile to posix file \"");
            code.append(htmlFileSource.toString());
            code.append("\"\n");

            //open the input file and write it to the variable, specifying that it is unicode text
            code.append("set fileRef to open for access theFile\n");
            code.append("set fileContents to (read fileRef as Unicode text)\n");

            //close the file
            code.append("close access fileRef\n");

            // The tell block sends the content read from the file to the named application.
            code.append("tell application \"Ingeniux CMS\"\n");

            //set current dhtmlelement content to what was saved from above 
            code.append("set current dhtmlelement content (fileContents) as Unicode text\n");
            code.append("end tell\n");

            BufferedWriter output = new BufferedWriter(new FileWriter(scriptFile));
            output.write(code.toString());
            output.flush();
            output.close();
            // The script is only queued on the shell, so both temp files must survive past this
            // return; that is why they are scheduled for removal instead of being deleted here.
            runOsascript(commandHandler.getOutputStream(), true, true, scriptFile);

            return true;
        } catch (Exception e) {
            log.error("Error while running AppleScript.", e);
            return false;
        }
    }

    /**
     * Wraps one script in an array so it goes through the same callback path as several scripts.
     */
    public static boolean runSingleSource(EditorCommandHandler commandHandler, String script) {
        return runSources(commandHandler, new String[]{script});
    }

    public static boolean runSources(EditorCommandHandler commandHandler, String[] scripts) {
        try {

            // The user object is used as the object path prefix and the handler's encoding as the
            // charset of the single group; every file written is scheduled for later removal.
            Set toRemove = prepareCallback((String) commandHandler.getUserObject(), commandHandler.getEncoding(), commandHandler.getPageUrl().toString(), commandHandler.getOutputStream(), EditorCommandHandler.isSafari, scripts);
            for (Iterator iterator = toRemove.iterator(); iterator.hasNext();) {
                File file = (File) iterator.next();
                commandHandler.scheduleFileRemoval(file);
            }
            return true;
        } catch (Exception e) {
            log.fatal("Error while running AppleScript.", e);
            return false;
        }

    }


    /**
     * Wraps a single group of scripts and its encoding into one-entry lists, the shape
     * writeCallbackFiles expects.
     */
    public static Set prepareCallback(String objectPath, String encoding, String url, OutputStream outputStream, boolean isSafari, String[] scripts) throws Exception {
        List scriptsList = new ArrayList();
        scriptsList.add(scripts);
        List elementIdsList = new ArrayList();
        elementIdsList.add(encoding);

        return writeCallbackFiles(objectPath, outputStream, isSafari, scriptsList, elementIdsList);

    }

    /**
     * Entry i of scriptsList is a String[] whose scripts share entry i of elementIdsList as the
     * .js file's charset, so the two lists must be the same length. The returned set holds every
     * temp file written, even when sending the script to the browser fails.
     */
    public static Set writeCallbackFiles(String objectPath, OutputStream outputStream, boolean isSafari, List scriptsList, List elementIdsList) throws Exception {
        Set toRemove = new HashSet();
        File root = new File("/tmp");
        // writing html page
        File htmlFile = File.createTempFile("eljtemp", ".html", root);
        toRemove.add(htmlFile);

        File scriptFile = File.createTempFile("eljtemp", ".scr", root);

        toRemove.add(scriptFile);

        String urlPrefix;
        if (isSafari) {
            // /tmp on OS X is a link to /private/tmp, so these URLs reach the files created under
            // root; the two forms differ only in whether localhost is named.
            urlPrefix = "file:///private/tmp/";
        } else {
            urlPrefix = "file://localhost/private/tmp/";
        }


        StringBuffer html = new StringBuffer("<html><head></head><body>");

        for (int i = 0; i < scriptsList.size(); i++) {
            String[] scripts = (String[]) scriptsList.get(i);
            String encoding = (String) elementIdsList.get(i);

            File jsFile = File.createTempFile("eljtemp", ".js", root);
            toRemove.add(jsFile);

            // The calls are made from the callback page, so they reach the editor page through
            // window.opener; with objectPath "top.frame1." the prefix becomes
            // "window.opener.frame1.", and a path with no dot is kept whole because indexOf
            // returns -1.
            String prefix = "window.opener.";
            if (!objectPath.equals("")) {
                prefix = prefix + objectPath.substring(objectPath.indexOf('.') + 1);
            }
            StringBuffer jsContent = new StringBuffer();
            log.debug("JS File: "+ jsFile);
            // Each script becomes one line of the form prefix + script + ";", e.g.
            // "window.opener.frame1.setFormValue(...);".
            for (int j = 0; j < scripts.length; j++) {
                jsContent.append(prefix);
                jsContent.append(scripts[j]);

                jsContent.append(";\n");
            }
            String content = jsContent.toString();
            OutputStreamWriter fileOutputStream;
            // With a null encoding the platform default charset is used for the file, while the
            // script tag below still carries the text "null" as its charset.
            if (encoding != null) {
                fileOutputStream = new OutputStreamWriter(new FileOutputStream(jsFile), encoding);
            } else {
                fileOutputStream = new OutputStreamWriter(new FileOutputStream(jsFile));
            }
            fileOutputStream.write(content, 0, content.length());
            fileOutputStream.flush();
            fileOutputStream.close();

            // Script tags run in order, so the groups execute in list order before the final tag
            // closes the window.
            html.append("<script charset=\"" + encoding + "\" language=\"JavaScript\" src=\"" + urlPrefix + jsFile.getName() + "\" ></script>");
        }
        html.append("<script language=\"JavaScript\">");
        html.append("window.close();");
        html.append("</script></body></html>");

        OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(htmlFile));

        String htmlContent = html.toString();
        fileWriter.write(htmlContent, 0, htmlContent.length());
        fileWriter.flush();
        fileWriter.close();


        String browser;
        if (isSafari) {
            browser = "Safari";
        } else {
            browser = "Internet Explorer";
        }
        StringBuffer scriptString = new StringBuffer();

        // The built script asks the browser to call EditLiveCommon_safariSubmit with the page URL;
        // the escaped quotes become \" inside the AppleScript string, so the JavaScript sees a
        // quoted URL.
        scriptString.append("tell application \"");
        scriptString.append(browser);
        scriptString.append("\"\n");
        // One browser branch runs the call in the front window's document with "do JavaScript",
        // the other with "do script".
        if (isSafari) {
            scriptString.append("set this_item to the front window\n");
            scriptString.append("do JavaScript \"EditLiveCommon_safariSubmit(\\\"");
        } else {
            scriptString.append("do script \"EditLiveCommon_safariSubmit(\\\"");
        }
        scriptString.append(urlPrefix);
        scriptString.append(htmlFile.getName());
        scriptString.append("\\\");\"");
        if (isSafari) {
            scriptString.append(" in the document of this_item\n");
        } else {
            scriptString.append("\n");
        }
        scriptString.append("end tell");

        String script = scriptString.toString();

        OutputStreamWriter scriptWriter = new OutputStreamWriter(new FileOutputStream(scriptFile));

        scriptWriter.write(script, 0, script.length());
        scriptWriter.flush();
        scriptWriter.close();

        // A failure here is only logged, so the caller still receives the file set and can
        // schedule removal.
        try {
            runOsascript(outputStream, isSafari, false, scriptFile);
        } catch (Exception e) {
            log.error("Failed to send callback to the browser.", e);
        }

        return toRemove;
    }

    /**
     * Only the command line is written to the shell's stdin; the method returns without waiting
     * for osascript to run or finish.
     */
    private static void runOsascript(OutputStream outputStream, boolean isSafari, boolean waitForExit, File scriptFile) throws Exception {
        // Runs the script through the shell attached to the given stream
        String command = "/usr/bin/osascript " + scriptFile.toString() + "\n";
        outputStream.write(command.getBytes());
        outputStream.flush();
    }

}
