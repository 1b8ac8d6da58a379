/*
 * Pins URLUtils' decoding of plus, percent and %u escapes, its resolving of relative, parent and
 * root-relative URLs against a base, and its encoding when the charset name is unknown.
 */
package com.lorvoria.editlive.java2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URLUtilsTest {

	@Test
	public void decodesPercentAndUnicodeEscapes() throws Exception {
		assertEquals("a b/\u00e9", URLUtils.decodeUrlWithCharset("a+b%2F%C3%A9", "UTF-8"));
		// The %u form carries a four-hex-digit code point, which comes out as that character
		// directly.
		assertEquals("x\u20acy", URLUtils.decodeUrlWithCharset("x%u20ACy", "UTF-8"));
	}

	@Test
	public void resolvesRelativeUrlsAgainstTheBase() {
		assertEquals("http://h/a/c.html", URLUtils.resolveUrl("http://h/a/b.html", "c.html"));
		assertEquals("http://h/c.html", URLUtils.resolveUrl("http://h/a/b.html", "../c.html"));
		assertEquals("http://h/r/x.gif", URLUtils.resolveUrl("http://h/a/b.html", "/r/x.gif"));
		// With no trailing slash, the base's last segment a is kept as a folder, unlike b.html
		// above.
		assertEquals("http://h/a/c.html", URLUtils.resolveUrl("http://h/a", "c.html"));
	}

	@Test
	public void encodesEveryCharacterWhenTheCharsetIsUnknown() {
		// Each space becomes %20, not a plus sign.
		assertEquals("a%20b%20c", URLUtils.encodeWithCharset("a b c", "no-such-charset"));
	}
}
