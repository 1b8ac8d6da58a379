/*
 * Stand-in for the main class of the modified tidy (org.w3c.a.n) that no registry serves. Options that have
 * a JTidy r938 counterpart set it; parsing and printing are JTidy's. What the modified tidy added is done
 * here: the settings map of parse(..., Map) that keeps custom tags out of the document behind
 * placeholders, the shared tag table (f), unknown tags, the generator name, the default title, the head
 * and body of the settings merged into each document, character references for what the output charset
 * cannot hold, and style and script content printed as given in xhtml too.
 */
package org.w3c.a;

import com.lorvoria.editlive.java2.editor.css.CustomTagParser;
import com.lorvoria.editlive.java2.editor.html.HtmlFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Configuration;
import org.w3c.tidy.DOMDocumentImpl;
import org.w3c.tidy.Dict;
import org.w3c.tidy.TagTable;
import org.w3c.tidy.Tidy;

/**
 * Parses and prints html (or, with f(true), xml) through JTidy.
 * <p>
 * While parsing with a settings map, the blocks the editor cannot show as markup are stored in the
 * map and replaced by placeholders that Swing's html kit loads. Comments, ASP "&lt;% %&gt;", processing
 * instructions and PHP "&lt;? ?&gt;", JSTE "&lt;# #&gt;", VIP "&lt;( )&gt;" (with z(true)), FileNet
 * "{% %}" (with g(true)) and math elements are stored under "elCustomTag" + N, script elements under
 * "elJavaScriptTag" + N, N from ac.byte_ (HtmlFilter.nextId for scripts). The stored value is the
 * markup without its outer angle brackets, so its first character tells the kind ("!--x--", "%x%",
 * "?x?", "#x#", "(x)", "{%x%}", "script ...&gt;...&lt;/script", "math ...&gt;...&lt;/math"). The
 * placeholder depends on the place:
 * &lt;meta name=key&gt; outside the body, &lt;option value=key&gt; in a select,
 * &lt;eljcustomtag id=key&gt; between table rows, cells and list items, &lt;elmath id=key&gt; for
 * math, else &lt;img id=key iseljcustomtag src=kind&gt;. A block inside a tag becomes the token
 * "eljCustomAttribute" + N + "end". The html filter swaps all of them back on output.
 */
public class n {

	private static Log log = LogFactory.getLog("org.w3c.a.n");

	/** A tag name after "&lt;" or "&lt;/". */
	private static final Pattern TAG_NAME = Pattern.compile("</?([A-Za-z][A-Za-z0-9:_.-]*)");

	/** The id attribute of a placeholder tag. */
	private static final Pattern ID = Pattern.compile("\\sid\\s*=\\s*[\"']?([^\"'\\s/>]+)", Pattern.CASE_INSENSITIVE);

	/** Parents whose children are rows, cells or items: a placeholder there takes no space. */
	private static final String STRUCTURE = " table thead tbody tfoot tr colgroup ul ol dl ";

