/*
 * Stand-in for the host of the applets: the browser with its Java plug-in, which no registry serves.
 * It does the host's part and no more: reads a page's <applet> elements and their <param> children,
 * gives each applet a stub and a context that is also the page's JavaScript window, shows each in a
 * window and starts it; an applet after an editor that names a setPreload function starts once that
 * function is called, as a page script that adds it on load would. Lines typed on standard input play the page's script: "[applet name] method
 * [argument]" calls that public method of the applet and prints what comes back.
 */
package com.lorvoria.editlive.examples;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class AppletViewer extends JSObject implements AppletContext {

	private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
	private static final Pattern CALL = Pattern.compile("\\s*(\\w+)\\((.*)\\);?\\s*", Pattern.DOTALL);
	private static final Pattern STRING = Pattern.compile("(['\"])((?:\\\\.|(?!\\1).)*)\\1", Pattern.DOTALL);
	private static final Pattern ESCAPE = Pattern.compile("\\\\(.)", Pattern.DOTALL);

	private final URL page;
	private final PrintStream out;
	private final Map applets = new LinkedHashMap();
	private final Map form = new LinkedHashMap();
	private final List calledFunctions = new ArrayList();

	public AppletViewer(URL page, PrintStream out) {
		this.page = page;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		String name = args.length > 0 ? args[0] : "examples/page.html";
		URL page = name.matches("https?://.*") ? new URL(name) : new File(name).toURI().toURL();
		AppletViewer viewer = new AppletViewer(page, System.out);
		viewer.open();
		viewer.play(System.in);
		System.exit(0);
	}

	/**
	 * Reads the page and starts each of its applets in a window of its own.
	 */
	public void open() throws Exception {
		StringBuffer html = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(page.openStream(), "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			html.append(line).append('\n');
		}
		reader.close();
		Matcher m = APPLET.matcher(html);
		while (m.find()) {
			final Map attributes = attributes(m.group(1));
			final Map params = new HashMap();
			Matcher p = PARAM.matcher(m.group(2));
			while (p.find()) {
				Map param = attributes(p.group(1));
				params.put(((String) param.get("name")).toLowerCase(), param.get("value"));
			}
			String code = (String) attributes.get("code");
			if (code.endsWith(".class")) {
				code = code.substring(0, code.length() - 6);
			}
			final Applet applet = (Applet) Class.forName(code).newInstance();
			for (Iterator i = applets.values().iterator(); i.hasNext();) {
				waitForPreload((Applet) i.next());
			}
			String name = (String) attributes.get("name");
			applets.put(name != null ? name : code, applet);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					start(applet, attributes, params);
				}
			});
		}
	}

	private void start(final Applet applet, Map attributes, final Map params) {
		final int width = Integer.parseInt((String) attributes.get("width"));
		final int height = Integer.parseInt((String) attributes.get("height"));
		final JFrame frame = new JFrame(String.valueOf(attributes.get("name")));
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}
			public URL getDocumentBase() {
				return page;
			}
			public URL getCodeBase() {
				return page;
			}
			public String getParameter(String name) {
				return (String) params.get(name.toLowerCase());
			}
			public AppletContext getAppletContext() {
				return AppletViewer.this;
			}
			public void appletResize(int w, int h) {
				applet.setSize(w, h);
			}
		});
		applet.setSize(width, height);
		frame.getContentPane().add(applet);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		applet.init();
		frame.pack();
		frame.setSize(frame.getWidth() - applet.getWidth() + width, frame.getHeight() - applet.getHeight() + height);
		frame.setVisible(true);
		applet.start();
	}

	private static Map attributes(String text) {
		Map map = new HashMap();
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find()) {
			String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			map.put(m.group(1).toLowerCase(), value);
		}
		return map;
	}

	/**
	 * Plays the page's script from the given input, a call a line, once the editors that name a
	 * setPreload function have called it; returns at the end of the input.
	 */
	public void play(InputStream script) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(script));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			String[] words = line.split("\\s+", 2);
			Object applet = applets.get(words[0]);
			if (applet != null && words.length > 1) {
				line = words[1];
			} else {
				applet = applets.values().iterator().next();
			}
			waitForPreload((Applet) applet);
			words = line.split("\\s+", 2);
			String method = words[0];
			String argument = words.length > 1 ? words[1] : null;
			Object result = invoke(applet, method, argument);
			if (result != null) {
				out.println(method + " returned: " + result);
			}
		}
	}

	private void waitForPreload(Applet applet) throws InterruptedException {
		String preload = applet.getParameter("setPreload");
		synchronized (calledFunctions) {
			while (preload != null && !calledFunctions.contains(preload)) {
				calledFunctions.wait();
			}
		}
	}

	private Object invoke(Object applet, String name, String argument) throws Exception {
		Method[] methods = applet.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			int count = methods[i].getParameterTypes().length;
			if (methods[i].getName().equals(name) && count == (argument == null ? 0 : 1)) {
				return methods[i].invoke(applet, argument == null ? new Object[0] : new Object[] {argument});
			}
		}
		out.println("no method " + name + " on " + applet.getClass().getName());
		return null;
	}

	/**
	 * The page's JavaScript functions: setFormValue keeps a form field, the submit function prints
	 * the form, any other function prints its name and arguments.
	 */
	public Object call(String function, Object... args) {
		if (function.equals("setFormValue")) {
			form.put(args[0], args[1]);
			out.println("setFormValue " + args[0] + " = " + args[1]);
		} else if (function.equals("EditLiveCommonStatic_submitFunction")) {
			out.println("form submitted:");
			for (Iterator i = form.entrySet().iterator(); i.hasNext();) {
				Map.Entry field = (Map.Entry) i.next();
				out.println("  " + field.getKey() + " = " + field.getValue());
			}
		} else {
			StringBuffer line = new StringBuffer(function).append('(');
			for (int i = 0; args != null && i < args.length; i++) {
				line.append(i > 0 ? ", " : "").append(args[i]);
			}
			out.println(line.append(')'));
		}
		synchronized (calledFunctions) {
			calledFunctions.add(function);
			calledFunctions.notifyAll();
		}
		return null;
	}

	/**
	 * Runs a script that is one call with string arguments, as the editor sends them on Safari
	 * ("f('a', \"b\");"), through call; prints any other script.
	 */
	public Object eval(String script) {
		Matcher m = CALL.matcher(script);
		if (!m.matches()) {
			out.println("eval " + script);
			return null;
		}
		List args = new ArrayList();
		for (Matcher a = STRING.matcher(m.group(2)); a.find();) {
			StringBuffer value = new StringBuffer();
			Matcher e = ESCAPE.matcher(a.group(2));
			while (e.find()) {
				e.appendReplacement(value, Matcher.quoteReplacement(e.group(1).equals("n") ? "\n" : e.group(1)));
			}
			args.add(e.appendTail(value).toString());
		}
		return call(m.group(1), args.toArray());
	}

	public Applet getApplet(String name) {
		return (Applet) applets.get(name);
	}

	public Enumeration getApplets() {
		return Collections.enumeration(applets.values());
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		out.println("showDocument " + url + " " + target);
	}

	public void showStatus(String status) {
		out.println("status " + status);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return Collections.emptyIterator();
	}
}
