/*
 * Stand-in for sun.io.CharToByteConverter, the character converter of Java 1.1-1.7 that the JDK no longer
 * has. xercesImpl 2.5.0 (org.apache.xml.serialize.EncodingInfo.isPrintable) asks it whether a character can
 * be written in the output encoding. Only the members xercesImpl calls; the work is done by java.nio.charset.
 */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class CharToByteConverter {
	private CharsetEncoder encoder;

	private CharToByteConverter(CharsetEncoder encoder) {
		this.encoder = encoder;
	}

	public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException {
		try {
			return new CharToByteConverter(Charset.forName(encoding).newEncoder());
		} catch (Exception e) {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	public boolean canConvert(char c) {
		return encoder.canEncode(c);
	}
}