	/** A style or script element, or a character outside ASCII. */
	private static final Pattern STYLE_OR_CHAR = Pattern.compile("<(style|script)\\b.*?</\\1\\s*>|[^\\x00-\\x7f]",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** The CDATA section, commented for css or script, that tidy wraps style and script content in for xhtml. */
	private static final Pattern CDATA = Pattern.compile("(<(style|script)\\b[^>]*>\\s*)(?:/\\*|//|')?<!\\[CDATA\\[(?:\\*/)?\\r?\\n?"
		+ "(.*?)\\r?\\n?(?:/\\*|//|')?\\]\\]>(?:\\*/)?(?=\\s*</\\2)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private Tidy tidy = new Tidy();

	private String encoding;

	private boolean allowUnknownTags = true;
	private boolean fileNetScripting = false;
	private boolean vipTags = false;
	private boolean tidyMark = true;
	private String generator = null;
	private String title = null;
	private CharsetEncoder output = null;
	private org.w3c.dom.Node head = null;
	private org.w3c.dom.Node body = null;
	private CustomTagParser contentFilter = null;

	private String inlineTags = "";
	private String blockTags = "";
	private String preTags = "";
	private String emptyTags = "";

	public n() {
		// the modified tidy wrote its output whatever it found, and escaped no URIs
		tidy.setForceOutput(true);
		tidy.setFixUri(false);
		// callers without a charset give and take the platform's bytes
		try_(Charset.defaultCharset().name());
	}

	/** Wrap length, 0 for none. */
	public void do__2(int length) {
		tidy.setWraplen(length);
	}

	public void a(int tabsize) {
		tidy.setTabsize(tabsize);
	}

	/** Indent width. */
	public void if_(int spaces) {
		tidy.setSpaces(spaces);
	}

	public void null_(boolean logicalEmphasis) {
		tidy.setLogicalEmphasis(logicalEmphasis);
	}

	public void j(boolean upperCaseTags) {
		tidy.setUpperCaseTags(upperCaseTags);
	}

	public void l(boolean upperCaseAttrs) {
		tidy.setUpperCaseAttrs(upperCaseAttrs);
	}

	public void case_(boolean dropFontTags) {
		tidy.setDropFontTags(dropFontTags);
	}

	public boolean a() {
		return tidy.getDropFontTags();
	}

	public void long_(boolean quoteMarks) {
		tidy.setQuoteMarks(quoteMarks);
	}

	public void c(boolean xmlOut) {
		tidy.setXmlOut(xmlOut);
	}

	public void new__2(boolean xhtml) {
		tidy.setXHTML(xhtml);
	}

	public void byte__2(boolean indentContent) {
		tidy.setIndentContent(indentContent);
	}

	/** True when content is indented; the html filter then trims the lines of stored blocks. */
	public boolean if__2() {
		return tidy.getIndentContent();
	}

	public void k(boolean encloseText) {
		tidy.setEncloseText(encloseText);
	}

	public void do__3(boolean encloseBlockText) {
		tidy.setEncloseBlockText(encloseBlockText);
	}

	public void try__2(boolean quiet) {
		tidy.setQuiet(quiet);
	}

	public void a(PrintWriter errout) {
		tidy.setErrout(errout);
	}

	/** The charset (Java name) of the bytes read and written. */
	public void try_(String charset) {
		encoding = charset;
		tidy.setInputEncoding(charset);
		tidy.setOutputEncoding(charset);
	}

	/** Parse xml rather than html; xml is parsed as it is, without the settings map. */
	public void f(boolean xmlTags) {
		tidy.setXmlTags(xmlTags);
	}

	public void m(boolean numEntities) {
		tidy.setNumEntities(numEntities);
	}

	/** Write a generator meta tag, naming the product set by if__5 (tidy's own name without one). */
	public void i(boolean mark) {
		tidyMark = mark;
	}

	public void if__5(String productName) {
		generator = productName;
	}

	public void n(boolean word2000) {
		tidy.setWord2000(word2000);
	}

	public void d(boolean makeClean) {
		tidy.setMakeClean(makeClean);
	}

	/** Keep tags tidy does not know (as inline tags) instead of dropping them. */
	public void char_(boolean allow) {
		allowUnknownTags = allow;
	}

	/** Keep FileNet scripting "{% %}" blocks. */
	public void g(boolean use) {
		fileNetScripting = use;
	}

	/** Keep VIP "&lt;( )&gt;" tags. */
	public void z(boolean use) {
		vipTags = use;
	}

	/** Title written into an empty title element. */
	public void int__2(String defaultTitle) {
		title = defaultTitle;
	}

	/** Space separated lists of the editor's own tags: inline, block, preformatted and empty. */
	public void do_(String tags) {
		inlineTags = tags;
	}

	public void byte_(String tags) {
		blockTags = tags;
	}

	public void for_(String tags) {
		preTags = tags;
	}

	public void a(String tags) {
		emptyTags = tags;
	}

	/** Lets the style sheet's custom tags register (in the editor and in the shared tag table f). */
	public void a(CustomTagParser contentFilter) {
		this.contentFilter = contentFilter;
		contentFilter.registerTags();
	}

	/**
	 * The charset the output is meant for: html output writes each character it cannot hold as a
	 * character reference. The bytes stay in the charset of try_, which callers decode them with.
	 */
	public void new_(String outputCharset) {
		try {
			output = outputCharset == null ? null : Charset.forName(outputCharset).newEncoder();
		} catch (IllegalArgumentException e) {
			log.error("Unsupported output charset " + outputCharset + ".", e);
		}
	}

	/** The head of the settings' document: its meta, style and link elements go into each html document. */
	public void a(org.w3c.dom.Node head) {
		this.head = head;
	}

	/** The body of the settings' document: its attributes go into each html document. */
	public void if__4(org.w3c.dom.Node body) {
		this.body = body;
	}

	/*
	 * Options of the modified tidy that no caller's setting pins down: accepted, tidy keeps its
	 * default.
	 */

	public void p(boolean offline) {
	}

	public void a(boolean value) {
	}

	public void b(boolean value) {
	}

	public void e(boolean value) {
	}

	public void h(boolean value) {
	}

	public void o(boolean value) {
	}

	public void q(boolean value) {
	}

	public void r(boolean value) {
	}

	public void s(boolean value) {
	}

	public void t(boolean value) {
	}

	public void u(boolean value) {
	}

	public void v(boolean value) {
	}

	public void w(boolean value) {
	}

	public void x(boolean value) {
	}

	public void y(boolean value) {
	}

	public void for__2(boolean value) {
	}

	public void if__3(boolean value) {
	}

	public void goto_(boolean value) {
	}

	public void else_(boolean value) {
	}

	public void void_(boolean value) {
	}

	public void int_(boolean value) {
	}

	/** Parses in and, unless out is null, prints the result to out. */
	public void if__6(InputStream in, OutputStream out, Map settings) {
		a(in, out, settings);
	}

	/** Parses in into a document and, unless out is null, prints it to out. */
	public Document a(InputStream in, OutputStream out, Map settings) {
		byte[] bytes = read(in);
		Set keys = new HashSet();
		boolean html = !tidy.getXmlTags();
		if (html) {
			String text = decode(bytes);
			if (settings != null) {
				text = storeBlocks(text, settings, keys);
			}
			registerStyles();
			defineTags(text);
			bytes = encode(text);
			tidy.setTidyMark(tidyMark && generator == null);
		}
		Document doc = tidy.parseDOM(new ByteArrayInputStream(bytes), null);
		if (html) {
			// the document makes its elements from a tag table of its own
			TagTable tags = tagTable(DOMDocumentImpl.class, doc);
			if (tags != null) {
				f.define(tags, "eljcustomtag elmath", Dict.TAGTYPE_EMPTY);
			}
			// blocks outside the html element go to the start of the head
			List outside = new ArrayList();
			placeholders(doc, doc, settings, keys, outside);
			if (!outside.isEmpty()) {
				org.w3c.dom.Node head = doc.getElementsByTagName("head").item(0);
				org.w3c.dom.Node first = head.getFirstChild();
				for (Iterator it = outside.iterator(); it.hasNext();) {
					head.insertBefore((org.w3c.dom.Node) it.next(), first);
				}
			}
			merge(doc);
			if (tidyMark && generator != null) {
				addGenerator(doc);
			}
			if (title != null && title.length() > 0) {
				NodeList titles = doc.getElementsByTagName("title");
				if (titles.getLength() > 0 && !titles.item(0).hasChildNodes()) {
					titles.item(0).appendChild(doc.createTextNode(title));
				}
			}
		}
		if (out != null) {
			a(doc, out);
		}
		return doc;
	}

	/** Prints the document; the nodes made by the html filter (ao) are written as their markup. */
	public void a(Document doc, OutputStream out) {
		Map markup = new HashMap();
		collectMarkup(doc, markup);
		try {
			if (markup.isEmpty() && !tidy.getXHTML() && output == null) {
				tidy.pprint(doc, out);
				return;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			tidy.pprint(doc, bos);
			String text = decode(bos.toByteArray());
			if (tidy.getXHTML()) {
				// style and script content as the document gave it: the html reader drops CDATA sections
				text = CDATA.matcher(text).replaceAll("$1$3");
			}
			if (output != null) {
				text = escape(text);
			}
			for (Iterator it = markup.keySet().iterator(); it.hasNext();) {
				String marker = (String) it.next();
				text = text.replace("<!--" + marker + "-->", (String) markup.get(marker));
			}
			out.write(encode(text));
		} catch (IOException e) {
			log.error("Failed to write the document.", e);
		}
	}

	private void collectMarkup(org.w3c.dom.Node node, Map markup) {
		if (node instanceof ao) {
			markup.put(((ao) node).marker(), ((ao) node).markup());
		}
		for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			collectMarkup(child, markup);
		}
	}

	/**
	 * Stores the blocks of the text in the map and leaves a comment holding the key in their place
	 * (placeholders() makes the placeholder from it). A placeholder &lt;eljcustomtag&gt; coming back
	 * from the editor becomes such a comment again, so that it keeps its place between table rows.
	 */
	private String storeBlocks(String text, Map settings, Set keys) {
		// lower case char by char, so that the indexes of both strings agree
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = Character.toLowerCase(chars[i]);
		}
		String lc = new String(chars);
		StringBuffer buff = new StringBuffer(text.length());
		int idx = 0;
		while (idx < text.length()) {
			String prefix = "elCustomTag";
			int end = -1;
			int cut = 1;
			if (lc.startsWith("<!--", idx)) {
				end = after(lc, "-->", idx + 4);
				if (lc.startsWith("<!--startfragment-->", idx) || lc.startsWith("<!--endfragment-->", idx)) {
					// the clipboard's fragment markers are read from the output
					end = -1;
				}
			} else if (lc.startsWith("<%", idx)) {
				end = after(lc, "%>", idx + 2);
			} else if (lc.startsWith("<?", idx)) {
				end = after(lc, "?>", idx + 2);
				if (end < 0) {
					end = after(lc, ">", idx + 2);
				}
			} else if (lc.startsWith("<#", idx)) {
				end = after(lc, "#>", idx + 2);
			} else if (vipTags && lc.startsWith("<(", idx)) {
				end = after(lc, ")>", idx + 2);
			} else if (isTag(lc, idx, "script")) {
				end = after(lc, ">", lc.indexOf("</script", idx));
				prefix = "elJavaScriptTag";
			} else if (isTag(lc, idx, "math")) {
				end = after(lc, ">", lc.indexOf("</math", idx));
			} else if (fileNetScripting && lc.startsWith("{%", idx)) {
				end = after(lc, "%}", idx + 2);
				// kept with its braces: the html filter cuts the first and last character
				cut = 0;
			}

			if (end > 0) {
				String key = store(settings, prefix, text.substring(idx + cut, end - cut));
				buff.append("<!--").append(key).append("-->");
				keys.add(key);
				idx = end;
			} else if (isTag(lc, idx, "style")) {
				// style sheets stay as they are, comments and all
				end = after(lc, ">", lc.indexOf("</style", idx));
				end = end > 0 ? end : text.length();
				buff.append(text.substring(idx, end));
				idx = end;
			} else if (isTag(lc, idx, "eljcustomtag")) {
				end = after(lc, ">", idx);
				end = end > 0 ? end : text.length();
				Matcher id = ID.matcher(text.substring(idx, end));
				if (id.find() && settings.containsKey(id.group(1))) {
					buff.append("<!--").append(id.group(1)).append("-->");
					keys.add(id.group(1));
				} else {
					buff.append(text.substring(idx, end));
				}
				idx = end;
			} else if (text.charAt(idx) == '<' && idx + 1 < text.length() && Character.isLetter(text.charAt(idx + 1))) {
				idx = copyTag(text, idx, buff, settings);
			} else {
				buff.append(text.charAt(idx));
				idx++;
			}
		}
		return buff.toString();
	}

	/**
	 * Copies the tag starting at idx up to its closing "&gt;", storing the blocks inside it as
	 * attribute tokens. Returns the index after the tag.
	 */
	private int copyTag(String text, int idx, StringBuffer buff, Map settings) {
		char quote = 0;
		buff.append(text.charAt(idx++));
		while (idx < text.length()) {
			char c = text.charAt(idx);
			if (c == '<' && idx + 1 < text.length() && "%?#".indexOf(text.charAt(idx + 1)) >= 0) {
				int end = after(text, text.charAt(idx + 1) + ">", idx + 2);
				if (end > 0) {
					buff.append(store(settings, "eljCustomAttribute", text.substring(idx + 1, end - 1)));
					idx = end;
					continue;
				}
			}
			buff.append(c);
			idx++;
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				break;
			}
		}
		return idx;
	}

