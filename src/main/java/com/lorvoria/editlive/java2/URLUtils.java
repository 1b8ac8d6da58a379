package com.lorvoria.editlive.java2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.BitSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that resolve relative URLs against a base and percent-encode or decode strings.
 * The class has no instances.
 */
public class URLUtils {

	private final static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.URLUtils");

	/**
	 * BitSet of safe characters.
	 */
	static BitSet safeChars = new BitSet( 256 );

	/**
	 * The charset to use when default encoding if not explicitly provided
	 */
	static String defaultEncoding=null;

	/**
	 * Static initializer, adds safe characters to the safeChars BitSet.
	 */
	static {
		// Every character set in safeChars is copied through unescaped by encodeUrl. '/' and ':'
		// are included so path and scheme separators survive encoding.
		for ( int i = 'a'; i <= 'z'; i++ )
			safeChars.set( i );
		for ( int i = 'A'; i <= 'Z'; i++ )
			safeChars.set( i );
		for ( int i = '0'; i <= '9'; i++ )
			safeChars.set( i );
		safeChars.set('-');
		safeChars.set('_');
		safeChars.set('.');
		safeChars.set('*');
		safeChars.set('~');
		safeChars.set('!');
		safeChars.set('(');
		safeChars.set(')');
		safeChars.set(':');
		safeChars.set('/');
		safeChars.set('\'');
		// The default charset is read once from the file.encoding system property, so
		// encodeDefault and decodeUrl depend on how the JVM was started.
		defaultEncoding=System.getProperty("file.encoding");
	}

	private URLUtils() {
	}

	/**
	 * Resolves a relative URL into an absolute URL from a base
	 * URL.
	 *
	 * @param base The base URL specified in the stylesheet or document to which the
	 * <code>uri</code> is relative.
	 * @param uri The URI to be converted to a URL.
	 * @return The URI as a URL, or an empty string if an error occurred.
	 */
	public static String resolveUrl(String base, String uri) {

		// An empty uri returns the base unchanged. A null uri throws NullPointerException here.
		if (uri.equals("")) {
			return base;
		} else if (uri.indexOf(":")>=0) {
			// A colon anywhere in the uri makes it count as absolute, and it is returned as is,
			// e.g. "mailto:x" or "a?b=c:d".
			return uri;
		}

		// Accept file URIs untaintered
		char leadingSlash = uri.charAt(0);
		String leadingDots = "";

		if (uri.toLowerCase().startsWith("file:")) {
			return uri;
		}

		uri = uri.trim();
		
		URL base_url = null;
		String full_base = "";

		// The base must parse as a java.net.URL. Otherwise a stack trace is printed and the empty
		// string is returned.
		try {
			base_url = new URL(base);
			full_base = base_url.toString(); // Returns the complete base URL

			// Add a final slash if one doesn't exist in the path
			if(base_url.getPath().equalsIgnoreCase("")) {full_base += "/";}

		} catch (Exception e) {
			System.err.println("Exception caught in URLUtils: ");
			e.printStackTrace();
			return "";
		}

		String restored_string = "";

		// This dispatches on the first character of the uri as it was before trimming.
		switch(leadingSlash) {

			// Relative path starting with a dot, such as ./ or ../
			case '.':

				if (full_base.lastIndexOf('.') > full_base.lastIndexOf('/')) {
					full_base = full_base.substring(0, full_base.lastIndexOf('/'));
				}

				// Drop the trailing slash of the base
				if (full_base.charAt(full_base.length()-1) == '/') {
					full_base = full_base.substring(0, full_base.length() - 1);
				}

				// Handle ../ uris
				while (uri.startsWith("../")) {

					if (full_base.charAt(full_base.lastIndexOf('/') - 1) == '/') {
						return new String();
					}

					full_base = full_base.substring(0, full_base.lastIndexOf('/'));

					uri = uri.substring(uri.indexOf('/') + 1);

				}

				restored_string = full_base + '/' + uri;
				break;

			// Should be an absolute path
			case '/':

				// A root-relative uri keeps only the protocol and authority of the base, and the
				// base path and query are discarded.
				if(base_url.getAuthority() != null) {
					restored_string = base_url.getProtocol() + "://" + base_url.getAuthority() + uri;
				} else {
					restored_string = base_url.getProtocol() + "://" + uri;
				}

				break;

			// A path relative to the base path
			default:

				// No period after last slash in the url, so add it back in.
				if (full_base.lastIndexOf('.') < full_base.lastIndexOf('/')) {
					restored_string = full_base + (full_base.endsWith("/") ? "" : "/") + uri;
				}
				else {
					// Keep in mind that this will remove a trailing filename from the base URL.
					restored_string = full_base.substring(0, full_base.lastIndexOf('/') + 1) + uri;
				}

		}

		return restored_string;

	}

