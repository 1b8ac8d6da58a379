/*
 * Abstract Swing applet that reads its page parameters, builds an editor command handler and
 * editor panel on a background thread, and shows either a loading panel with a progress bar or a
 * single toggle button until the editor is ready. init sets the logging properties and locale,
 * lays out the waiting UI and starts the loader thread. The loader thread runs startEditor, which
 * creates the command handler, adds this applet as a view and calls loadDocument, then queues the
 * swap from the waiting UI to the real content on the event thread. loadDocument reads parameters,
 * initialises the handler from XML text or a template URL, decodes the Document, Head, Body and
 * Styles parameters with a detected charset, and adds the editor panel. handleEvent then reacts to
 * numbered event types (popout open and close, dispose, cursor, progress, load error, opening a
 * URL), sharing commandHandler, editorPanel, menuBar, popoutFrame and inPopout with the window,
 * focus and component listeners.
 */
package com.lorvoria.editlive.applet;

import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.EmbeddedEditLiveBean;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.EventHandler;
import com.lorvoria.editlive.java2.AppletRegistry;
import com.lorvoria.editlive.java2.LogoFrame;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.a.AttributeStore;
import com.lorvoria.editlive.java2.a.AttributeWriteException;
import com.lorvoria.editlive.java2.editor.EditorPanel;
import com.lorvoria.editlive.java2.editor.customaction.CustomAction;
import com.lorvoria.editlive.java2.editor.html.HtmlFilter;
import com.lorvoria.editlive.languages.Languages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Applet for the EditLive! application.
 *
 * @see java.applet.Applet
 *
 */