	/**
	 * Stores the value under the next free key of the kind. Scripts are numbered by HtmlFilter.nextId,
	 * as the editor numbers the scripts it inserts, so the two never take the same key.
	 */
	private String store(Map settings, String prefix, String value) {
		String key;
		do {
			int id = prefix.equals("elJavaScriptTag") ? HtmlFilter.nextId() : ac.byte_++;
			key = prefix + id + (prefix.equals("eljCustomAttribute") ? "end" : "");
		} while (settings.containsKey(key));
		settings.put(key, value);
		return key;
	}

	/** The index after the first s at or after from, or -1. */
	private static int after(String text, String s, int from) {
		int idx = from < 0 ? -1 : text.indexOf(s, from);
		return idx < 0 ? -1 : idx + s.length();
	}

	/** True if a start tag of that name begins at idx of the lower-case text. */
	private static boolean isTag(String lc, int idx, String name) {
		int end = idx + 1 + name.length();
		return lc.startsWith("<" + name, idx) && end < lc.length()
			&& (Character.isWhitespace(lc.charAt(end)) || lc.charAt(end) == '>' || lc.charAt(end) == '/');
	}

	/**
	 * Replaces the key comments below node by placeholders; those directly in the document, where no
	 * element may stand beside the html element, are taken out and added to outside.
	 */
	private void placeholders(Document doc, org.w3c.dom.Node node, Map settings, Set keys, List outside) {
		org.w3c.dom.Node child = node.getFirstChild();
		while (child != null) {
			org.w3c.dom.Node next = child.getNextSibling();
			if (child.getNodeType() == org.w3c.dom.Node.COMMENT_NODE && keys.contains(child.getNodeValue())) {
				Element element = placeholder(doc, node, child.getNodeValue(), (String) settings.get(child.getNodeValue()));
				if (node == doc) {
					node.removeChild(child);
					outside.add(element);
				} else {
					node.replaceChild(element, child);
				}
			} else {
				placeholders(doc, child, settings, keys, outside);
			}
			child = next;
		}
	}

