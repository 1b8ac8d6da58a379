/*
 * Stand-in for the node class of the modified tidy (org.w3c.a.r) that no registry serves: a JTidy r938
 * node that carries a custom tag kept out of the document.
 */
package org.w3c.a;

import java.io.UnsupportedEncodingException;

import org.w3c.tidy.Node;

/**
 * Tidy prints this node as a comment holding a marker; n swaps the marker for the markup.
 */
public class r extends Node {

	private static int count = 0;

	private String markup;

	/**
	 * A node of the given type whose text is textarray[start, end) in UTF-8. The type gives the markup
	 * around the text: 2 comment, 3 and 12 processing instruction (PHP), 10 ASP, 11 JSTE, 14 VIP
	 * "&lt;( )&gt;", 15 "{ }", any other the text as a tag in angle brackets.
	 */
	public r(short type, byte[] textarray, int start, int end, String element) {
		super(COMMENT_TAG, nextMarker(), 0, 0);
		this.end = this.textarray.length;
		this.element = element;
		String text;
		try {
			text = new String(textarray, start, end - start, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			text = new String(textarray, start, end - start);
		}
		switch (type) {
			case COMMENT_TAG:
				markup = "<!--" + text + "-->";
				break;
			case PROC_INS_TAG:
			case PHP_TAG:
				markup = "<?" + text + "?>";
				break;
			case ASP_TAG:
				markup = "<%" + text + "%>";
				break;
			case JSTE_TAG:
				markup = "<#" + text + "#>";
				break;
			case 14:
				markup = "<(" + text + ")>";
				break;
			case 15:
				markup = "{" + text + "}";
				break;
			default:
				markup = "<" + text + ">";
				break;
		}
	}

	private static synchronized byte[] nextMarker() {
		return ("eljRaw" + count++).getBytes();
	}

	void adapt(org.w3c.dom.Node adapter) {
		this.adapter = adapter;
	}

	String marker() {
		return new String(textarray, start, end - start);
	}

	String markup() {
		return markup;
	}
}
