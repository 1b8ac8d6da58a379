package com.lorvoria.editlive.java2.editor.css;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.html.CSS;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Supplies CSS attribute constants, creating an attribute through the private
 * constructor of CSS.Attribute when CSS does not define it.
 */
public class CssAttributes {

	private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.css.LorvoriaCSSAttributes");

	private static Map cache = new Hashtable();

	/**
	 * If the standard attribute constant can be retrieved via the CSS.getAttribute()
	 * method lookup then we just use that standard constant.
	 * If it is not a standard attribute constant, then we create our own work-around
	 * attribute instance.
	 */
	public final static CSS.Attribute
		borderLeftStyle = getOrCreateAttribute( "border-left-style" ),
		borderRightStyle = getOrCreateAttribute( "border-right-style" ),
		borderTopStyle = getOrCreateAttribute( "border-top-style" ),
		borderBottomStyle = getOrCreateAttribute( "border-bottom-style" ),
		borderLeftColor = getOrCreateAttribute( "border-left-color" ),
		borderRightColor = getOrCreateAttribute( "border-right-color" ),
		borderTopColor = getOrCreateAttribute( "border-top-color" ),
		borderBottomColor = getOrCreateAttribute( "border-bottom-color" );

	public static CSS.Attribute getOrCreateAttribute(String name) {

		CSS.Attribute ret = CSS.getAttribute(name);
		if (null == ret) {

			ret = (CSS.Attribute) cache.get(name);

			if (null == ret) {
				try {

					Constructor con = CSS.Attribute.class.getDeclaredConstructor( new Class[]{ String.class, String.class, boolean.class } );
					con.setAccessible(true);
					ret = (CSS.Attribute) con.newInstance( new Object[] {name, null, Boolean.FALSE } );
					cache.put(name, ret);

				} catch (Exception ex) {
					log.error("Failed to create CSS Attribute." ,  ex);
				}
			}
		}

		return ret;
	}
}
