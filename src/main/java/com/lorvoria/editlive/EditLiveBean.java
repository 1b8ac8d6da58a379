package com.lorvoria.editlive;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.java2.editor.EditorMenuBar;
import com.lorvoria.editlive.java2.editor.EditorPanel;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * A Swing bean that contains an embedded instance of EditLive!
 */
public class EditLiveBean extends JPanel implements EventHandler {

  private static final Log LOG;

  // Static initializer to setup logging in absence of sensible defaults
  static {
    // Defaults are set before LogFactory.getLog runs, so they choose the implementation and
    // levels; values the caller already set are never overwritten.
    if ( System.getProperty("org.apache.commons.logging.Log") == null ) {
      System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
    }
    // Levels are quietened only when no level is set for com.lorvoria, so setting that one property
    // leaves all three alone.
    if ( System.getProperty("org.apache.commons.logging.simplelog.log.com.lorvoria") == null ) {
      // Make things quiet
      System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire","fatal");
      System.setProperty("org.apache.commons.logging.simplelog.log.org","error");
      System.setProperty("org.apache.commons.logging.simplelog.log.com.lorvoria","error");
    }
    // This name falls under com.lorvoria, so the debug lines below print only if that level is below
    // "error".
    LOG = LogFactory.getLog("com.lorvoria.editlive.ELJBean");
    LOG.debug("ELJ Bean Version: "+getVersion());
    LOG.debug("Java VM Details: Vendor=" +System.getProperty("java.vm.vendor") +
                 "  Vendor version=" +System.getProperty("java.vm.version") +
                 "  Java Version=" +System.getProperty("java.version")  );
    LOG.debug("Default charset: "+System.getProperty("file.encoding"));
    LOG.debug("Locale: "+ Locale.getDefault() );
  }

  public static String getVersion() {
    return "@@!VERSION!@@";
  }

  /**
   * After initialization, returns the text between the first <body...> tag and the first </body>,
   * matched case-insensitively: "<html><BODY class=x><p>a</p></body></html>" gives "<p>a</p>".
   * Before it, returns bodyHtml.
   */
  public String getBodyContent() {
    String response = "";
    if (initialized) {
    String xhtml = commandHandler.getEditorText();
    xhtml = xhtml.substring(xhtml.toLowerCase().indexOf("<body"));
    xhtml = xhtml.substring(xhtml.toLowerCase().indexOf(">")+1);
    xhtml = xhtml.substring(0, xhtml.toLowerCase().indexOf("</body>"));
      response = xhtml;
    }
    else {
      response = bodyHtml;
    }
    return response;
  }

  public String getConfigPath() {
    return configPath;
  }

  public File getSourceFile() {
    return sourceFile;
  }

  public String getConfigXml() {
    return configXml;
  }

  public String getSourceHtml() {
    String response = "";
    if (initialized) {
      response = commandHandler.getEditorText();
    }
    else {
      response = sourceHtml;
    }
    return response;
  }

  /**
   * Kept as "" rather than null because buildUi compares them with equals("").
   */
  String bodyHtml    = "";
  String editorId    = "";
  String configPath  = "";
  String sourceHtml  = "";

  File sourceFile = null;

  int height = 600;
  int width  = 800;
  String configXml   = "";

  Document configDocument = null;

  EditorCommandHandler commandHandler;
  EditorMenuBar        menuBar;
  EditorPanel          editorPane;

  /** on initialization, records whether the bean initialized */
  boolean initialized  = false;
  boolean usingDefaultConfig = false;
  boolean ready = true;
  boolean visible = true;

  FocusForwarder focusForwarder;
  boolean autoInit;

  public EditLiveBean() {
    this(true);
  }

  /**
   * With autoInit false only a command handler is created, and buildUi returns at once.
   */
  public EditLiveBean(boolean autoInit) {
    enableEvents(64L);
    this.autoInit = autoInit;
    if ( autoInit ) {
      buildUi();
    } else {
      commandHandler = new EditorCommandHandler();
    }
  }