	private Element placeholder(Document doc, org.w3c.dom.Node parent, String key, String value) {
		Element element;
		String name = " " + parent.getNodeName().toLowerCase() + " ";
		boolean inBody = false;
		for (org.w3c.dom.Node up = parent; up != null; up = up.getParentNode()) {
			inBody = inBody || "body".equalsIgnoreCase(up.getNodeName());
		}
		if (isTag("<" + value.toLowerCase(), 0, "math")) {
			element = doc.createElement("elmath");
			element.setAttribute("id", key);
		} else if (!inBody) {
			element = doc.createElement("meta");
			element.setAttribute("name", key);
		} else if (name.equals(" select ") || name.equals(" optgroup ")) {
			element = doc.createElement("option");
			element.setAttribute("value", key);
		} else if (STRUCTURE.indexOf(name) >= 0) {
			element = doc.createElement("eljcustomtag");
			element.setAttribute("id", key);
		} else {
			element = doc.createElement("img");
			element.setAttribute("id", key);
			element.setAttribute("iseljcustomtag", "");
			element.setAttribute("src", HtmlFilter.classifyFirstTag(key.startsWith("elJavaScriptTag") ? "Script" : value));
		}
		return element;
	}

	/**
	 * Writes each character outside style and script elements that the output charset cannot hold
	 * as a numeric character reference.
	 */
	private String escape(String text) {
		StringBuffer buff = new StringBuffer(text.length());
		Matcher m = STYLE_OR_CHAR.matcher(text);
		while (m.find()) {
			if (m.group(1) == null && !output.canEncode(m.group())) {
				m.appendReplacement(buff, "&#" + m.group().codePointAt(0) + ";");
			}
		}
		m.appendTail(buff);
		return buff.toString();
	}

