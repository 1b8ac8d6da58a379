/*
 * Passes editor values and submit requests to the page's JavaScript by calling its setFormValue
 * and EditLiveCommonStatic_submitFunction functions through JSObject.call.
 */
package com.lorvoria.editlive.applet;

import com.lorvoria.editlive.common.EditorCommandHandler;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsObjectUtils {
private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.applets.JSObjectUtils");

  /**
   * Calls setFormValue() on the given JsObject with the information passed in
   */

  public static void setFormValue(JSObject obj,String useragent, String fieldName, String value) {

    // With the isNetscape4 flag set, the value is escaped by escapeJavaScript before it is passed.
    if (EditorCommandHandler.isNetscape4) {
      StringBuffer v = new StringBuffer();
      EditorCommandHandler.escapeJavaScript(value,v);
      value = v.toString();
    }
    obj.call("setFormValue", fieldName, value);
  }


  public static void callSubmit(JSObject obj) {
  	
    LOG.debug("Call submit");
    // The call gets null for its arguments, except under isNetscape4, where it gets an empty
    // array.
    Object [] noArgs = null;
    
    if (EditorCommandHandler.isNetscape4) {
      noArgs = new Object[0];
    }

    obj.call("EditLiveCommonStatic_submitFunction", noArgs);
  }

}
