/*
 * Stand-in for the shared tag table of the modified tidy (org.w3c.a.f) that no registry serves. It keeps
 * the tags the editor declares and hands them on to the tag table of each JTidy r938 parser.
 */
package org.w3c.a;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.tidy.Dict;
import org.w3c.tidy.TagTable;

/**
 * The one table of tags declared by the editor (custom tags from the style sheet); every parser
 * learns them before it parses.
 */
public class f {

	private static f table = new f();

	private Set block = new HashSet();
	private Set inline = new HashSet();
	private Set empty = new HashSet();

	public static f a() {
		return table;
	}

	/** Declares a block tag. */
	public synchronized void if__2(String name) {
		block.add(name.toLowerCase());
	}

	/** Declares an inline tag. */
	public synchronized void do_(String name) {
		inline.add(name.toLowerCase());
	}

	/** Declares an empty tag. */
	public synchronized void a(String name) {
		empty.add(name.toLowerCase());
	}

	/**
	 * Defines every declared tag in the given tidy tag table.
	 */
	synchronized void define(TagTable tags) {
		for (Iterator it = block.iterator(); it.hasNext();) {
			define(tags, (String) it.next(), Dict.TAGTYPE_BLOCK);
		}
		for (Iterator it = inline.iterator(); it.hasNext();) {
			define(tags, (String) it.next(), Dict.TAGTYPE_INLINE);
		}
		for (Iterator it = empty.iterator(); it.hasNext();) {
			define(tags, (String) it.next(), Dict.TAGTYPE_EMPTY);
		}
	}

	/**
	 * Defines the tags of a space or comma separated list that the table does not know yet; a tag it
	 * knows keeps its own definition. Empty tags are made inline too, so tidy keeps them in text.
	 */
	static void define(TagTable tags, String names, short type) {
		StringTokenizer tokens = new StringTokenizer(names, " ,");
		while (tokens.hasMoreTokens()) {
			String name = tokens.nextToken().toLowerCase();
			if (tags.lookup(name) == null) {
				tags.defineTag(type, name);
				if (type == Dict.TAGTYPE_EMPTY) {
					tags.defineTag(Dict.TAGTYPE_INLINE, name);
				}
			}
		}
	}
}