public abstract class EditLiveApplet extends JApplet
  implements EventHandler, WindowListener, ActionListener, ComponentListener, FocusListener, JsBridge {

  /**
   * Stays null until init assigns it, so setSourceName and the logging in handleEvent depend on
   * init having run first.
   */
  Log log = null;
  /**
   * Denominator of the progress percentage in handleEvent case 83: with 128, a progressCount of 64
   * shows 50%. readParameters raises it when EditXML is "true".
   */
  private int maxProgress = 128; // may extend to 163 if edittingXML.
  protected static final String macSubmitFunctionName = "macSubmitFunction";

  /**
   * Running total of the amounts carried by progress events. It is only changed inside the
   * Runnable queued by handleEvent case 83, so it is updated on the event thread.
   */
  private int progressCount = 0;

  /**
   * Tested by handleEvent cases 4 and 5, so a second open request while popped out, or a close
   * request while docked, does nothing.
   */
  private boolean inPopout = false;

  /**
   * In button mode the frame is hidden on close and shown again on the next open. In embedded mode
   * it is disposed and set to null on close.
   */
  JFrame popoutFrame;
  JButton toggleButton;

  /**
   * Assigned in startEditor on the loader thread. It is null before that, and again after the
   * dispose event (case 6).
   */
  EditorCommandHandler commandHandler = null;

  /**
   * These start as empty strings rather than null because loadDocument and decodeContent test them
   * with equals("") and equalsIgnoreCase("").
   */
  private String documentSource = "";
  private String bodySource = "";
  private String stylesSource = "";
  private String xmlUrl = "";
  private String xmlSource = "";
  private String pageId = "";

  /**
   * Stays null until decodeContent finds a charset. While it is null, decodeContent skips the
   * encoding support check and reports success.
   */
  private String charset = null;

  private JLabel statusLabel;

  /**
   * Shown as the content pane while loading in non-button mode. It is set to null once the editor
   * content replaces it.
   */
  JPanel loadingPanel = new JPanel();
  /**
   * In non-button mode this holds the applet's original content pane, which is put back after
   * loading. In button mode it is a separate panel that is never added to the applet.
   */
  Container contentContainer;
  JProgressBar progressBar;
  JMenuBar menuBar;

  private EditorPanel editorPanel;
  private EmbeddedEditLiveBean beanHelper;

  /**
   * When true, the applet shows a button that opens the editor in a popout frame.
   */
  boolean showAsButton = false;

  /**
   * The applet listens to its own focus so focusGained can pass focus on to the editor. The
   * embedded popout removes this listener while the editor is away and adds it back on restore.
   */
  public EditLiveApplet() {
    addFocusListener(this);
  }

  protected EditorCommandHandler getCommandHandler() {
    return commandHandler;
  }

  protected Container getContentContainer() {
    return contentContainer;
  }

  protected String getPageId() {
    return pageId;
  }

  static {
    // Runs once when the class loads, before any instance exists. init calls initLookAndFeel
    // again.
    initLookAndFeel();
  }

  /**
   * Any exception, such as a missing look and feel, is printed and swallowed, so class loading and
   * init continue with the default look.
   */
  private static void initLookAndFeel() {
    try {
      System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
      System.setProperty("org.apache.commons.logging.LogFactory", "org.apache.commons.logging.impl.LogFactoryImpl");
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
      System.err.println("Error setting system LAF");
      e.printStackTrace();
    }
  }

  /**
   * The DebugLevel properties are set before LogFactory.getLog below, so the log created there is
   * made after they are in place.
   */
  public void init() {
    if (getParameter("setLocale") != null) {
      Languages.setLocale(URLUtils.decodeUrl(getParameter("setLocale")));
    }

    // "http" or "true" turns on HTTP wire logging and uses level debug. "httptrace" turns on wire
    // logging with level trace. Any other value, for example "info", is used as the level
    // directly.
    if (getParameter("DebugLevel") != null) {
      String debugLevel = getParameter("DebugLevel");
      // This check only selects which message is printed; the properties below are overwritten in
      // either case.
      if (System.getProperty("org.apache.commons.logging.simplelog.log.com.lorvoria.editlive") == null) {
        System.err.println("Setting debug level to " + debugLevel);
      } else {
        System.err.println(
          "Debug level has already been set.  Please restart the browser to change the debug level to " + debugLevel);
      }

      if (debugLevel.equalsIgnoreCase("http") || debugLevel.equalsIgnoreCase("true")) {
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
        debugLevel = "debug";
      } else if (debugLevel.equalsIgnoreCase("httptrace")) {
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
        debugLevel = "trace";
      }

      // Use the SimpleLog implementation regardless.
      System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
      System.setProperty("org.apache.commons.logging.simplelog.log.com.lorvoria.editlive", debugLevel);
      System.setProperty("org.apache.commons.logging.simplelog.log.org", debugLevel);
    }

    log = LogFactory.getLog(getClass());

    log.debug("Creating applet: " + getSourceName());

    initLookAndFeel();

    // Button mode is on only when the parameter is exactly "true". A missing parameter or "TRUE"
    // leaves the editor embedded.
    showAsButton = "true".equals(getParameter("showAsButton"));
    // The real content pane is saved in contentContainer and the loading panel is shown in its
    // place. The loader thread restores it once loadDocument has filled it.
    if (!showAsButton) {
      statusLabel = new JLabel(Languages.getString(208), JLabel.CENTER);
      loadingPanel.setLayout(new BoxLayout(loadingPanel, BoxLayout.Y_AXIS));
      loadingPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
      loadingPanel.add(Box.createVerticalGlue());
      statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
      // The bar works in percent from 0 to 100. handleEvent case 83 converts progressCount against
      // maxProgress into this range.
      progressBar = new JProgressBar(0, 0, 100);
      progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
      progressBar.setStringPainted(true);
      loadingPanel.add(statusLabel);
      loadingPanel.add(progressBar);
      loadingPanel.add(Box.createVerticalGlue());

      contentContainer = getContentPane();
      setContentPane(loadingPanel);
    } else {
      // A detached panel means that whatever loadDocument adds stays off-screen. The applet itself
      // only shows the toggle button, and the editor is displayed in the popout frame.
      contentContainer = new JPanel();
      String buttonText;
      String iconUrl;

      // With popout="true" the loader opens the frame as soon as loading ends, so the button
      // starts with the hide text and icon.
      if ("true".equals(getParameter("popout"))) {
        buttonText = getParameter("hideButtonText");
        iconUrl = getParameter("hideButtonIconURL");
      } else {
        buttonText = getParameter("showButtonText");
        iconUrl = getParameter("showButtonIconURL");
      }

      toggleButton = new JButton(buttonText);
      // The icon URL is resolved against the page's document base. On any failure the trace is
      // printed and the button keeps its text only.
      if (iconUrl != null && !iconUrl.equals("")) {
        try {
          toggleButton.setIcon(new ImageIcon(new URL(URLUtils.resolveUrl(getDocumentBase().toString(), iconUrl))));
          System.err.println(toggleButton.getIcon());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // The button stays disabled until the loader thread has finished, because its listener uses
      // commandHandler, which is null until startEditor assigns it.
      toggleButton.setEnabled(false);
      getContentPane().add(toggleButton);
      toggleButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          // The choice between flag 5 and flag 4 is made by inPopout, so the one button alternates
          // between closing and opening the popout.
          if (inPopout) {
            // close the popout
            commandHandler.sendFlagEvent(5);
          } else {
            // open the popout
            commandHandler.sendFlagEvent(4);
          }
        }
      });

    }

    // Returns at once: loading runs on its own thread so that init does not block while documents
    // are fetched and decoded.
    startLoaderThread();
  }

  /**
   * The content swap is queued only after startEditor returns. It also runs when loadDocument
   * returned early, so an error label left in contentContainer is still shown.
   */
  protected void startLoaderThread() {
    // Fire off a thread to do all of the editor setup.
    new Thread() {
      public void run() {
        startEditor();

        // The status message can't be removed until
        // the panel is created.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // In button mode loading only enables the toggle button, and when popout is "true" it
            // also requests the popout immediately.
            if (showAsButton) {
              toggleButton.setEnabled(true);

              if ("true".equals(getParameter("popout"))) {
                commandHandler.sendFlagEvent(4);
              }
            } else {
              // Puts back the original content pane, now holding the editor or an error label, and
              // installs menuBar, which is still null if the editor was not built.
              setContentPane(contentContainer);

              setJMenuBar(menuBar);

              invalidate();
              validate();

              // Hopin' the GC will pick up these without any real trouble.
              progressBar = null;
              loadingPanel = null;
              System.runFinalization();
              System.gc();
            }
          }
        });
      }
    }.start();
  }

  /**
   * Factory hook that subclasses can override to supply their own command handler. It is called
   * once, from startEditor.
   */
  protected EditorCommandHandler createCommandHandler() {
    return new EditorCommandHandler();
  }

  /**
   * Runs on the loader thread: it prints environment details, creates and stores the command
   * handler, adds this applet as a view, then loads the document.
   */
  protected void startEditor() {
    System.err.println("Starting using applet: " + getClass().getName());
    System.err.println("EditLive! Version: 2.0.0.10");
    System.err.println("Java VM Details: Vendor=" + System.getProperty("java.vm.vendor") + "  Vendor version=" +
                       System.getProperty("java.vm.version") + "  Java Version=" + System.getProperty("java.version"));
    System.err.println("Default charset: " + System.getProperty("file.encoding"));
    System.err.println("Locale: " + Locale.getDefault());
    commandHandler = createCommandHandler();

    commandHandler.addView(this);

    // The loading panel is laid out and painted on the event thread: it takes the new look there too.
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        javax.swing.SwingUtilities.updateComponentTreeUI(getContentPane());
      }
    });

    loadDocument();
  }

  /**
   * A non-empty setXML value takes precedence over setXMLURL. If initialisation throws, an error
   * label is added and nothing else is built.
   */
  protected void loadDocument() {
    readParameters();
    try {
      if (!xmlSource.equals("")) {
        commandHandler.initFromXmlText(xmlSource, getDocumentBase());
      } else {
        commandHandler.initFromTemplate(xmlUrl, getDocumentBase());
      }
    } catch (Exception e) {
      System.err.println("Failed to load XML file.");
      e.printStackTrace();

      contentContainer.add(new JLabel(Languages.getString(19)));
      return;
    }

    if (!commandHandler.isLicensed()) {
      // When the handler is not initialised, an error label is added instead of the editor.
      if (commandHandler.isInitialized()) {
        // false == the document's encoding is unavailable.
        boolean headOk = decodeContent();

        // Progress amounts of 20 and then 5 are added to progressCount and measured against
        // maxProgress.
        notifyProgress(20);

        if (headOk) {
          AppletRegistry.register(this, pageId);

          notifyProgress(5);

          // Document takes precedence over Body: when both were given, the decoded Document is
          // used. When neither was given, the editor starts from "".
          String source = "";

          if (!bodySource.equalsIgnoreCase("")) {
            source = bodySource;
          }

          if (!documentSource.equalsIgnoreCase("")) {
            source = documentSource;
          }

          // The document counts as new only when no setPreload text was given and no bean listener
          // class was named.
          boolean isNew = (commandHandler.getSelectedText() == null) && (beanHelper == null);
          editorPanel = new EditorPanel(source, stylesSource, commandHandler, isNew);
          addComponentListener(this);
          // Hands the running progress count and the maximum to the panel before its menu is
          // built.
          editorPanel.updateProgress(progressCount, maxProgress);

          menuBar = editorPanel.createMenu();

          contentContainer.add(editorPanel);

          editorPanel.focusEditor();

          // beanHelper exists only when BeanListenerClasses named at least one class, in which
          // case the helper is given the panel and menu bar.
          if (beanHelper != null) {
            beanHelper.attachEditor(editorPanel, menuBar);
          }

          // The preload text is dispatched as event type 82 only after the panel has been added,
          // so the event finds an editor to act on.
          if (commandHandler.getSelectedText() != null) {
            commandHandler.dispatchEvent(new EditorEvent(this, 82, commandHandler.getSelectedText(), 0));
          }
        } else {
          System.err.println("The required encoding for this document, \"" + charset + "\", is unavailable on this system.");
          contentContainer.add(new JLabel(Languages.getString(19)));
        }
      } else {
        contentContainer.add(new JLabel(Languages.getString(19)));
      }
    } else {
      contentContainer.add(new JLabel(Languages.getString(265)));
    }
  }

  /**
   * Calls handleEvent directly rather than through the command handler, so progress reaches the
   * bar even though it comes from the loader thread.
   */
  private void notifyProgress(int amount) {
    // 83 is a progress update
    handleEvent(new EditorEvent(this, 83, "", amount));
  }

  public void destroy() {
    super.destroy();

    System.runFinalization();
    System.gc();
  }

  /**
   * Depends on commandHandler, which is null before startEditor assigns it and after the dispose
   * event.
   */
  public String getAppletInfo() {
    return commandHandler.getProductName();
  }

  /*
   *  Used to activate a toolbar button action
   */
  public void setSourceName(String actionName) {

    // An empty name is only logged. A name that CustomAction.parse does not recognise returns
    // early. A parsed event is routed by its flags: the listed flags go to the top-level handler,
    // and any others go to the active handler of the editor state view.
    log.trace("Perform custom action: " + actionName);

    if (!actionName.equals("")) {
      log.debug("Action: " + actionName);

      EditorEvent event = CustomAction.parse(this, actionName);
      if (event == null) {
        log.debug("Not a custom action: " + actionName);
        return;
      }

      switch (event.getFlags()) {
        // These are dispatched through the command handler; the rest go to the current editor state.
      case 0:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 13:
      case 14:
      case 16:

        commandHandler.dispatchEvent(event);
        break;

      default:
        commandHandler.getEditorStateView().getActiveCommandHandler().dispatchEvent(event);

        break;
      }
    } else {
      log.debug("No action.");
    }
  }

  /*
   *  Creates the bean wrapper handed to the bean listener classes.
   */
  protected void createBeanHelper() {
    // Called lazily by readParameters for the first listener class name, so only one helper is
    // shared by all listener classes.
    beanHelper = new EmbeddedEditLiveBean(commandHandler, this);
  }

  protected void readParameters() {
    // Class names are separated by whitespace, and each class needs a public constructor taking an
    // EditLiveBean. A class that fails to load or construct is printed and skipped, and the rest
    // are still tried.
    if (getParameter("BeanListenerClasses") != null) {
      String classNames = getParameter("BeanListenerClasses");
      StringTokenizer tokenizer = new StringTokenizer(classNames);
      Object args[] = null;

      while (tokenizer.hasMoreTokens()) {
        if (args == null) {
          createBeanHelper();
          args = new Object[] {beanHelper};
        }

        String className = tokenizer.nextToken();
        try {
          Class
            .forName(className)
            .getConstructor(new Class[] {EditLiveBean.class})
            .newInstance(args);
        } catch (Exception e) {
          System.err.println("Failed to load bean user class: " + className);
          e.printStackTrace();
        }
      }
    }

    if (getParameter("Cookie") != null) {
      commandHandler.setCookie(URLUtils.decodeUrl(getParameter("Cookie")), getDocumentBase());
    }

    // "false" and "auto" are matched case-insensitively after decoding. Any other value, including
    // an empty one, gives the filter option "true".
    if (getParameter("setReturnBodyOnly") != null) {
      String filter = "true";

      if (URLUtils.decodeUrl(getParameter("setReturnBodyOnly")).equalsIgnoreCase("false")) {
        filter = "false";
      } else if (URLUtils.decodeUrl(getParameter("setReturnBodyOnly")).equalsIgnoreCase("auto")) {
        filter = "auto";
      }

      commandHandler.setFilterOption(filter);
    }

    if (getParameter("setXMLURL") != null) {
      xmlUrl = URLUtils.decodeUrl(getParameter("setXMLURL"));

      // A value without a colon is treated as relative and resolved against the document base, so
      // "templates/a.xml" becomes a full URL while a value with a scheme is kept as it is.
      if (xmlUrl.indexOf(":") < 0) {
        xmlUrl = URLUtils.resolveUrl(getDocumentBase().toExternalForm(), xmlUrl);
      }
    }

    if (getParameter("setXML") != null) {
      xmlSource = URLUtils.decodeUrl(getParameter("setXML"));
    }

    if (getParameter("PageID") != null) {
      pageId = URLUtils.decodeUrl(getParameter("PageID"));
    }

    if (getParameter("UserAgent") != null) {
      commandHandler.setUserAgent(URLUtils.decodeUrl(getParameter("UserAgent")));
      System.err.println("Browser UserAgent: " + commandHandler.getUserAgent());
    }

    // Offline mode is on only for EditXML exactly "true". It raises maxProgress to 163, so the
    // same progress amounts show lower percentages.
    commandHandler.setOffline("true".equals(getParameter("EditXML")));

    if (commandHandler.isOffline()) {
      maxProgress = 163;
    }

    // XSD, XSDString, outputCharset and commentTemplate are passed as given without URL decoding,
    // and only when they are non-empty.
    if ((getParameter("XSD") != null) && (!getParameter("XSD").equals(""))) {
      commandHandler.setDocumentTitle(getParameter("XSD"));
    }

    if ((getParameter("XSDString") != null) && (!getParameter("XSDString").equals(""))) {
      commandHandler.addFragments(getParameter("XSDString"));
    }

    // Views are loaded only when both name and value lists are present. viewIsURLs may still be
    // null.
    if ((getParameter("viewNames") != null) && (getParameter("viewValues") != null)) {
      commandHandler.loadViews(getParameter("viewNames"), getParameter("viewValues"), getParameter("viewIsURLs"));
    }

    if (getParameter("setPreload") != null) {
      commandHandler.setSelectedText(URLUtils.decodeUrl(getParameter("setPreload")));
    }

    if ((getParameter("LorvoriaBaseURL") != null) && (!getParameter("LorvoriaBaseURL").equals(""))) {
      commandHandler.setDocumentBase(URLUtils.decodeUrl(getParameter("LorvoriaBaseURL")));
    }

    if ((getParameter("outputCharset") != null) && (!getParameter("outputCharset").equals(""))) {
      commandHandler.setLanguageCode(getParameter("outputCharset"));

    }
    if ((getParameter("commentTemplate") != null) && (!getParameter("commentTemplate").equals(""))) {
      commandHandler.setBaseUrlText(getParameter("commentTemplate"));
    }
  }

  /**
   * The result is false only when a charset was found and HtmlFilter reports it as unsupported.
   * For each parameter, a charset reported by the handler's document source overrides the earlier
   * value of charset.
   */
  private boolean decodeContent() {
    String head = "";

    if (getParameter("Head") != null) {
      String detectedCharset;

      if ((detectedCharset = commandHandler.getDocumentSource().getCharset()) != null) {
        charset = detectedCharset;
      }

      try {
        // If decoding with the charset throws, including when charset is still null, the parameter
        // is decoded again without a charset.
        head = URLUtils.decodeUrlWithCharset(getParameter("Head"), charset);
      } catch (Exception e) {
        e.printStackTrace();
        head = URLUtils.decodeUrl(getParameter("Head"));
      }

      head = head.trim();

      // Wrap bare head content in a head element.
      if (head.toLowerCase().indexOf("<head") != 0) {
        head = "<head>" + head + "</head>";
      }
    }

    if (getParameter("Document") != null) {
      String detectedCharset;

      if ((detectedCharset = commandHandler.getDocumentSource().getCharset()) != null) {
        charset = detectedCharset;
      }

      try {
        documentSource = URLUtils.decodeUrlWithCharset(getParameter("Document"), charset);
      } catch (Exception e) {
        e.printStackTrace();
        documentSource = URLUtils.decodeUrl(getParameter("Document"));
      }

      // For XML, check the XML declaration for an encoding.
      if (commandHandler.isOffline()) {
        String xmlCharset = EditorCommandHandler.getEncodingFromXml(documentSource);

        // If there is a declaration and it is different than the detected encoding,
        // decode the Document again using the new encoding.
        if (xmlCharset != null && !(xmlCharset.equals(detectedCharset))) {
          try {
            documentSource = URLUtils.decodeUrlWithCharset(getParameter("Document"), xmlCharset);
          } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Failed to decode document with specified charset.");
          }
        }
      } else {

        // When the document has no head, the Head parameter is spliced in just before "<body".
        // When the document has neither tag, only an error is printed.
        if (documentSource.toLowerCase().indexOf("<head") == -1) {
          // Insert the head before the body.
          if (documentSource.toLowerCase().indexOf("<body") == -1) {
            System.err.println("Error: Body not set, head cannot be set.");
          } else {
            documentSource = documentSource.substring(0, documentSource.toLowerCase().indexOf("<body")) + head +
                             documentSource.substring(documentSource.toLowerCase().indexOf("<body"));
          }
        }

        String doc = documentSource;

        // When both head tags are present, a non-empty Head parameter replaces everything from
        // "<head" through "</head>". The resulting head is then searched for a charset meta tag.
        if ((doc.toLowerCase().indexOf("<head") > -1) && (doc.toLowerCase().indexOf("</head") > -1)) {
          // In this case replace the document's definitions.
          if (head.equalsIgnoreCase("") == false) {
            documentSource = documentSource.substring(0, doc.toLowerCase().indexOf("<head")) + head +
                             documentSource.substring(doc.toLowerCase().indexOf("</head>") + "</head>".length());
            doc = documentSource;
          }

          String headDoc = doc.substring(doc.toLowerCase().indexOf("<head"), doc.toLowerCase().indexOf("</head"));

          // Comments are stripped first so that a commented-out meta tag cannot set the charset.
          headDoc = headDoc.replaceAll("(?s)<!--.*?-->", "");

          // Each pass cuts past the next "<meta" and narrows headDoc to that tag's text up to ">".
          // For content="text/html; charset=UTF-8", the text after "charset=" is UTF-8", which is
          // then cut at the quote to give "UTF-8".
          while (headDoc.toLowerCase().indexOf("<meta") > -1) {
            String tag = headDoc.substring(headDoc.toLowerCase().indexOf("<meta") + 1);
            // Narrow the search to the contents of this tag.
            headDoc = tag.substring(0, tag.toLowerCase().indexOf(">"));

            if (headDoc.toLowerCase().indexOf("charset=") > -1) {
              charset = headDoc.substring(headDoc.toLowerCase().indexOf("charset=") + "charset=".length());
              charset = charset.trim();

              if (charset.indexOf(" ") > -1) {
                charset = charset.substring(0, charset.indexOf(" "));
              }

              if (charset.indexOf("\"") > -1) {
                charset = charset.substring(0, charset.indexOf("\""));
              }

              if (charset.indexOf(">") > -1) {
                charset = charset.substring(0, charset.indexOf(">"));
              }

              charset = charset.trim();

              try {
                // The Document is decoded again from the raw parameter with the meta charset. Head
                // is then re-applied, because the earlier splice was done on the old decoding.
                documentSource = URLUtils.decodeUrlWithCharset(getParameter("Document"), charset);
                if (!head.equals("")) {
                  documentSource = withHead(documentSource, head);
                }
              } catch (Exception e) {
                System.err.println("Error while decoding document");
                e.printStackTrace();
              }

              break;
            }
            // With no charset in this tag, the search continues from this tag's ">". The loop ends
            // when no "<meta" remains.
            headDoc = tag.substring(tag.indexOf(">"));
          }
        }
      }
    }

    if (getParameter("Body") != null) {
      // For Body, a charset meta tag in the Head parameter is found first. A charset reported by
      // the document source then overrides it.
      if (head.equalsIgnoreCase("") == false) {
        // Take the charset from a meta tag in the head.
        String headDoc = head;

        headDoc = headDoc.replaceAll("(?s)<!--.*?-->", "");

        while (headDoc.toLowerCase().indexOf("<meta") > -1) {
          String tag = headDoc.substring(headDoc.toLowerCase().indexOf("<meta") + 1);
          // Narrow the search to the contents of this tag.
          headDoc = tag.substring(0, tag.toLowerCase().indexOf(">"));

          if (headDoc.toLowerCase().indexOf("charset=") > -1) {
            charset = headDoc.substring(headDoc.toLowerCase().indexOf("charset=") + "charset=".length());
            charset = charset.trim();

            if (charset.indexOf(" ") > -1) {
              charset = charset.substring(0, charset.indexOf(" "));
            }

            if (charset.indexOf("\"") > -1) {
              charset = charset.substring(0, charset.indexOf("\""));
            }

            if (charset.indexOf(">") > -1) {
              charset = charset.substring(0, charset.indexOf(">"));
            }

            charset = charset.trim();

            break;
          }
          headDoc = tag.substring(tag.indexOf(">"));
        }
      }

      String detectedCharset;
      if ((detectedCharset = commandHandler.getDocumentSource().getCharset()) != null) {
        charset = detectedCharset;
      }

      try {
        bodySource = URLUtils.decodeUrlWithCharset(getParameter("Body"), charset);
      } catch (Exception e) {
        System.err.println("Error while decoding body");
        bodySource = URLUtils.decodeUrl(getParameter("Body"));
        e.printStackTrace();
      }

      // The "<body" test is case-sensitive. For example, "<p>Hi</p>" with an empty head becomes
      // "<html><body><p>Hi</p></body></html>", while text that already holds "<body" is only
      // wrapped in html with the head in front.
      if (bodySource.indexOf("<body") == -1) {
        bodySource = "<html>" + head + "<body>" + bodySource + "</body></html>";
      } else {
        bodySource = "<html>" + head + bodySource + "</html>";
      }
    }

    if (getParameter("Styles") != null) {
      String detectedCharset;
      if ((detectedCharset = commandHandler.getDocumentSource().getCharset()) != null) {
        charset = detectedCharset;
      }

      try {
        stylesSource = URLUtils.decodeUrlWithCharset(getParameter("Styles"), charset);
      } catch (Exception e) {
        System.err.println("Error while decoding body");
        stylesSource = URLUtils.decodeUrl(getParameter("Styles"));
        e.printStackTrace();
      }
    }

    if (charset != null) {
      return HtmlFilter.isEncodingSupported(charset);
    }

    // True == still succeeded.
    return true;
  }

  /**
   * An existing head block is replaced by head. Failing that, head is inserted before "<body". A
   * document with neither is returned unchanged.
   */
  private static String withHead(String doc, String head) {
    String lower = doc.toLowerCase();
    if ((lower.indexOf("<head") > -1) && (lower.indexOf("</head>") > -1)) {
      return doc.substring(0, lower.indexOf("<head")) + head +
             doc.substring(lower.indexOf("</head>") + "</head>".length());
    }
    if (lower.indexOf("<body") > -1) {
      return doc.substring(0, lower.indexOf("<body")) + head + doc.substring(lower.indexOf("<body"));
    }
    return doc;
  }

  /**
   * Subclasses supply how the editor's source is stored; nothing in this class calls it.
   */
  public abstract void storeSource();

  public String getDocumentContent() {
    return getCommandHandler().getEditorText();
  }

  /**
   * Returns the text between the body start tag's ">" and "</body", trimmed. An editor holding
   * only "<p>&nbsp;</p>" yields "". Text without both body tags is returned whole.
   */
  public String getBodyContent() {
    String s = getDocumentContent();

    if ((s.toLowerCase().indexOf("<body") >= 0) && (s.toLowerCase().indexOf("</body") >= 0)) {

      s = s.substring(s.toLowerCase().indexOf("<body"));
      s = s.substring(s.toLowerCase().indexOf(">") + 1);
      s = s.substring(0, s.toLowerCase().indexOf("</body")).trim();

      if (s.equalsIgnoreCase("<p>&nbsp;</p>") || s.equalsIgnoreCase("<p>&#160;</p>")) {
        s = "";
      }
    }

    return s;
  }

  public String getSourceName() {
    return URLUtils.decodeUrl(getParameter("NAME"));
  }

  /**
   * Dispatches on event.getType(). Types not listed here are ignored.
   */
  public void handleEvent(final EditorEvent event) {
    switch (event.getType()) {
    case 4:
      // open the popout
      if (!inPopout) {

        // In button mode, an existing hidden frame is simply shown again. Only the first open
        // falls through to build the frame.
        if (showAsButton) {
          toggleButton.setText(getParameter("hideButtonText"));
          String iconUrl = getParameter("hideButtonIconURL");
          if (iconUrl != null && !iconUrl.equals("")) {
            try {
              toggleButton.setIcon(new ImageIcon(new URL(URLUtils.resolveUrl(getDocumentBase().toString(), iconUrl))));
            } catch (Exception e) {
              e.printStackTrace();
              toggleButton.setIcon(null);
            }
          } else {
            toggleButton.setIcon(null);
          }

          if (popoutFrame != null) {
            popoutFrame.setVisible(true);
            inPopout = true;

            editorPanel.focusEditor();
            return;
          }

        } else {

          // When popping out, just need to resize the menu bar and put up a restore button.
          setJMenuBar(new JMenuBar());

          toggleButton = new JButton(Languages.getString(212));
          toggleButton.setToolTipText(Languages.getString(213, commandHandler.getProductName()));
          toggleButton.setActionCommand("restoreAction");
          toggleButton.addActionListener(this);

          getContentPane().remove(editorPanel);
          repaint();
          validate();

          getContentPane().repaint();
          getContentPane().add(toggleButton, BorderLayout.CENTER);
          repaint();
          validate();

          toggleButton.setSize(new Dimension(250, 30));
          toggleButton.setPreferredSize(new Dimension(250, 30));
          toggleButton.setMaximumSize(new Dimension(250, 30));

          getContentPane().repaint();
          removeFocusListener(this);
        }

        popoutFrame = new LogoFrame(editorPanel, commandHandler.getProductName());
        // The frame ignores its close box. windowClosing sends flag 5 instead, so closing the
        // frame goes through the same path as the restore button.
        popoutFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        popoutFrame.setJMenuBar(menuBar);
        popoutFrame.addWindowListener(this);

        popoutFrame.setSize(new Dimension(800, 600));

        try {
          // A saved size is stored per user.name as "width,height", for example "1024,768". A
          // missing or unparsable value leaves the 800x600 default.
          String bounds = EditorCommandHandler.getRegistry().getAttribute("windowSize." + System.getProperty("user.name"));

          if (bounds != null) {
            String width = bounds.substring(0, bounds.indexOf(","));
            String height = bounds.substring(bounds.indexOf(",") + 1);
            popoutFrame.setSize(new Dimension(Integer.parseInt(width), Integer.parseInt(height)));
          }

        } catch (Exception e) {
          log.debug("Failed to use users preferred window size.", e);
        }
        popoutFrame.setVisible(true);

        // The listener is added after the first setVisible, and it saves the frame size on every
        // resize.
        popoutFrame.addComponentListener(new ComponentAdapter() {
          public void componentResized(ComponentEvent e) {
            Dimension d = popoutFrame.getSize();
            AttributeStore store = EditorCommandHandler.getRegistry();

            try {
              store.setAttribute("windowSize." + System.getProperty("user.name"), d.width + "," + d.height);
            } catch (AttributeWriteException ex) {
              log.debug("Failed to save users frame size preference.", ex);
            }
          }
        });

        inPopout = true;

        editorPanel.focusEditor();
      }

      break;
    case 5:
      // close the popout
      if (inPopout) {
        // Button mode only hides the frame and breaks out, so the same frame and editor are reused
        // on the next open.
        if (showAsButton) {
          toggleButton.setText(getParameter("showButtonText"));
          String iconUrl = getParameter("showButtonIconURL");
          if (iconUrl != null && !iconUrl.equals("")) {
            try {
              toggleButton.setIcon(new ImageIcon(new URL(URLUtils.resolveUrl(getDocumentBase().toString(), iconUrl))));
            } catch (Exception e) {
              e.printStackTrace();
              toggleButton.setIcon(null);
            }
          } else {
            toggleButton.setIcon(null);
          }

          popoutFrame.setVisible(false);
          inPopout = false;
          break;
        }
        // Embedded mode puts back the menu bar, disposes the frame, swaps the restore button for
        // the editor sized to the applet, and restores focus forwarding.
        setJMenuBar(menuBar);

        popoutFrame.dispose();

        getContentPane().remove(toggleButton);
        repaint();
        validate();

        getContentPane().repaint();
        editorPanel.setPreferredSize(getSize());
        getContentPane().add(editorPanel, BorderLayout.CENTER);
        addFocusListener(this);
        repaint();
        validate();

        getContentPane().repaint();

        inPopout = false;
        popoutFrame = null;

        editorPanel.focusEditor();
      }

      break;
    case 6:
      // dispose
      setJMenuBar(new JMenuBar());

      getContentPane().removeAll();
      removeAll();

      editorPanel = null;
      commandHandler = null;
      contentContainer = null;
      menuBar = null;
      toggleButton = null;

      if (popoutFrame != null) {
        popoutFrame.dispose();
        popoutFrame = null;
      }

      statusLabel = null;
      loadingPanel = null;
      progressBar = null;

      System.runFinalization();
      System.gc();
      break;
    // Types 41 and 42 switch between the default cursor and the wait cursor.
    case 41:
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      break;
    case 42:
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      break;
    case 83:
      // progress update
      if (progressBar != null) {

        javax.swing.SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            progressCount += event.getFlags();

            if (progressBar != null) {
              // The percentage is capped at 100 and truncated: with progressCount 25 and
              // maxProgress 128 it shows 19%, and with 163 it shows 15%.
              int percent = (int) Math.min((double) (100.0), (((double) progressCount) / maxProgress) * 100);
              progressBar.setValue(percent);
              progressBar.setString("" + percent + "%");
              loadingPanel.repaint();
            }
          }
        });
      }

      break;
    case 228:
      // show the editor's load error in place of the editor
      if (editorPanel != null && editorPanel.getLoadError() != null) {
        getContentPane().removeAll();
        getContentPane().setLayout(new GridLayout(1, 1));
        getContentPane().add(new JLabel(Languages.getString(1100, editorPanel.getLoadError().getMessage())));
        setJMenuBar(null);
        invalidate();
        validate();
        repaint();

      }
      break;
    case 234:
      // open a URL in a new browser window
      try {
        URL url = new URL(URLUtils.resolveUrl(getCommandHandler().getDocumentBase().toString(), event.getStringData()));
        getAppletContext().showDocument(url, "_blank");
      } catch (Exception e) {
        log.error("Failed to open URL.", e);
      }
      break;

    }
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowClosing(WindowEvent e) {
    commandHandler.sendFlagEvent(5);
  }

  public void windowDeactivated(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowOpened(WindowEvent e) {
  }

  /**
   * Only the embedded restore button uses the "restoreAction" command.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("restoreAction")) {
      commandHandler.sendFlagEvent(5);
    }
  }

  /**
   * Re-registers under pageId when the applet is shown. componentHidden reverses this and also
   * disposes the command handler.
   */
  public void componentShown(ComponentEvent e) {
    AppletRegistry.register(this, pageId);
  }

  /**
   * The popout frame is held at a minimum of 625x425. The editor's preferred size is the frame
   * size minus 12 by 26, so an 800x600 frame gives 788x574. Without a frame, the editor takes the
   * applet's size.
   */
  public void componentResized(ComponentEvent e) {
    if (popoutFrame != null) {
      Dimension d = popoutFrame.getSize();

      if ((d.height < 425) || (d.width < 625)) {
        popoutFrame.setSize(new Dimension(625, 425));
      }

      editorPanel.setPreferredSize(new Dimension(popoutFrame.getSize().width - 12, popoutFrame.getSize().height - 26));
    } else {
      editorPanel.setPreferredSize(getSize());
    }
  }

  public void componentMoved(ComponentEvent e) {
  }

  public void componentHidden(ComponentEvent e) {
    AppletRegistry.unregister(this, pageId);
    commandHandler.dispose();
  }

  public void focusGained(FocusEvent e) {
    // editorPanel is null until loadDocument builds it and after dispose, so an early focus event
    // only repaints.
    if (editorPanel != null) {
      editorPanel.focusEditor();
    }

    repaint();
  }

  public void focusLost(FocusEvent e) {
  }

  /**
   * Returns the same PageID value as getPageId.
   */
  protected String getPageIdentifier() {
    return pageId;
  }

  /**
   * Returns an empty string until readParameters has read setXML.
   */
  public String getXmlSource() {
    return xmlSource;
  }

  public String getXmlUrl() {
    return xmlUrl;
  }

}