  /** Builds user interface from prepared configuration */
  private void buildUi() {
    if ( ! autoInit ) return;

    // Clear anything pre-existing
    while ( getComponentCount() > 0 ) {
      remove(getComponent(0));
    }

    // Create command handler
    if ( commandHandler == null ) {
      commandHandler = new EditorCommandHandler();
    }
    focusForwarder = new FocusForwarder(this);

    // Instantiate the object from the configuration document.
    setLayout ( new BorderLayout() );
    setPreferredSize( new Dimension(width,height) );

    URL codebaseURL = null;
    try {
      codebaseURL = lookupBaseUrl(codebaseURL);
    } catch(NoClassDefFoundError ex) {
     // Do nothing
    } catch(Throwable th) {
      LOG.error("Failed to determine base URL.",th);
    }

    // Allow the designer to supply the base URL through a system property
    if ( codebaseURL == null && System.getProperty("com.lorvoria.designer.url") != null ) {
      try {
        codebaseURL = new URL( System.getProperty("com.lorvoria.designer.url") );
      } catch(Exception ex ) {
        LOG.error("Failed to parse designer URL.",ex);
      }
    }
    
    try {
      // Fall back to an empty http URL
      if ( codebaseURL == null ) {
        codebaseURL = new URL("http://");
      }
      LOG.debug("Configuring with base URL: "+codebaseURL);
      // Initialize command handler from configuration source
      if ( ! initialized && configDocument == null && sourceFile == null && configXml.equals("") && configPath.equals("") ) {
        // Nothing to go on, so we use the standard configuration file
        loadStandardConfig();
      }
      // Setup the command handler
      if ( getConfigDocument() != null ) {
        // The first present source wins: document, XML text, file, template path. standard.xml is
        // loaded only when none of them is set.
        commandHandler.initFromDocument(getConfigDocument(),codebaseURL);
      } else if ( ! getConfigXml().equals("") ) {
        commandHandler.initFromXmlText(getConfigXml(),codebaseURL);
        if ( usingDefaultConfig ) {
          // The bundled XML is not kept as the caller's configuration.
          configXml = "";
        }
      } else if ( getSourceFile() != null ) {
        String xmlText = readFile(sourceFile);
        commandHandler.initFromXmlText(xmlText,codebaseURL);
      } else if ( ! getConfigPath().equals("") ) {
        commandHandler.initFromTemplate(getConfigPath(),codebaseURL);
      } else {
        JOptionPane.showMessageDialog(null,Languages.getString(310,"1"),Languages.getString(68), JOptionPane.ERROR_MESSAGE);
      }

    } catch(Exception ex) {
      // Errors are only printed; isInitialized below then picks which UI appears.
      ex.printStackTrace();
    }

    // An expired handler shows only the expiry label, whether or not it initialized.
    if (!commandHandler.isLicensed()) {
      if (commandHandler.isInitialized()) {
        // Create editing UI as configured
        if (!getSourceHtml().equals("")) {
          // Content order: sourceHtml, then bodyHtml, else a document with one blank paragraph.
          editorPane = new EditorPanel(getSourceHtml(), editorId, commandHandler, false);
        }
        else if (!getBodyContent().equals("")) {
          editorPane = new EditorPanel(getBodyContent(), editorId, commandHandler, false);
        }
        else {
          editorPane = new EditorPanel("<html><body><p>&nbsp;</p></body></html>", editorId, commandHandler, false);
        }
        menuBar = editorPane.createMenu();
        if (menuBar.getMenuCount() > 0) {
          add(menuBar, BorderLayout.NORTH);
        }
        repaint();
        add(editorPane, BorderLayout.CENTER);

        // Forward focus events of the underlying components so that they
        // appear to come from the bean itself
        commandHandler.getEditorPane().getHTMLPane().addFocusListener(focusForwarder);
        // Both panes forward focus, so bean listeners see focus changes in either view.
        commandHandler.getEditorPane().getSourcePane().addFocusListener(focusForwarder);
      }
      else {
        add(new JLabel(Languages.getString(19)));
      }
    }
    else {
      System.err.println("Your 30 day trial period has expired.  To purchase your license go to: http://www.vendor.example");
      add(new JLabel(Languages.getString(265)));
    }
    invalidate();
    validate();
    repaint();

    // Set even after failure or expiry, so the content getters then read the command handler.
    initialized = true;
  }

  private void loadStandardConfig() {
    // Read the bundled standard configuration
    try {
      // Resolved relative to this class's package; if it is missing, the null stream ends in the
      // catch and configXml stays "".
      InputStream is = getClass().getResourceAsStream("standard.xml");
      BufferedReader r = new BufferedReader(new InputStreamReader(is));
      String line = "";
      String xml = "";
      line = r.readLine();
      while (line != null) {
        xml = xml+line+"\n";
        line = r.readLine();
      }
      r.close();
      configXml = xml;
      usingDefaultConfig = true;
    }
    catch(Exception ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(null,Languages.getString(311,"2"));
    }
  }

  /**
   * Lines come back each ending in "\n"; any failure shows a dialog and returns "".
   */
  private String readFile(File sourceFile) {
    try {
      BufferedReader r = new BufferedReader(new FileReader(sourceFile));
      String line = r.readLine();
      StringBuffer buf = new StringBuffer();
      while(line != null) {
        buf.append(line);
        buf.append("\n");
        line = r.readLine();
      }
      r.close();
      return buf.toString();
    }
    catch(Exception ex) {
      JOptionPane.showMessageDialog(null,Languages.getString(312,new String[] {"3", sourceFile.getName()}));
    }
    return "";
  }

  public void handleEvent(EditorEvent e) {
    commandHandler.dispatchEvent(e);
  }

  private URL lookupBaseUrl(URL baseURL) throws Throwable {
    // Codebase of the JNLP basic service
    BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
    // Throws outside JNLP; buildUi catches it and tries the other base URLs.
    baseURL = bs.getCodeBase();
    return baseURL;
  }

  public Document getConfigDocument() {
    return configDocument;
  }

  private static class FocusForwarder implements FocusListener {

    private EditLiveBean bean;

    public FocusForwarder( EditLiveBean bean ) {
      this.bean = bean;
    }

    public void focusGained(FocusEvent e) {
      // Need to create the component event...
      bean.processFocusEvent( copyFocusEvent(e) );
    }

    public void focusLost(FocusEvent e) {
      // Need to create the component event...
      bean.processFocusEvent( copyFocusEvent(e) );
    }

    /**
     * Create a new FocusEvent, where the source of the new event is the 
     * bean instance
     */
    private FocusEvent copyFocusEvent(FocusEvent e) {
      // Only the source changes, to the bean; id, temporary flag and opposite component are kept.
      return new FocusEvent(bean,e.getID(),e.isTemporary(),e.getOppositeComponent());
    }
  }
}
