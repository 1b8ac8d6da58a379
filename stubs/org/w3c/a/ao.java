/*
 * Stand-in for the DOM adapter of the modified tidy (org.w3c.a.ao) that no registry serves: the JTidy r938
 * DOM node of a custom-tag node, with a public constructor.
 */
package org.w3c.a;

import org.w3c.tidy.DOMNodeImpl;

/**
 * Goes into a parsed document in place of a placeholder element (Node.replaceChild).
 */
public class ao extends DOMNodeImpl {

	public ao(r custom) {
		super(custom);
		custom.adapt(this);
	}

	String marker() {
		return ((r) adaptee).marker();
	}

	String markup() {
		return ((r) adaptee).markup();
	}
}
