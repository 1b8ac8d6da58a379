package com.lorvoria.editlive.applet;

import com.lorvoria.editlive.common.EditorCommandHandler;

import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * a browser applet
 */
public class JsEditLiveApplet extends EditLiveApplet {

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
    getCommandHandler().uploadLocalImages();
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
    System.err.println("Storesource");
    // A store reloads the editor, so it runs on the event thread, as the hidden applet's stores do:
    // one at a time, and holding no lock that the event thread's layout waits for.
    Runnable store = new Runnable() {
      public void run() {
        buildStoredContent();
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      store.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(store);
      } catch (Exception e) {
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        e.printStackTrace();
      }
    }
  }

}