	/**
	 * Encodes with the platform file.encoding charset.
	 */
	public static String encodeDefault(String path) {
		String encoded = null;

		encoded = encodeWithCharset(path, defaultEncoding);
		return encoded;
	}

	public static String encodeWithCharset(String path, String charset) {
		return encodeUrl(path, safeChars, charset);
	}

	/**
	 * Encode the given URI into an encoded string.
	 *
	 * @param p_path The URI (or part) to be encoded.
	 * @param p_allow A BitSet of characters which should not be escaped.
	 * @param charset The character set to use.
	 *
	 * @return The URLEncoded <code>String</code>.
	 */
	public static String encodeUrl(String p_path, BitSet p_allow, String charset) {
		// A null path gives null, and a null allow set falls back to safeChars.
		if (p_path == null) { return null; }

		if ( p_allow == null ) { p_allow = safeChars; }
		boolean encoded = false;
		boolean buffer_dought_size = false;
		int buffer_size = 10;

		StringBuffer encodedBuffer = new StringBuffer(p_path.length());
		ByteArrayOutputStream buf = new ByteArrayOutputStream( buffer_size );
		OutputStreamWriter writer = null;
		try {
			// An unknown charset is logged and replaced by the platform default writer.
			writer = new OutputStreamWriter( buf, charset );
		} catch( UnsupportedEncodingException e ) {
			log.warn("Unsupported encoding.", e);
			writer = new OutputStreamWriter( buf );
		}

		for ( int i = 0; i < p_path.length(); i++ ) {
			// c is a UTF-16 code unit. BitSet.get returns false past the set's size, so every
			// non-ASCII unit is escaped.
			int c = (int) p_path.charAt( i );

			if ( p_allow.get( c ) ) {
				// After a run of allowed characters, the next escaped character gets a fresh
				// writer, so its encoder starts from a clean state.
				buffer_dought_size = true;
				encodedBuffer.append( (char) c );
			} else {
				try {
					// Convert unicode to encoded bytes.
					if ( buffer_dought_size ) {
						try {
							writer = new OutputStreamWriter( buf, charset );
						} catch( UnsupportedEncodingException e ) {
							writer = new OutputStreamWriter( buf );
						}
						buffer_dought_size = false;
					}
					// A high surrogate is written together with its low surrogate so the encoder
					// sees the whole code point. Alone, it could not encode it correctly.
					writer.write( c );
					// Write a surrogate pair together
					if ( Character.isHighSurrogate( (char) c )
							&& i + 1 < p_path.length() ) {
						int low = (int) p_path.charAt( i + 1 );
						if ( Character.isLowSurrogate( (char) low ) ) {
							writer.write( (char) low );
							i++;
						}
					}
					// Flushing pushes the encoded bytes into buf before they are read below.
					writer.flush();
				} catch ( IOException e ) {
					// On IOException the character is dropped from the output and the partial
					// bytes are discarded.
					buf.reset();
					continue;
				}
				byte[] ba = buf.toByteArray();
				for ( int j = 0; j < ba.length; j++ ) {
					// Converting each byte in the buffer
					encodedBuffer.append( '%' );
					// Each byte becomes "%XY". Masking with 0xF removes the sign extension of
					// negative bytes: byte 0xC3 gives "%C3".
					char ch = Character.forDigit( ba[ j ] >> 4 & 0xF, 16 );
					if ( Character.isLetter( ch ) ) {
						// forDigit returns lowercase, and subtracting 32 turns 'a'-'f' into
						// 'A'-'F'.
						ch -= 32;
					}
					encodedBuffer.append( ch );
					ch = Character.forDigit( ba[ j ] & 0xF, 16 );
					if ( Character.isLetter( ch ) ) {
						ch -= 32;
					}
					encodedBuffer.append( ch );
				}
				// The buffer is cleared so the next character's bytes are not mixed with these.
				buf.reset();
				encoded = true;
			}
		}

		// If nothing needed escaping, the original String object is returned.
		if (encoded) {
			return encodedBuffer.toString();
		}
		return p_path;
	}

