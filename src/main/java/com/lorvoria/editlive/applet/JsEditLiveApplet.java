package com.lorvoria.editlive.applet;

import com.lorvoria.editlive.common.EditorCommandHandler;

import netscape.javascript.JSObject;

/**
 * a browser applet
 */
public class JsEditLiveApplet extends EditLiveApplet {

  // Stores of one editor run one at a time, on a lock of their own: AWT takes the applet's own
  // monitor (removeComponentListener) while it holds the tree lock that a store's reload needs.
  private final Object storeLock = new Object();

  public void init(){
    super.init();
  }

  protected EditorCommandHandler createCommandHandler() {
    EditorCommandHandler ret = super.createCommandHandler();
    
    // Hands the browser window to the handler as its user object.
    ret.setUserObject(JSObject.getWindow(this));
    
    return ret;
  }
  
  private void buildStoredContent() {
    String source = getSourceName();
    // Drops the 4-character "_elj" suffix, so "body_elj" writes field "body".
    if (getSourceName().endsWith("_elj")) {
      source = getSourceName().substring(0, getSourceName().length()-4);
    }
    getCommandHandler().uploadLocalImages2();
    String html = getCommandHandler().getEditorText();

    // With filtering "true", or "auto" while scripts are disabled, and both body tags present,
    // only the trimmed body markup is stored; a lone blank paragraph stores "".
    if ((getCommandHandler().getFilterOption().equals("true") || (getCommandHandler().getFilterOption().equalsIgnoreCase("auto") && !getCommandHandler().isScriptsEnabled())) && html.toLowerCase().indexOf("<body") >= 0 && html.toLowerCase().indexOf("</body") >= 0) {
      html = html.substring(html.toLowerCase().indexOf("<body"));
      html = html.substring(html.toLowerCase().indexOf(">")+1);
      html = html.substring(0, html.toLowerCase().indexOf("</body")).trim();
      if (html.equalsIgnoreCase("<p>&nbsp;</p>") || html.equalsIgnoreCase("<p>&#160;</p>")) {
        html = "";
      }
    }
    JSObject windo = JSObject.getWindow(this);
    
    JsObjectUtils.setFormValue(windo,getCommandHandler().getUserAgent(), source, html);
    // Writes two fields: the HTML under the source name and the editor content under
    // name+"_styles".
    JsObjectUtils.setFormValue(windo,getCommandHandler().getUserAgent(), source+"_styles", getCommandHandler().getEditorContent());
  }
  
  /**
   * If edit live is in a form, submit the form
   */
  public void submitForm() {
    System.err.println("Call submit");
    JsObjectUtils.callSubmit(JSObject.getWindow(this));
  }


  /**
   * Update the form field associated with this editor with the contents of the editor
   * but don't submit
   */

  public void storeSource() {
    synchronized (storeLock) {
      System.err.println("Storesource");
      buildStoredContent();
    }
  }

}
