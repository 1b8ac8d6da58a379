/*
 * Calls a named script function with string arguments for an editor command. The call runs inside
 * a Runnable handed to the executor that the command's state holder returns from acquire(). There
 * are three delivery paths: an HTML-only AppleScript route; an AppleScript route that receives a
 * JavaScript call string; or a JSObject call into the browser window. Every path except the
 * HTML-only one escapes each argument and wraps it in double quotes before building the call text.
 */
package com.lorvoria.editlive.common;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.lorvoria.editlive.osx.AppleScriptRunner;

public class CallbackUtils {

    private static final Log log = LogFactory.getLog(CallbackUtils.class);

    /**
     * Example: function "f" with args {"a", "b"} builds the text f("a", "b"); on the
     * string-building paths. On the old-Mozilla path the caller's args array is overwritten with
     * the escaped strings.
     */
    public static void runCallback(final EditorCommandHandler edCommand, final String function, final String args[]) {

        edCommand.getStateHolder().acquire().execute(new Runnable() {
            public void run() {
                // The HTML route is taken only when the isIngeniux flag is set and there is
                // exactly one argument. With any other count, the user-object branches below
                // decide.
                if (EditorCommandHandler.isIngeniux && args.length == 1) {
                    AppleScriptRunner.runWithHtml(edCommand, args[0]);
                } else {
                    // A String user object selects the AppleScript path. The built script ends
                    // with ");" and a newline. Failures are printed to standard error rather than
                    // thrown.
                    if (edCommand.getUserObject() instanceof String) {
                        try {
                            StringBuffer script = new StringBuffer();
                            script.append(function);
                            script.append("(");
                            for (int i = 0; i < args.length; i++) {
                                script.append("\"");
                                EditorCommandHandler.escapeJavaScript(args[i], script);
                                script.append("\"");
                                if (i + 1 < args.length) {
                                    script.append(", ");
                                }
                            }
                            script.append(");\n");
                            AppleScriptRunner.runSingleSource(edCommand, script.toString());
                        } catch (Exception e) {
                            System.err.println("Error while running AppleScript: ");
                            e.printStackTrace();
                        }
                    } else if (edCommand.getUserObject() != null) {
                        try {
                            JSObject window = (JSObject) edCommand.getUserObject();
                            // On Safari the whole call is built as one string and evaluated,
                            // instead of being passed to call with an argument array.
                            if (EditorCommandHandler.isSafari) {
                                StringBuffer js = new StringBuffer(function);
                                js.append("(");
                                for (int i = 0; i < args.length; i++) {
                                    js.append("\"");
                                    EditorCommandHandler.escapeJavaScript(args[i], js);
                                    js.append("\"");
                                    if (i + 1 < args.length) {
                                        js.append(", ");
                                    }
                                }
                                js.append(");");
                                window.eval(js.toString());
                            } else {
                                // Only user agents containing "mozilla/4" but not "msie" get their
                                // arguments escaped before call. Other browsers receive the raw
                                // strings.
                                if (edCommand.getUserAgent().toLowerCase().indexOf("msie") < 0 &&
                                        edCommand.getUserAgent().toLowerCase().indexOf("mozilla/4") > -1) {
                                    for (int i = 0; i < args.length; i++) {
                                        StringBuffer sb = new StringBuffer();
                                        EditorCommandHandler.escapeJavaScript(args[i], sb);    // do 'escapeJavaScript' logic
                                        args[i] = sb.toString();
                                    }
                                }
                                window.call(function, args);
                            }
                        } catch (Exception e) {
                            log.debug("Error while performing callback.", e);
                        }
                    }
                }
            }
        });
    }
}