	/**
	 * Decode a given URI.
	 * @param path The URI to be decoded.
	 * @return The decoded <code>String</code>.
	 */
	public static String decodeUrl(String path) {
		String decoded = null;

		// An unsupported charset yields null. Malformed escapes still throw
		// IllegalArgumentException.
		try {
			decoded = decodeUrlWithCharset(path, defaultEncoding);
		} catch (UnsupportedEncodingException exception) {
		}
		return decoded;
	}

	/**
	 * Decode a given URI.
	 * @param path The URI to be decoded.
	 * @param charset The character set to use.
	 * @return The decoded <code>String</code>.
	 */
	public static String decodeUrlWithCharset(String path, String charset) throws UnsupportedEncodingException {
		// A null charset falls back to the platform default, and an empty one is rejected below.
		if (charset==null) {
			charset=defaultEncoding;
		}
		if (path == null) { return null; }

		boolean decoded = false;
		StringBuffer decodedBuffer = new StringBuffer();

		int numChars = path.length();
		int i = 0;

		if ( charset.length() == 0 ) {
			throw new UnsupportedEncodingException( "URLDecoder: empty string enc parameter" );
		}
		char c = 'a';
		while ( i < numChars ) {
			c = path.charAt( i );

			switch ( c ) {
			// '+' decodes to a space, following form encoding.
			case '+':
				decodedBuffer.append( ' ' );
				i++;
				decoded = true;
				break;
			case '%':
				// "%uXXXX" takes exactly four hex digits as one UTF-16 unit, e.g. "%u0041" gives
				// 'A'.
				if ( path.charAt( i + 1 ) == 'u' ) {
					// Decode %uXXXX escape
					String sCodePoint = path.substring( i + 2, i + 6 );
					int codePoint = Integer.parseInt( sCodePoint, 16 );
					i += 6;
					if ( i < numChars ) {
						c = path.charAt( i );
					}
					decodedBuffer.append( (char) codePoint );
				} else {
					/*
					 * Starting with this instance of %, process all consecutive
					 * substrings of the form %xy. Each substring %xy will yield
					 * a byte. Convert all consecutive bytes obtained this way
					 * to whatever character(s) they represent in the provided
					 * encoding.
					 */

					try {

						// (numChars-i)/3 is an upper bound for the number
						// of remaining bytes
						byte[] bytes = new byte[ ( numChars - i ) / 3 ];
						int pos = 0;

						// This collects consecutive %xy escapes and stops at a %u escape or any
						// other character.
						while ( ( ( i + 2 ) < numChars ) && ( c == '%' )
								&& ( path.charAt( i + 1 ) != 'u' ) ) {
							// parseInt yields 0-255, and the byte cast keeps the low 8 bits, so
							// "FF" becomes -1.
							bytes[ pos++ ] = (byte) Integer.parseInt( path
									.substring( i + 1, i + 3 ), 16 );
							i += 3;
							if ( i < numChars ) {
								c = path.charAt( i );
							}
						}

						// A trailing, incomplete byte encoding such as
						// "%x" will cause an exception to be thrown

						if ( ( ( i < numChars ) && ( c == '%' ) && ( path
								.charAt( i + 1 ) != 'u' ) ) ) {
							throw new IllegalArgumentException(
									"URLDecoder: Incomplete trailing escape (%) pattern" );
						}

						// The whole run is decoded at once so a multi-byte character split over
						// several escapes stays intact, e.g. "%C3%A9" in UTF-8.
						decodedBuffer.append( new String( bytes, 0, pos,
								charset ) );

					} catch ( NumberFormatException e ) {
						// Bad hex digits are reported as IllegalArgumentException.
						throw new IllegalArgumentException(
								"URLDecoder: Illegal hex characters in escape "
										+ "(%) pattern - " + e.getMessage() );
					}
				}
				decoded = true;
				break;
			default:
				decodedBuffer.append( c );
				i++;
			}
		} // while
		if ( decoded ) {
			path = decodedBuffer.toString();
		}
		return path;
	}
}
