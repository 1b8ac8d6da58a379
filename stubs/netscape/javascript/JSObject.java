/*
 * Stand-in for netscape.javascript.JSObject of the browser's Java plug-in (LiveConnect), which
 * no registry serves and which JDK 17's jdk.jsobject module gives without getWindow(Applet).
 * Only the members the editor calls. The page window is supplied by the host program: its
 * AppletContext is also the window, a subclass of this class that runs call and eval.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

public abstract class JSObject {

	protected JSObject() {
	}

	/**
	 * Calls the page's JavaScript function methodName with the given arguments.
	 */
	public abstract Object call(String methodName, Object... args);

	/**
	 * Evaluates a JavaScript expression in the page.
	 */
	public abstract Object eval(String s);

	/**
	 * The window of the page holding the applet: the applet's AppletContext when the host made it
	 * a JSObject, else null.
	 */
	public static JSObject getWindow(Applet applet) {
		AppletContext context = applet.getAppletContext();
		if (context instanceof JSObject) {
			return (JSObject) context;
		}
		return null;
	}
}