	/** Lets the custom tags of the style sheets in the settings' head register before a document is parsed. */
	private void registerStyles() {
		if (head != null && contentFilter != null) {
			NodeList styles = ((Element) head).getElementsByTagName("style");
			for (int i = 0; i < styles.getLength(); i++) {
				contentFilter.parse(text(styles.item(i)));
			}
			contentFilter.registerTags();
		}
	}

	/**
	 * Merges the settings' head and body into the document where it lacks them: each meta, style and
	 * link element it does not hold, at the start of its head, and the body attributes it does not set.
	 * The settings' title comes in as the default title (int__2).
	 */
	private void merge(Document doc) {
		Element docHead = (Element) doc.getElementsByTagName("head").item(0);
		org.w3c.dom.Node first = docHead.getFirstChild();
		for (org.w3c.dom.Node child = head == null ? null : head.getFirstChild(); child != null; child = child.getNextSibling()) {
			String name = child.getNodeName().toLowerCase();
			NodeList same = docHead.getElementsByTagName(name);
			if (" meta style link ".indexOf(" " + name + " ") >= 0 && !holds(same, (Element) child)) {
				Element element = doc.createElement(name);
				copyAttributes((Element) child, element);
				if (text(child).length() > 0) {
					element.appendChild(doc.createTextNode(text(child)));
				}
				docHead.insertBefore(element, first);
			}
		}
		NodeList bodies = doc.getElementsByTagName("body");
		if (body != null && bodies.getLength() > 0) {
			copyAttributes((Element) body, (Element) bodies.item(0));
		}
	}

	/**
	 * True if one of the elements has the name, http-equiv and href of the element and, spaces and
	 * comment marks aside, its text holds the element's: the html writer rewrites style sheets.
	 */
	private static boolean holds(NodeList elements, Element element) {
		String text = text(element).replaceAll("\\s|<!--|-->", "");
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element) elements.item(i);
			if (e.getAttribute("name").equals(element.getAttribute("name"))
				&& e.getAttribute("http-equiv").equalsIgnoreCase(element.getAttribute("http-equiv"))
				&& e.getAttribute("href").equals(element.getAttribute("href"))
				&& text(e).replaceAll("\\s|<!--|-->", "").indexOf(text) >= 0) {
				return true;
			}
		}
		return false;
	}

	/** Sets the attributes of from that to does not set. */
	private static void copyAttributes(Element from, Element to) {
		NamedNodeMap attributes = from.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (!to.hasAttribute(attributes.item(i).getNodeName())) {
				to.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			}
		}
	}

	/** The text of the node's text and CDATA children. */
	private static String text(org.w3c.dom.Node node) {
		StringBuffer text = new StringBuffer();
		for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE || child.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}

	private void addGenerator(Document doc) {
		NodeList metas = doc.getElementsByTagName("meta");
		for (int i = 0; i < metas.getLength(); i++) {
			if ("generator".equalsIgnoreCase(((Element) metas.item(i)).getAttribute("name"))) {
				return;
			}
		}
		NodeList heads = doc.getElementsByTagName("head");
		if (heads.getLength() > 0) {
			Element meta = doc.createElement("meta");
			meta.setAttribute("name", "generator");
			meta.setAttribute("content", generator);
			heads.item(0).insertBefore(meta, heads.item(0).getFirstChild());
		}
	}

	/**
	 * Defines in tidy's tag table the tags of f, of the lists, the placeholders and, if allowed, the
	 * unknown tags of the text.
	 */
	private void defineTags(String text) {
		TagTable tags = tagTable(Configuration.class, tidy.getConfiguration());
		if (tags == null) {
			return;
		}
		f.a().define(tags);
		f.define(tags, blockTags, Dict.TAGTYPE_BLOCK);
		f.define(tags, inlineTags, Dict.TAGTYPE_INLINE);
		f.define(tags, preTags, Dict.TAGTYPE_PRE);
		f.define(tags, "eljcustomtag elmath " + emptyTags, Dict.TAGTYPE_EMPTY);
		if (allowUnknownTags) {
			Matcher names = TAG_NAME.matcher(text);
			while (names.find()) {
				f.define(tags, names.group(1), Dict.TAGTYPE_INLINE);
			}
		}
	}

	/**
	 * The tag table in the field tt of owner. JTidy keeps its tables in fields that are not public and
	 * defines new tags from its properties without asking whether it knows them already, so the table
	 * is reached directly.
	 */
	private static TagTable tagTable(Class type, Object owner) {
		try {
			Field field = type.getDeclaredField("tt");
			field.setAccessible(true);
			return (TagTable) field.get(owner);
		} catch (Exception e) {
			log.error("Cannot define tags in tidy.", e);
			return null;
		}
	}

	private byte[] read(InputStream in) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		try {
			for (int len = in.read(buff); len >= 0; len = in.read(buff)) {
				bos.write(buff, 0, len);
			}
		} catch (IOException e) {
			log.error("Failed to read the document.", e);
		}
		return bos.toByteArray();
	}

	private String decode(byte[] bytes) {
		try {
			return new String(bytes, encoding);
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	private byte[] encode(String text) {
		try {
			return text.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}
}
