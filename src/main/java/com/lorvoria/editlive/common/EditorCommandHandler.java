package com.lorvoria.editlive.common;

import com.lorvoria.editlive.common.pool.ThreadPool;
import com.lorvoria.editlive.common.undo.UndoRedoHandler;
import com.lorvoria.editlive.common.undo.UndoTarget;
import com.lorvoria.editlive.java2.AboutDialog;
import com.lorvoria.editlive.java2.ProgressDialog;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.b.LinkTarget;
import com.lorvoria.editlive.java2.a.AttributeReadException;
import com.lorvoria.editlive.java2.a.AttributeStore;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.actionhandler.ActionHandler;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;
import com.lorvoria.editlive.java2.editor.views.table.TableView;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.java2.http.HttpFileUploader;
import com.lorvoria.editlive.java2.license.ActivateLicense;
import com.lorvoria.editlive.java2.license.ServerRegister;
import com.lorvoria.editlive.java2.xmlconfig.HTTPLoader;
import com.lorvoria.editlive.java2.xmlconfig.XMLConfig;
import com.lorvoria.editlive.languages.Languages;
import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.apache.commons.a.e_2;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

import sun.plugin.protocol.ProxyHandler;

/**
 * Central global state and event manager.
 *
 */
public class EditorCommandHandler
{
  
  /**
   * Platform flags are evaluated once, at class load.
   */
  public static final boolean isMrjRuntime = System.getProperty("mrj.version") != null;
  public static final boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
  public static final boolean isSunOs = System.getProperty("os.name").toLowerCase().indexOf("sun") != -1;

  public static final int javaMinorVersion;
  public static final int javaMajorVersion;
  public static final int[] javaVersionParts;
  
  static
  {
    // The version is split on '.', '_' and '-', so "1.4.2_05" gives parts [1, 4, 2, 5], major 1 and
    // minor 4, and "17.0.15" gives major 17 and minor 0. A token that fails to parse leaves its
    // part at 0, as does a missing minor part: "17" and "17-ea" give major 17 and minor 0.
    String oldVersion = System.getProperty("java.version");
    StringTokenizer tokenizer = new StringTokenizer(oldVersion, "._-");

    javaVersionParts = new int[tokenizer.countTokens()];
    for (int i = 0; i < javaVersionParts.length; i++)
    {
      try
      {
        javaVersionParts[i] = Integer.parseInt(tokenizer.nextToken());
      }
      catch (NumberFormatException e)
      {
        System.err.println("Failed to parse java version: " + e.getMessage());
      }
    }
    
    javaMajorVersion = javaVersionParts[0];
    javaMinorVersion = javaVersionParts.length > 1 ? javaVersionParts[1] : 0;
  }

  public static boolean isSafari = false;
  public static boolean isIngeniux = false;
  public static boolean isMozilla = false;
  public static boolean isNetscape4 = false;
  public static boolean isInternetExplorer = false;

  private final ThreadPool stateHolder = new ThreadPool();
  
  private static AttributeStore registry;
  private EPane editorPane;
  private List views = new ArrayList();
  private List listeners = new ArrayList();
  private String cookie = "";
  private String imageUploadBase = "";
  private String imageUploadHref = "";
  /**
   * Starts empty rather than null, so getDataTable returns no rows before settings are loaded.
   */
  private String[][] dataTable = new String[0][];
  private Vector imageLinks = new Vector();
  private Vector scriptLinks = new Vector();
  private List resourceList;
  private HashMap settings = new HashMap();
  private int licenseStatus = 0;
  private boolean licensed = true;
  private boolean initialized = false;
  private boolean localLicense = false;
  private XMLConfig documentSource;
  private URL pageUrl;
  private URL documentBase;
  private ServerRegister licenseInfo;
  private Vector selectedItems = new Vector();
  private boolean active = true;
  private Object userObject;
  private String filePath;
  private LinkTarget outputConfig;
  private boolean allowNull = false;
  private OutputStream outputStream;
  private String encoding;
  private String userAgent = "";
  private boolean scriptsEnabled = true;
  private String filterOption = "true";
  private List tempFiles = new LinkedList();
  private static HttpClient httpClient = null;
  private static String proxyHost = null;
  /**
   * -1 together with a null host means no proxy.
   */
  private static int proxyPort = -1;
  private static String[] proxyBypassList = new String[0];
  private Log logger = null;
  private boolean offline = false;
  private boolean designerMode = false;
  private String selectedText = null;
  private Object[] userArgs;
  private List fragments = new ArrayList();
  private String documentTitle = null;
  private XmlFilter xmlDocument;
  private WeakHashMap listenerRefs = new WeakHashMap();
  private Map components = new WeakValueMap();
  private WeakValueMap actionMap = new WeakValueMap();
  private List pendingActions = new LinkedList();
  public static final Object primaryLock;
  public static final Object secondaryLock;
  private ActionHandler editorState = null;
  private UndoRedoHandler commandManager;
  private Map editorTools = new HashMap();
  private String languageCode;
  private String baseUrlText = "";
  private HashMap namedObjects = new HashMap();
  private HashMap namedValues = new HashMap();

  static
  {
    primaryLock = new Object();
    
    secondaryLock = new Object();
  }

  public static void initHttpClient()
  {
    // Only the first call builds the client. Later calls, including those from getHttpClient,
    // return at once.
    if (httpClient != null) return;
    
    final Log log = LogFactory.getLog(EditorCommandHandler.class);
    httpClient = new e_2(new org.apache.commons.httpclient.MultiThreadedHttpConnectionManager());
    // The WebDAV resources share this client, and their writes need a WebdavState.
    httpClient.setState(new org.apache.webdav.lib.WebdavState());
    
    org.apache.commons.a.c.a_2 proxyConfig = new org.apache.commons.a.c.a_2()
    {
      public void a(HostConfiguration hostConfiguration)
      {
        try
        {
          URL url = new URL(hostConfiguration.getHostURL());

          // On 1.3 the plugin handler class is looked up by name, so a missing class raises an
          // exception that falls through to the property-based lookup below.
          if (System.getProperty("java.version").startsWith("1.3"))
          {
            // Use the proxy info settings from the Java Plugin.
            Class handlerClass = Class.forName("sun.plugin.protocol.PluginProxyHandler");
            Method getHandlerMethod = handlerClass.getMethod("getDefaultProxyHandler", new Class[0]);
            ProxyHandler proxyHandler = (ProxyHandler) getHandlerMethod.invoke(null, new Object[0]);
            
            if (proxyHandler != null)
            {
              try
              {
                applyPluginProxy(hostConfiguration, url, proxyHandler);
              }
              catch (Throwable e)
              {
                e.printStackTrace();
              }
            }
          }
          else
          {
            // Otherwise use the proxy info settings API.
            ProxyInfo[] proxyInfo = ProxyService.getProxyInfo(url);

            // Only the first proxy entry is used. An empty result passes a null host and port -1,
            // as is done wherever no proxy applies.
            if (proxyInfo.length > 0)
            {
              hostConfiguration.setProxy(proxyInfo[0].getHost(), proxyInfo[0].getPort());
            }
            else
            {
              hostConfiguration.setProxy(null, -1);
            }
          }
        }
        catch (Exception e)
        {
          // Any failure with the plugin proxy classes falls back to reading system properties.
          log.debug("Couldn't use sun plugin proxy info classes: " + e.getMessage());

          try
          {
            String bypassList;
            if (System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0)
            {
              // Apple VMs keep the proxy settings in the standard system properties.
              proxyHost = System.getProperty("http.proxyHost");
              bypassList = System.getProperty("http.nonProxyHosts", "");
              proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "-1"));
            }
            else
            {
              String proxyList = System.getProperty("javaplugin.proxy.config.list", "");
              bypassList = System.getProperty("javaplugin.proxy.config.bypass", "");

              // For example, "http=foo:8080,ftp=bar:21" gives host "foo" and port 8080, while
              // "http=foo" with no port uses 8080. The "http=" match ignores case, but the text
              // after it keeps its case.
              if (proxyList.toLowerCase().indexOf("http=") >= 0)
              {
                String proxy = proxyList.substring(proxyList.toLowerCase().indexOf("http=") + 5);

                if (proxy.indexOf(",") >= 0)
                {
                  // Detect multiple proxy values and throw the rest away: eg "=http=foo:8080,ftp=bar:8080,6"
                  proxy = proxy.substring(0, proxy.indexOf(","));
                }
                
                proxyHost = proxy;
                proxyPort = 8080;
                if (proxy.indexOf(":") >= 0)
                {
                  // Port is defined: eg "http=foo:8080".
                  proxyHost = proxy.substring(0, proxy.indexOf(":"));
                  proxyPort = Integer.parseInt(proxy.substring(proxy.indexOf(":") + 1));
                }
              }
            }
            
            if (bypassList.indexOf("<local>") >= 0)
            {
              // Include the local address.
              InetAddress localAddress = InetAddress.getLocalHost();
              String address = localAddress.getHostAddress();
              bypassList += "," + address;
              bypassList += "," + localAddress.getHostName();
              if (address != null && address.indexOf(".") >= 0)
              {
                bypassList += "," + address.substring(0, address.lastIndexOf(".") + 1) + "*";
              }
              bypassList += ",localhost,127.0.0.1";
            }

            StringTokenizer tokens = new StringTokenizer(bypassList, ",");
            proxyBypassList = new String[tokens.countTokens()];
            for (int i = 0; i < proxyBypassList.length; i++)
            {
              proxyBypassList[i] = tokens.nextToken();
            }
            
            // A host on the bypass list gets a null host and port -1, the same values passed when
            // no proxy is found.
            if (!isProxyAllowed(hostConfiguration.getHost(), proxyBypassList))
            {
              proxyHost = null;
              proxyPort = -1;
            }
            
            log.debug("Setting proxy to: " + proxyHost + "  Port:" + proxyPort);
            hostConfiguration.setProxy(proxyHost, proxyPort);

            log.debug(hostConfiguration.getProxyHost());
          }
          catch (Exception e2)
          {
            log.error("Failed to detect proxy settings.");
            e2.printStackTrace();
          }
        }
      }

      private void applyPluginProxy(HostConfiguration hostConfiguration, URL url, ProxyHandler proxyHandler)
      {
        sun.plugin.protocol.ProxyInfo proxyInfo = proxyHandler.getProxyInfo(url);

        if (proxyInfo != null)
        {
          hostConfiguration.setProxy(proxyInfo.getProxy(), proxyInfo.getPort());
        }
        else
        {
          hostConfiguration.setProxy(null, -1);
        }
      }
    };

    ((e_2) httpClient).a(proxyConfig);
    
    // Register the https protocol.
    try
    {
      String javaSpecVersion = System.getProperty("java.specification.version");
      if (javaSpecVersion != null)
      {
        // "1.4" gives major 1 and minor 4; "17" has no dot and gives major 17 and minor 0.
        int dot = javaSpecVersion.indexOf(".");
        String major = dot == -1 ? javaSpecVersion : javaSpecVersion.substring(0, dot);
        
        int extraDotSeperator = javaSpecVersion.indexOf(".", dot + 1);
        String minor;
        if (extraDotSeperator == -1)
        {
          minor = dot == -1 ? "0" : javaSpecVersion.substring(dot + 1);
        }
        else
        {
          minor = javaSpecVersion.substring(dot + 1, extraDotSeperator);
        }
        
        if (Integer.parseInt(major) > 1 || Integer.parseInt(minor) >= 4)
        {
          try
          {
            org.apache.commons.httpclient.protocol.Protocol.registerProtocol(
                    "https",
                    new org.apache.commons.httpclient.protocol.Protocol("https", new org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory(), 443));
          }
          catch (NoClassDefFoundError e)
          {
            // Without the JSSE classes, https is not registered and this is only logged.
            log.debug("JSSE is not available, https connections will fail.", e);
          }
        }
        else
        {
          log.debug("Java 1.3 does not support HTTPS connections.");
        }
      }
      else
      {
        log.debug("Could not detect java specification version.");
      }
    }
    catch (Exception e)
    {
      // Any failure while reading or parsing the specification version is only logged.
      log.debug("JSSE is not available prior to 1.4, https connections will fail.", e);
    }
  }

  /**
   * Returns false when the host matches a bypass entry. "*.example.com" matches by suffix,
   * "10.0.*" by prefix and a lone "*" matches every host. Other entries must equal the host,
   * ignoring case. A null host always returns true.
   */
  protected static boolean isProxyAllowed(String host, String[] proxyBypassList)
  {
    if (host == null) return true;
    host = host.toLowerCase();
    for (int i = 0; i < proxyBypassList.length; i++)
    {
      if (proxyBypassList[i].startsWith("*"))
      {
        if (proxyBypassList[i].length() == 1) return false;
        if (host.endsWith(proxyBypassList[i].substring(1).toLowerCase()))
        {
          return false;
        }
      }
      else if (proxyBypassList[i].endsWith("*"))
      {
        if (host.startsWith(proxyBypassList[i].substring(0, proxyBypassList[i].length() - 1).toLowerCase()))
        {
          return false;
        }
      }
      else if (host.equalsIgnoreCase(proxyBypassList[i]))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Constructor for minimal useage.
   */
  public EditorCommandHandler()
  {
    logger = LogFactory.getLog(EditorCommandHandler.class);
  }
  
  /**
   * Constructor that should be typically be used to instanciate
   * a working instance.
   * @param xmlDocument - the settings file.
   * @param pageURL - location of the current html page.
   * @param documentBase - the document base.
   */
  public EditorCommandHandler(XMLConfig xmlDocument, URL pageURL, URL documentBase)
  {
    logger = LogFactory.getLog(EditorCommandHandler.class);
    documentSource = xmlDocument;
    pageUrl = pageURL;
    this.documentBase = documentBase;
    // pageUrl is assigned first because loadSettings resolves a relative upload href against it.
    loadSettings();
  }
  
  private void loadSettings()
  {
    dataTable = documentSource.getServerImages();
    sendStatusEvent(5);
    
    imageUploadHref = documentSource.getValue("mediaSettings.images.httpImageUpload.href");
    // A relative href is resolved against the page URL. The "http" prefix also matches "https",
    // and an empty href is left empty.
    if (!imageUploadHref.startsWith("http") && !imageUploadHref.equalsIgnoreCase(""))  
    {
      imageUploadHref = URLUtils.resolveUrl(getPageUrl().toExternalForm(), imageUploadHref);
    }

    imageUploadBase = documentSource.getValue("mediaSettings.images.httpImageUpload.base");

    sendStatusEvent(5);
    
    imageLinks = documentSource.getHyperlinkWebdavs();
    scriptLinks = documentSource.getImageWebdavs();
    resourceList = documentSource.getWebdavs();
  }
  
  /**
   * Send a message to listeners to indicate the progress of editLive!
   * initialisation.
   * @param percentComplete - progress indicator.
   */
  public void sendStatusEvent(int percentComplete)
  {
    // Progress events carry type 83, with the amount in the value field.
    dispatchEvent(new EditorEvent(this, 83, "", percentComplete));
  }
  
  /**
   * Initialize this instance from a template.
   * @param xmlUrl - url to the template.
   * @param pageUrl - location of this document.
   * @throws Exception
   */
  public void initFromTemplate(String xmlUrl, URL pageUrl) throws Exception
  {
    initHttpClient();
    sendStatusEvent(5);
    HTTPLoader loader = new HTTPLoader();
    sendStatusEvent(2);
    String xml = loader.getConfig(xmlUrl);
    initFromXmlText(xml, pageUrl);
  }

  /**
   * Initialize this instance from an xml document model.
   * @param xml - xml document.
   * @param pageUrl - page URL information.
   * @throws Exception
   */
  public void initFromDocument(Document xml, URL pageUrl) throws Exception
  {
    documentSource = new XMLConfig(xml);
    initWithUrl(pageUrl);
  }
  
  /**
   * Initialize this instance from xml text.
   * @param xml - text formatted as xml.
   * @param pageUrl - page URL information.
   * @throws Exception
   */
  public void initFromXmlText(String xml, URL pageUrl) throws Exception
  {
    documentSource = new XMLConfig(xml);
    initWithUrl(pageUrl);
  }
  
  /**
   * @return true iff EditLive is in xml mode (as opposed to html conversion).
   */
  public boolean isDesignerMode()
  {
    return designerMode;
  }
  
  /**
   * Initialize the licencing information using EditLive's page URL.
   * Afterwards this object's status changes to initialized.
   * 
   * It also reads in data tables for use with the data table insertion
   * dialog.
   * @param pageURL - the location of the File or http resource being edited.
   * @throws Exception
   */
  public void initWithUrl(URL pageURL) throws Exception
  {
    // designerMode is fixed here from the offline flag and a system property, so setOffline must
    // be called before initWithUrl for it to count.
    designerMode = isOffline() || System.getProperty("com.lorvoria.designer.url") != null;

    initHttpClient();
    sendStatusEvent(8);
    
    pageUrl = pageURL;
    String host = pageURL.getHost();
    
    Calendar cal = Calendar.getInstance();

    String dataKey = "Data3.0";
    if (isDesignerMode())
    {
      logger.debug("Licensing for ELX.");
      dataKey = "ELXData";
    }
    else
    {
      logger.debug("Licensing for ELJ.");
    }
    
    //Check to see if they are using 30 day trial period

    if (!registryHasKey(dataKey))
    {
      // The first run stores today's day number under the edition's key, and later runs measure
      // against that stored day.
      writeRegistry(dataKey, Integer.toString(julianDay(cal)));
    }
    
    int previousDay = new Integer(readRegistry(dataKey)).intValue();
      
    int curDay = julianDay(cal);
      
    // Within 30 days either side of the stored day, licensed is cleared. For example, a stored
    // 2451544 and a current 2451574 differ by 30. Because of the absolute value, a clock set back
    // also counts.
    if (Math.abs(previousDay - curDay) < 31)
    {
      logger.debug("Using 30 day trial.");
      
      licensed = false;
    }
    
    sendStatusEvent(5);
  
    if (!registryHasKey("Component ID"))
    {
      writeRegistry("Component ID", new GuidGenerator().getGuid());
    }
    
    logger.debug("Read from registry without exception.");
    sendStatusEvent(5);
    
    String key = readRegistry("License_DEVELOPER");
    
    String serialKey = key; 
  
    // An empty developer key skips detection. Any non-zero status clears licensed and keeps the
    // key's ServerRegister for the about dialog.
    if (!key.equals(""))
    {
      licenseStatus = ServerRegister.detectLicenseType(key, "DEVELOPER", this);

      if (licenseStatus != 0) 
      {
        licensed = false;
        licenseInfo = new ServerRegister(this, "Developer", "", serialKey, "");
      }
    }

    // Configured licenses are only examined when the developer key gave status 0.
    if (licenseStatus == 0)
    {
      Vector lorvoriaLicenses = documentSource.getElements("lorvoriaLicenses");
      
      Hashtable hash;
      // Stays true only if every configured domain is "localhost" or no domain entry is given.
      boolean useLocalHost = true;
      if (lorvoriaLicenses.size() > 0)
      {
        for (int k = 0; k < lorvoriaLicenses.size(); k++)
        {
          hash = (Hashtable) lorvoriaLicenses.get(k);
          Enumeration enumer = hash.keys();
          String accountID = "";
          String domain = "";
          String activationURL = "";
          String key2 = "";
          String forceActive = "";
          String licensee = "";
          String curKey = "";
          
          while (enumer.hasMoreElements())
          {
            curKey = (String) enumer.nextElement();
            
            if (curKey.equalsIgnoreCase("domain"))
            {
              domain = (String) hash.get(curKey);
              if (!domain.equalsIgnoreCase("localhost")) 
              {
                useLocalHost = false;
              }
            }
            else if (curKey.equalsIgnoreCase("activationURL"))
            {
              activationURL = (String) hash.get(curKey);
            }
            else if (curKey.equalsIgnoreCase("licensee"))
            {
              licensee = (String) hash.get(curKey);
            }
            else if (curKey.equalsIgnoreCase("forceActive"))
            {
              forceActive = (String) hash.get(curKey);
            }
            else if (curKey.equalsIgnoreCase("accountID"))
            {
              accountID = (String) hash.get(curKey);
            }
            else if (curKey.equalsIgnoreCase("key"))
            {
              key2 = (String) hash.get(curKey);
            }
          }

          // Keys starting with these prefixes construct no ActivateLicense; every other key does.
          // forceActive counts only when it equals "true" in any case.
          if (
                  (!key2.startsWith("0")) && 
                  (!key2.startsWith("5")) && 
                  (!key2.startsWith("6")) && 
                  (!key2.startsWith("9")) && 
                  (!key2.toUpperCase().startsWith("4A")) && 
                  (!key2.toUpperCase().startsWith("4B"))
             )
          {
            boolean forceActiv = false;
            if (forceActive.equalsIgnoreCase("true"))
            {
              forceActiv = true;
            }
            ActivateLicense als = new ActivateLicense(this, accountID, domain, activationURL,
                forceActiv);
          }

          logger.debug("Check license local.");
          // Runs for every entry, but checkLocalLicense does nothing once a status is set, so the
          // first matching entry wins.
          checkLocalLicense(licensee, domain, key2, host);
        }
      }
      sendStatusEvent(10);
      
      // The dialog needs all of these: no matching key, a local check that returned 0, a domain
      // other than localhost, and dialogs enabled.
      if (licenseStatus == 0 && localLicense && !useLocalHost && ActivateLicense.showDialogs)
      {
        JOptionPane.showMessageDialog(null, Languages.getString(103));
      }
    }

    // Status 1 in designer mode, or status 2 otherwise, means a key for the other edition.
    // licensed is set to true and the mismatch is logged as fatal.
    if ((isDesignerMode()) && (licenseStatus == 1))
    {
      licensed = true;
      logger.fatal("Attempting to use EditLive! for XML with an EditLive! for Java key.  Please purchase an EditLive! for XML license."); 
    }
    else if ((!isDesignerMode()) && (licenseStatus == 2))
    {
      licensed = true;
      logger.fatal("Attempting to use EditLive! for Java with an EditLive! for XML key.  Please purchase an EditLive! for Java license.");
    }
    
    // Settings load only after pageUrl is assigned, because a relative upload href is resolved
    // against getPageUrl().
    loadSettings();
    
    initialized = true;
    sendStatusEvent(5);
    logger.trace("exit initWithURL(String sXML, URL urlPage)");
  }
  
  /**
   * Register a viewer as a valid destination for event messages.
   * @param e - a descendent of the Panel class.
   */
  public void addView(EventHandler e)
  {
    views.add(e);
    
    // The most recently added EPane becomes the primary editor pane.
    if (e instanceof EPane)
    {
      editorPane = (EPane) e;
    }
  }
  
  /**
   * Register a viewer as a valid destination for event messages.
   * @param e - a descendent of the Panel class.
   */
  public void addListener(EventHandler e)
  {
    listeners.add(e);
  }
  
  /**
   * Remove a viewer from the list of valid receivers of event messages.
   * @param e - a descendent of the Panel class.
   */
  public void removeListener(EventHandler e)
  {
    listeners.remove(e);
  }
  
  /**
   * Remove a viewer from the list of valid receivers of event messages.
   * @param e - a descendent of the Panel class.
   */
  public void removeView(EventHandler e)
  {
    views.remove(e);
  }
  
  /**
   * Send an event object to all listeners, ensure that the system itself
   * and listeners handle the event.
   * @param e - editLive event.
   */
  public void dispatchEvent(EditorEvent e)
  {
	 Iterator it = listeners.iterator();
    // Listeners run first, and the loop stops at the first one that consumes the event. A consumed
    // event never reaches the views and never opens the about dialog. A listener must not add or
    // remove listeners from inside handleEvent, because the iterator would then throw
    // ConcurrentModificationException.
    while (it.hasNext() && !e.isConsumed())
    {
      EventHandler currentEvent = (EventHandler) it.next();
      currentEvent.handleEvent(e);
    }

    if (e.isConsumed())
    {
      return;
    }
    
    // Type 84 opens the about dialog before the views are notified. With no license info, the
    // company comes from language string 252 and the description is empty.
    if (e.getType() == 84)
    {
      String company;
      String userData;
      if (licenseInfo != null)
      {
        company = licenseInfo.getCompany();
        userData = licenseInfo.getDescription();
      }
      else
      {
        company = Languages.getString(252);
        userData = "";
      }
      
      new AboutDialog(JOptionPane.getFrameForComponent(editorPane),  // The parent window.
                      getProductName(),                         // The EditLive edition name.
                      company,                                  // The license issuer.
                      userData).setVisible(true);              // Any extra information about the license. 
    }
  
    // Views are walked by index, so a view added during dispatch still receives this event.
    for (int i = 0; i < views.size(); i++)
    {
      EventHandler evh = (EventHandler) views.get(i);
      evh.handleEvent(e);
    }
  } //end dispatchEvent()

  /**
   * @param cal the date and time to convert.
   * @return the julian day number for the given date and time.
   */
  private int julianDay(Calendar cal)
  {
    // Returns a day number for the calendar's date; for example, 1 January 2000 before noon gives
    // 2451544. From March 1900 on, the sign term is +1 (100 * year + month >= 190002.5) and the
    // result is floor(jd). Only differences between two results are used.
    int month = cal.get(Calendar.MONTH) + 1;
    int day = cal.get(Calendar.DATE);
    int year = cal.get(Calendar.YEAR);
    double hour = cal.get(Calendar.HOUR) + cal.get(Calendar.MINUTE) / 60.0 + (float) cal.get(Calendar.SECOND) / 3600.0;

    double jd1 = 367 * year;
    double jd2 = Math.floor(7 * (year + Math.floor((month + 9.0) / 12.0)) / 4.0);
    double jd3 = Math.floor(275 * month / 9.0);
    double jd = jd1 - jd2 + jd3 + (day + 1721013.5 + hour / 24.0);
    return (int) Math.floor(jd - 0.5 * (100 * year + month - 190002.5 >= 0? 1.0 : -1.0) + 0.5);
  }
  
  /**
   * Send a message to all views to indicate that a task flag has
   * changed.
   * @param flag - the flag value.
   */
  public void sendFlagEvent(int flag)
  {
    dispatchEvent(new EditorEvent(this, flag, "", 1));
  }
  
  /**
   * Send a message to all views to indicate that a task text value has
   * changed.
   * @param text - the new text.
   */
  public void sendTextEvent(String text)
  {
    dispatchEvent(new EditorEvent(this, 75, text, 1));
  }
  
  /**
   * Send a message to all views to indicate that a task count has
   * changed.
   * @param count - the new task count.
   */
  public void sendCountEvent(int count)
  {
    dispatchEvent(new EditorEvent(this, 74, "", count));
  }
  
  /**
   * Send a message to all views to indicate that a task value has changed.
   * @param type - the type of task.
   * @param value - the value to use.
   */
  public void sendValueEvent(int type, int value)
  {
    dispatchEvent(new EditorEvent(this, type, "", value));
  }
  

  /**
   * Send an event to indicate that a new selection is available.
   * @param code - the html code for the selected fragment of the document.
   */
  public void sendSelectionEvent(String code)
  {
    dispatchEvent(new EditorEvent(this, 22, code, 1));
  }

  /**
   * Send an event to indicate that new content is available.
   * @param code - the html code of the content.
   */
  public void sendContentEvent(String code)
  {
    dispatchEvent(new EditorEvent(this, 76, code, 1));
  }

  /**
   * Send an event to indicate that something was undone.
   * @param text - the html code for the selected fragment of the document.
   */
  public void sendUndoEvent(String text)
  {
    dispatchEvent(new EditorEvent(this, 20, text, -1));
  }

  /**
   * Send an event to indicate that something was redone.
   * @param text - the html code for the selected fragment of the document.
   */
  public void sendRedoEvent(String text)
  {
    dispatchEvent(new EditorEvent(this, 21, text, 1));
  }
  
  /**
   * Checks a license key against the local host unless a license is already present.
   * @param licensee 
   * @param domain 
   * @param key 
   * @param host2
   * @throws Exception
   */
  private void checkLocalLicense(String licensee, String domain, String key, String host2) throws Exception
  {
    // Acts only while no status is set, so the first key that matches wins. localLicense records
    // that the latest check returned 0.
    if (licenseStatus == 0)
    {
      ServerRegister prim =  new ServerRegister(this, licensee, domain, key, host2);
      licenseStatus = prim.checkLicense();
      
      logger.debug("Local license checked as: " + licenseStatus);
      if (licenseStatus != 0)
      {
        licenseInfo = prim;
        licensed = false;
        localLicense = false;
      }
      else localLicense = true;
    }
    else
    {
      logger.debug("Already licensed: " + licenseStatus);
    }
  }

  /**
   * Obtains an enumeration of all keys in the registry.
   * @return - an enumeration of Strings.
   * @throws Exception
   */
  public Enumeration getRegistryKeys() throws Exception
  {
    AttributeStore store = getRegistry();
    try
    {
      return store.listAttributes();
    }
    catch (Exception ex)
    {
      System.err.println("An error occured while trying to load the registry.");
      throw ex;
    }
  }
  
  /**
   * @param str String whose existence as a key in the registry is to be determined.
   * @return boolean indicator of the existence of the str key in the registry.
   * @throws Exception
   */
  public boolean registryHasKey(String str) throws Exception
  {
    AttributeStore reg = getRegistry();
    boolean hasKey = false;
    try
    {
      hasKey = reg.hasAttribute(str);
    }
    catch (Exception ex)
    {
      System.err.println("An error occured while trying to load the registry.");
      throw ex;
    }
    return hasKey;
  }

  /**
   * Writes a key value pair into the registry.
   * @param str Registry key.
   * @param value Value for the related registry key.
   * @throws Exception if the registry could not be written.
   */
  public boolean writeRegistry(String str, String value) throws Exception
  {
    AttributeStore reg = getRegistry();
    // Returns true on success. Failures are rethrown, so false is never returned.
    boolean success = false;

    try
    {
      reg.setAttribute(str, value);
      success = true;
    }
    catch (Exception ex)
    {
      System.err.println("An error occured while trying to write to the registry.");
      throw ex;
    }
    return success;
  }

  /**
   * @param str String
   * @return String from the registry key described by str.
   */
  public String readRegistry(String str) throws AttributeReadException
  {
    // Reads the static store directly, not through getRegistry, so a store must already exist.
    String returnValue = "";
    try
    {
      returnValue = registry.getAttribute(str);
    }
    catch (AttributeReadException ex)
    {
      System.err.println("An error occured while trying to write to the registry.");
      throw ex;
    }
    return returnValue;
  }

  /**
   * Obtains an instance of the appropriate AttributeStore for the
   * current operating system.
   * @return an AttributeStore object capable of working on this machine.
   */
  public static AttributeStore getRegistry()
  {
    // The store is created once and shared by all instances. Its type follows the VM vendor and
    // the operating system, with the Windows store for anything else. setRegistry can replace it.
    if (registry == null)
    {
      if (System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0)
      {
        registry = new com.lorvoria.editlive.osx.registry.UserHomeRegistry();
      }
      else if (System.getProperty("os.name").toLowerCase().startsWith("sunos"))
      {
        registry = new com.lorvoria.editlive.solaris.registry.PreferencesRegistry();
      }
      else if (System.getProperty("os.name").toLowerCase().indexOf("linux")  >= 0)
      {
        registry = new com.lorvoria.editlive.linux.registry.PreferencesRegistry();
      }
      else
      {
        registry = new com.lorvoria.editlive.win.registry.WindowsFileRegistry();
      }
    }

    return registry;
  }

  /**
   * @param newBase the base url to use when generating URLs for uploaded images.
   */
  public void setImageUploadBase(String newBase)
  {
    imageUploadBase = newBase;
  }
  
  /**
   * @param ref reference to a URL that can be used to upload an image.
   */
  public void setImageUploadHref(String ref)
  {
    imageUploadHref = ref;
  }
  
  public void setUserObject(Object obj)
  {
    userObject = obj;
  }
  
  /**
   * @return the base url to use when generating URLs for uploaded images.
   */
  public String getImageUploadBase()
  {
    return imageUploadBase;
  }
  
  /**
   * @return the URL to post uploaded images to.
   */
  public String getImageUploadHref()
  {
    return imageUploadHref;
  }
  
  /**
   * @return name / href pairs used for the link insertion dialog.
   */
  public String[][] getDefaultFormats()
  {
    return documentSource.getHyperlinks();
  }
  
  /**
   * @return optional address data
   */
  public String[][] getAlternateFormats()
  {
    return documentSource.getMailtoLinks();
  }
  
  /**
   * @return the data table read from the settings.
   */
  public String[][] getDataTable()
  {
    return dataTable;
  }

  /**
   * @return the settings document.
   */
  public XMLConfig getDocumentSource()
  {
    return documentSource;
  }
  
  /**
   * @return the page URL being edited.
   */
  public URL getPageUrl()
  {
    return pageUrl;
  }

  /**
   * @return indicator to the license status.
   */
  public boolean isLicensed()
  {
    return licensed;
  }

  /**
   * @return indicator to the completion of page initialisation.
   */
  public boolean isInitialized()
  {
    return initialized;
  }

  /**
   * @return html source code for the document being edited.
   */
  public String getEditorText()
  {
    // Throws NullPointerException when no EPane has been added as a view.
    return editorPane.getSourceText();
  }

  /**
   * @param text the new html source code for the document being edited.
   */
  public void setEditorText(String text)
  {
    editorPane.setSourceText(text);
  }

  /**
   * @return html formatted content for the document being edited.
   */
  public String getEditorContent()
  {
    // With no editor pane registered, returns "" and logs an error instead of throwing.
    String retVal = "";
    try
    {
      retVal = editorPane.getStyleRules();
    }
    catch (NullPointerException ex)
    {
      logger.error("No editor registered.");
    }
    return retVal;
  }

  /**
   * @return the list of objects current selected.
   */
  public Vector getSelectedItems()
  {
    return selectedItems;
  }

  public Vector getImageLinks()
  {
    return imageLinks;
  }

  public Vector getScriptLinks()
  {
    return scriptLinks;
  }

  public List getResourceList()
  {
    return resourceList;
  }
  
  /**
   * Update the cookie used by this application.
   * @param cookieString - name=value cookie String (eg phpsession=abc123).
   * @param targetURL - the URL whose host the cookie applies to.
   */
  public void setCookie(String cookieString, URL targetURL)
  {
    // A null cookie is ignored. Any other string is stored in cookie, even when it cannot be
    // parsed.
    if (cookieString == null) return;
    logger.trace("enter setCookie(String cookieString)");
    initHttpClient();
    cookie = cookieString;
    try
    {
      if (cookieString.indexOf("=") >= 0)
      {
        String domain = targetURL.getHost();
        if (domain.indexOf(".") >= 0)
        {
          domain = domain.substring(domain.indexOf("."));
        }
        Cookie theCookie = new Cookie(
                domain,
                cookieString.substring(0, cookieString.indexOf("=")), 
                cookieString.substring(cookieString.indexOf("=") + 1),
                "/", // Wildcard path.
                null,
                false);
                
        httpClient.getState().addCookie(theCookie);
      }
      else
      {
        logger.error("Invalid cookie: " + cookieString);
      }
    }
    catch (Exception e)
    {
      // A null targetURL or any client failure is logged as a warning, with the cookie string
      // already stored.
      logger.warn("Failed to set cookie.", e);
    }
  }
  
  /**
   * @return the current cookie string.
   */
  public String getCookie()
  {
    return cookie;
  }

  /**
   * @return indicator as to whether this document is currently in a usable state.
   */
  public boolean isActive()
  {
    return active;
  }

  /**
   * Sets the indicator as to whether this document is currently in a usable
   * state and refreshes the layout of all registered editor views.
   * @param status - the new active state.
   */
  public void setActive(boolean status)
  {
    active = status;
    // Every key must be a TableView; registerEditor is what adds them.
    Set editorViews = listenerRefs.keySet();
    for (Iterator iter = editorViews.iterator(); iter.hasNext();)
    {
      TableView view = (TableView) iter.next();
      if (view != null)
      {
        view.refreshLayout();
      }
    }
  }
  
  /**
   * Register a view/editor to be called whenever a layout update is required
   * to indicate editor state.
   * @param viewer - the editor view to add to internal listeners.
   */
  public void registerEditor(TableView viewer)
  {
    // Held as a weak key, so a view drops out once nothing else refers to it. The value is unused.
    listenerRefs.put(viewer, null);
  }
  
  /**
   * @return reference to the hashmap of custom tags stored by id while parsing.
   */
  public HashMap getSettings()
  {
    return settings;
  }
  
  /**
   * @return client object specified by the user on setting the editlive source or url.
   */
  public Object getUserObject()
  {
    return userObject;
  }
  
  /**
   * @return the path currently associated with this instance.
   */
  public String getBasePath()
  {
    return filePath;
  }
  
  public LinkTarget getOutputConfig()
  {
    return outputConfig;
  }
  
  /** 
   * @return the file path as a URL string, or null if there is no path or it cannot be converted.
   */
  public String getFileUrl()
  {
    if (filePath == null) return null;
    
    // Any path starting with "http" in any case, including https, is returned unchanged. Other
    // paths go through File.toURL, which resolves relative paths against the working directory.
    if (filePath.toLowerCase().startsWith("http"))
    {
      return filePath;
    }
    
    File f = new File(filePath);
    try
    {
      return f.toURL().toString();
    }
    catch (MalformedURLException e)
    {
      logger.error("Failed to convert file path to an URL.");
      return null;
    }
  }
  
  public void setFilePath(String newFile)
  {
    filePath = newFile;
  }
  
  public void setOutputConfig(LinkTarget outputConfig)
  {
    this.outputConfig = outputConfig;
  }
  
  public boolean isAllowNull()
  {
    return allowNull;
  }
  
  public void setAllowNull(boolean allowNull)
  {
    this.allowNull = allowNull;
  }
  
  public void setOutputStream(OutputStream outputStream)
  {
    this.outputStream = outputStream;
  }
  
  public OutputStream getOutputStream()
  {
    return outputStream;
  }
  
  /**
   * Sets the encoding if it is supported; otherwise logs an error.
   * @param newEncoding
   */
  public void setEncoding(String newEncoding)
  {
    // The encoding is kept only if encoding a sample string with it succeeds. A null or
    // unsupported name leaves the previous encoding in place.
    if (newEncoding != null)
    {
      try
      {
        "test".getBytes(newEncoding);
        encoding = newEncoding;
      }
      catch (UnsupportedEncodingException e)
      {
        logger.error("Unsupported encoding: " + newEncoding);
      }
    }
  }
  
  public String getEncoding()
  {
    return encoding;
  }

  public String getLanguageCode()
  {
    return languageCode;
  }

  /**
   * @param code - language code.
   */
  public void setLanguageCode(String code)
  {
    languageCode = code;
  }
  
  /**
   * Appends the text to the accumulator with quotes, ampersands and angle
   * brackets replaced by entities.
   * @param text
   * @param accumulator
   */
  public static void escapeHtml(String text, StringBuffer accumulator)
  {
    // For example, a<b & "c" becomes a&#60;b &#38; &#34;c&#34;, and '>' becomes "&gt;". A null
    // text fails inside the try, so the error is logged and nothing is appended.
    try 
    {
      int quotePos = 0;
      int lastPos = 0;
      char quote = '\"';
      char ampersand = '&';
      char lessThan = '<';
      char greaterThan = '>';
      
      quotePos = text.indexOf(quote, lastPos);
      int ampPos = text.indexOf(ampersand, lastPos);
      int ltPos = text.indexOf(lessThan, lastPos);
      int gtPos = text.indexOf(greaterThan, lastPos);
      // Each pass emits the text up to the nearest of the four characters, then its entity, then
      // searches again from just after it.
      while (quotePos >= 0 || ampPos >= 0 || ltPos >= 0 || gtPos >= 0)
      {
        int index = 0;
        if (quotePos >= 0)
        {
          index = quotePos;
        }
        else
        {
          index = Integer.MAX_VALUE;
        }
  
        if (ampPos >= 0)
        {
          index = Math.min(index, ampPos);
        }
        else
        {
          index = Math.min(index, Integer.MAX_VALUE);
        }
        if (ltPos >= 0)
        {
          index = Math.min(index, ltPos);
        }
        else
        {
          index = Math.min(index, Integer.MAX_VALUE);
        }
        if (gtPos >= 0)
        {
          index = Math.min(index, gtPos);
        }
        else
        {
          index = Math.min(index, Integer.MAX_VALUE);
        }
  
        // Append up to this previous char.
        accumulator.append(text.substring(lastPos, index));
        
        // The four characters differ, so only one position can equal index, and the final else is
        // reached only for '>'.
        if (index == quotePos)
        {
          accumulator.append("&#34;");
        }
        else if (index == ampPos)
        {
          accumulator.append("&#38;");
        }
        else if (index == ltPos)
        {
          accumulator.append("&#60;");
        }
        else
        {
          accumulator.append("&gt;");
        }
        lastPos = index + 1;
        quotePos = text.indexOf(quote, lastPos);
        ampPos = text.indexOf(ampersand, lastPos);
        ltPos = text.indexOf(lessThan, lastPos);
        gtPos = text.indexOf(greaterThan, lastPos);
      }
      accumulator.append(text.substring(lastPos));
    } 
    catch (Exception e) 
    {
      LogFactory.getLog(EditorCommandHandler.class).error("Failed to escape html.", e);
    }
  }
  
  /**
   * Appends the input to the accumulator with quotes, newlines and
   * backslashes escaped for use in a javascript string.
   * @param input
   * @param accumulator
   */
  public static void escapeJavaScript(String input, StringBuffer accumulator)
  {
    // Double quotes, single quotes, newlines and backslashes are escaped with a backslash. For
    // example, it's "a" followed by a newline becomes it\'s \"a\"\n. Other characters pass
    // through, and a null input throws NullPointerException.
    int lastIndex = 0;
    int quotePos = input.indexOf('"', lastIndex);
    int singleQuotePos = input.indexOf('\'', lastIndex);
    int newline = input.indexOf('\n', lastIndex);
    int slash = input.indexOf('\\', lastIndex);
    while (quotePos >= 0 || newline >= 0 || slash >= 0 || singleQuotePos >= 0)
    {
      // A missing character becomes Integer.MAX_VALUE so the minimum picks the nearest one
      // present. Inside the loop at least one is present, so the IllegalStateException branch
      // cannot be reached.
      if (quotePos < 0) 
      {
        quotePos = Integer.MAX_VALUE;
      }
      if (singleQuotePos < 0) 
      {
        singleQuotePos = Integer.MAX_VALUE;
      }
      if (newline < 0) 
      {
        newline = Integer.MAX_VALUE;
      }
      if (slash < 0) 
      {
        slash = Integer.MAX_VALUE;
      }
      int escapeIndex = Math.min(quotePos, Math.min(singleQuotePos, Math.min(newline, slash)));

      if (escapeIndex == quotePos)
      {
        accumulator.append(input.substring(lastIndex, quotePos));
        accumulator.append("\\\"");
        quotePos++;
        lastIndex = quotePos;
      }
      else if (escapeIndex == singleQuotePos)
      {
        accumulator.append(input.substring(lastIndex, singleQuotePos));
        accumulator.append("\\'");
        singleQuotePos++;
        lastIndex = singleQuotePos;
      }
      else if (escapeIndex == newline) 
      {
        accumulator.append(input.substring(lastIndex, newline));
        accumulator.append("\\n");
        newline++;
        lastIndex = newline;
      }
      else if (escapeIndex == slash) 
      {
        accumulator.append(input.substring(lastIndex, slash));
        accumulator.append("\\\\");
        slash++;
        lastIndex = slash;
      }
      else
      {
        throw new IllegalStateException("Impossible state while escaping for javascript.");
      }
      quotePos = input.indexOf('"', lastIndex);
      singleQuotePos = input.indexOf('\'', lastIndex);
      newline = input.indexOf('\n', lastIndex);
      slash = input.indexOf('\\', lastIndex);
    }
    
    accumulator.append(input.substring(lastIndex));
  }
  
  /**
   * Doubles all backslashes before escaping the input for javascript.
   * @param input
   * @param accumulator
   */
  public static void escapeJavaScriptWithBackslashes(String input, StringBuffer accumulator)
  {
    // Backslashes are doubled here and again by escapeJavaScript, so one backslash becomes four:
    // a\b ends as a\\\\b.
    StringBuffer escapedSlashes = new StringBuffer();
    int lastIndex = 0;
    int slash = input.indexOf('\\', lastIndex);
    while (slash >= 0)
    {
      escapedSlashes.append(input.substring(lastIndex, slash));
      escapedSlashes.append("\\\\");
      lastIndex = slash + 1;
      slash = input.indexOf('\\', lastIndex);
    }
    escapedSlashes.append(input.substring(lastIndex));
    
    escapeJavaScript(escapedSlashes.toString(), accumulator);
  }

  /**
   * @param userAgentString the user-agent for this editor.
   */
  public void setUserAgent(String userAgentString)
  {
    // Do detection of browsers.
    if (userAgentString != null)
    {
      // Order matters, because agents containing "safari" or "msie" also contain "mozilla", so
      // those checks must come first. The flags are static and this method only sets them to true,
      // so they are shared by all instances. A null agent leaves the flags alone and sets
      // userAgent to null.
      String testString = userAgentString.toLowerCase();
      
      if (testString.indexOf("safari") >= 0)
      {
        isSafari = true;
        
        if (testString.indexOf("ingeniux") >= 0)
        {
          isIngeniux = true;
        }
      }
      else if (testString.indexOf("msie") >= 0)
      {
        isInternetExplorer = true;
      }
      else if (testString.indexOf("mozilla") >= 0)
      {
        isMozilla = true;
        // "mozilla/4" without "msie" sets isNetscape4.
        if (userAgentString.toLowerCase().indexOf("msie") < 0
            && userAgentString.toLowerCase().indexOf("mozilla/4") > -1)
        {
          isNetscape4 = true;
        }
      }
    }
    
    userAgent = userAgentString;
  }

  /**
   * @return the user agent for the editor.
   */
  public String getUserAgent()
  {
    return userAgent;
  }
  
  /**
   * @return the apache common http client to use for document downloads.
   */
  public static HttpClient getHttpClient()
  {
    if (httpClient == null)
    {
      initHttpClient();
    }
    return httpClient;
  }
  
  /**
   * @param authenticate the authentication header value.
   * @return the realm, without surrounding quotes, or null if it could not be parsed.
   */
  public static String parseRealm(String authenticate)
  {
    // For example, Basic realm="Secure Area" yields Secure Area. The value is the text between the
    // first and second '='. Quotes are stripped only when at least one character lies between the
    // first and last quote, so "" stays as is. A missing '=' or a null input is logged and returns
    // null.
    String realm = null;
    try
    {
      StringTokenizer tokenizer = new StringTokenizer(authenticate, "=");
      tokenizer.nextToken().trim();
      realm = tokenizer.nextToken().trim();
      int quoteStart = realm.indexOf('"');
      int quoteLast = realm.lastIndexOf('"');
      if ((quoteStart + 1) < quoteLast)
        realm = realm.substring(quoteStart + 1, quoteLast);
    }
    catch (Exception e)
    {
      System.err.println("Failed to parse realm: " + authenticate + " - " + e.getMessage());
    }
    return realm;
  }

  /**
   * Cleanup this instance.
   */
  public void dispose()
  {
    // The dispose event goes out while the views are still registered, so they receive it.
    // Afterwards settings is null, so getSettings returns null, and listeners stay registered.
    dispatchEvent(new EditorEvent(this, 6, "", 0));

    views.clear();
    editorPane = null;
    documentSource = null;
    userObject = null;
    
    if (outputStream != null)
    {
      try
      {
        outputStream.close();
        outputStream = null;
      }
      catch (Exception ex)
      {
        logger.warn("Failed to terminate process: " + ex.getClass());
      }
    }
    
    settings.clear();
    settings = null;
    
    imageLinks.clear();
    scriptLinks.clear();
    resourceList.clear();
    
    dataTable = null;
    selectedItems.clear();
    licenseInfo = null;
    
    // The state holder is shut down last, after all other state is released.
    stateHolder.shutdown();
  }
  
  public void deleteTempFiles()
  {
    for (Iterator iter = tempFiles.iterator(); iter.hasNext();)
    {
      File file = (File) iter.next();
      try
      {
        file.delete();
      }
      catch (Exception e)
      {
        logger.debug("Failed to remove file: " + file, e);
      }
    }
  }
  
  /**
   * @return true iff this document is being loaded from an html fragment.
   */
  public boolean isOffline()
  {
    return offline;
  }

  /**
   * @param value indicates that this is an offline document.
   */
  public void setOffline(boolean value)
  {
    offline = value;
    // Going offline also deactivates, but going back online does not reactivate.
    if (offline) 
    {
      active = false;
    }
  }

  /**
   * @return custom arguments to pass to the token table.
   */
  public Object[] getUserArgs()
  {
    return userArgs;
  }
  
  /**
   * Schedule a temporary file for removal if required at exit.
   * @param file
   */
  public void scheduleFileRemoval(File file)
  {
    logger.debug("Sceduling file for removal: " + file);
    tempFiles.add(file);
  }
  
  /**
   * Define custom arguments to pass to the token table.
   * @param argArray
   */
  public void setUserArgs(Object[] argArray)
  {
    this.userArgs = argArray;
  }
  
  public void setDocumentTitle(String documentTitle)
  {
    this.documentTitle = documentTitle;
  }

  /**
   * @return the document title as defined in the title bar.
   */
  public String getDocumentTitle()
  {
    return documentTitle;
  }
  
  public void setXmlDocument(XmlFilter xmlDocument)
  {
    this.xmlDocument = xmlDocument;
  }
  
  /**
   * @return the xml document model being edited by this object.
   */
  public XmlFilter getXmlDocument()
  {
    return xmlDocument;
  }
  
  /**
   * @return true iff scripts are to be preserved.
   */
  public boolean isScriptsEnabled()
  {
    return scriptsEnabled;
  }
  
  /**
   * @param newStatus indicates whether scripts should be preserved.
   */
  public void setScriptsEnabled(boolean newStatus)
  {
    scriptsEnabled = newStatus;
  }
  
  /**
   * @param text
   * @return true iff the text contains an html tag.
   */
  public boolean isHtml(String text)
  {
    // Searches for "<html" anywhere in the text, ignoring case. Null gives false.
    return text != null && text.toLowerCase().indexOf("<html") >= 0;
  }

  /**
   * @return The filter mode to apply.
   */
  public String getFilterOption()
  {
    return filterOption;
  }
  
  /**
   * @param string The filter mode to apply.
   */
  public void setFilterOption(String string)
  {
    filterOption = string;
  }
  
  /**
   * @return indicator as to whether this invocation is to target filenet.
   */
  public boolean isFileNetScripting()
  {
    Object value = getDocumentSource().getValue("htmlFilter.useFileNetScripting");
    // Only "true" in any case enables it, and the setting may be absent.
    return (value != null && value.toString().equalsIgnoreCase("true"));
  }
  
  /**
   * Add a reference to a text component for access by embedded scripts.
   * @param componentRef
   */
  public void registerComponent(int modelRef, JTextComponent componentRef)
  {
    // Null components are ignored, and a component already stored under any key is not added
    // again. A new component under an existing modelRef replaces the old one.
    if (componentRef != null && !components.containsValue(componentRef))
    {
      components.put(new Integer(modelRef), componentRef);
    }
  }
  
  public void removeComponent(JTextComponent componentRef)
  {
  }
  
  /**
   * Unregister all components from this manager.
   */
  public void clearComponents()
  {
    components.clear();
  }
  
  /**
   * @return a collection of text components capable of responding to script.
   */
  public Collection getComponents()
  {
    return components.values();
  }

  /**
   * @return array of text components capable of responding to script.
   */
  public JTextComponent[] getComponentArray()
  {
    WeakReference[] result =
            (WeakReference[]) components.values().toArray(new WeakReference[components.size()]);
    
    JTextComponent[] componentList = new JTextComponent[result.length];
    for (int i = 0; i < result.length; i++)
    {
      componentList[i] = (JTextComponent) result[i].get();
    }
    return componentList;
  }
  

  /**
   * @param pendingIndex
   * @return the pending action at the index, or null if there is none.
   */
  public Object[] getPendingAction(int pendingIndex)
  {
    // Each entry is {label, value, Boolean editable}. A negative index still throws from List.get.
    if (pendingIndex >= pendingActions.size()) return null;
    return (Object[]) pendingActions.get(pendingIndex);
  }
  
  /**
   * @param label
   * @param value
   * @param editable
   */
  public void addPendingAction(String label, Object value, boolean editable)
  {
    Boolean editableFlag = (editable ? Boolean.TRUE : Boolean.FALSE);
    
    pendingActions.add(new Object[]{label, value, editableFlag});
  }
  
  /**
   * @param viewNames
   * @param stylesheets
   * @param readonlyFlags
   */
  public void loadViews(String viewNames, String stylesheets, String readonlyFlags)
  {
    // These are three colon-separated lists matched by position. Processing stops at the shorter
    // of names and stylesheets, and readonlyFlags needs at least that many tokens or nextToken
    // throws NoSuchElementException. A view is read-only only for "true" in any case.
    StringTokenizer viewTokens = new StringTokenizer(viewNames, ":");
    StringTokenizer styleTokens = new StringTokenizer(stylesheets, ":");
    StringTokenizer readonlyTokens = new StringTokenizer(readonlyFlags, ":");

    while (viewTokens.hasMoreTokens() && styleTokens.hasMoreTokens())
    {
      String tempName = viewTokens.nextToken();
      String tempStylesheet = styleTokens.nextToken();
      String readonly = readonlyTokens.nextToken().trim();
      if (tempName.equals("") || tempStylesheet.equals("")) 
      {
        logger.error("Detected empty view data.  Was a name and stylesheet provided?");
      }
      
      boolean readonlyFlag = "true".equalsIgnoreCase(readonly);
      // The charset comes from the decoded stylesheet's XML header, defaulting to UTF-8, and is
      // then used to decode both the stylesheet and the name.
      String charsetKludge = getEncodingFromXml(URLUtils.decodeUrl(tempStylesheet));
      try
      {
        tempStylesheet = URLUtils.decodeUrlWithCharset(tempStylesheet, charsetKludge);
        tempName = URLUtils.decodeUrlWithCharset(tempName, charsetKludge);
        
        // Entries that are blank after decoding are skipped. Entries empty before decoding were
        // also logged above.
        if (!tempName.trim().equals("") && !tempStylesheet.trim().equals(""))
        {
          addPendingAction(tempName, tempStylesheet, readonlyFlag);
        }
      }
      catch (UnsupportedEncodingException ex)
      {
        logger.error("Encoding not supported.  The view will not be shown.", ex);
      }
    }
    
    // userArgs becomes the first pending action ever added, or null when there is none.
    setUserArgs(getPendingAction(0));
  }
  
  /**
   * Parses the xml text and returns the encoding from the xml header.
   * @param xmlText
   * @return the declared encoding, or "UTF-8" if none is declared.
   */
  public static String getEncodingFromXml(String xmlText)
  {
    // For example, <?xml version="1.0" encoding="ISO-8859-1"?> gives ISO-8859-1. Text with no XML
    // declaration, or with no encoding in it, gives UTF-8. The value is read between the first two
    // double quotes after "encoding".
    String result = "UTF-8";
    if (xmlText != null && xmlText.startsWith("<?xml"))
    {
      String header = xmlText.substring(0, xmlText.indexOf("?>"));
      if (header.indexOf("encoding") >= 0)
      {
        String encodingHeader = header.substring(header.indexOf("encoding"));
        String encodingValue = encodingHeader.substring(encodingHeader.indexOf("\"") + 1);
        result = encodingValue.substring(0, encodingValue.indexOf("\""));
      }
    }
    return result;
}

  /**
   * @param fragmentText
   */
  public void addFragments(String fragmentText)
  {
    // Fragments accumulate across calls. StringTokenizer skips empty tokens between adjacent
    // colons.
    StringTokenizer tokenizer = new StringTokenizer(fragmentText, ":");
    while (tokenizer.hasMoreTokens())
    {
      String fragment = tokenizer.nextToken();
      fragment = URLUtils.decodeUrl(fragment);
      fragments.add(fragment);
    }
  }
  
  public List getFragments()
  {
    return fragments;
  }

  /**
   * Get the product name for use in the control panel.  It is
   * meant as a display string.
   * @return Name of this edition of EditLive!.
   */
  public String getProductName()
  {
    if (isDesignerMode()) return "EditLive! for XML";
    return "EditLive! for Java";
  }
  
  /**
   * @return true iff this instance has had a key inserted that doesn't match the current edition.
   */
  public boolean isWrongKeyType()
  {
    // Only status 2 counts here.
    return licenseStatus == 2;
  }
  
  /**
   * Define an action handler as a controlling action.
   * @param editorState
   */
  public void setEditorState(ActionHandler editorState)
  {
    this.editorState = editorState;
  }
  
  public ActionHandler getEditorStateView()
  {
    return editorState;
  }
  
  /**
   * Register a tool as an object scriptable by javascript within this document.
   * @param tool - passed by calling objects.
   */
  public void registerTool(UndoTarget tool)
  {
    // A tool registered under an existing name replaces the earlier one.
    actionMap.put(tool.getComponentName(), tool);
  }
  
  /**
   * Obtain the scriptable object to which this may be registered.
   * @param object - the name of the object to locate.
   * @return the named object, null if it has not yet been registered.
   */
  public UndoTarget getTool(String object)
  {
    return (UndoTarget) actionMap.get(object);
  }
  
  public ThreadPool getStateHolder()
  {
    return stateHolder;
  }
  
  /**
   * Set the commandManager used for undo/redo handling.
   * @param commandManager the undo/redo commandManager for this session.
   */
  public void setCommandManager(UndoRedoHandler commandManager)
  {
    this.commandManager = commandManager;
  }
  
  /**
   * Lazily intialized commandManager for this instance.
   * @return the undo/redo commandManager for this session.
   */
  public UndoRedoHandler getCommandManager()
  {
    // Created on first use, bound to this instance.
    if (commandManager == null)
    {
      setCommandManager(new UndoRedoHandler(this));
    }
    return commandManager;
  }
  
  /**
   * Returns a reference to this application's primary editorPane.
   * @return the primary editor pane.
   */
  public EPane getEditorPane()
  {
    return editorPane;
  }
  
  /**
   * Returns the value of the last selection.
   * @return the selected text.
   */
  public String getSelectedText()
  {
    return selectedText;
  }
  
  /**
   * Set the selected text for the currently attached editor.
   * @param newSelectedText
   */
  public void setSelectedText(String newSelectedText)
  {
    this.selectedText = newSelectedText;
  }

  /**
   * Registers a custom editor tool for the named element.
   * @param elementName the name of the element.
   * @param type the element type; 1 marks an attribute.
   * @param signature the method definition required in order to safely invoke the method.
   * @param owner the object the method should be invoked on.  This is optional.
   */
  public void addEditorTool(String elementName, int type, String signature, Object owner)
  {
    // The key combines the element name and whether type is 1. Re-adding the same pair replaces
    // the tool.
    editorTools.put(CustomTag.forName(elementName, type == 1), new EditorTag(elementName, type, signature, owner));
  }
  public void uploadLocalImages()
  {
    logger.trace("enter uploadLocalImages(String sHTML)");
    String content = getEditorPane().getSourceText();
    Vector imagePaths = getSelectedItems();
    
    // Only selected items that appear in the source are uploaded, one at a time behind a progress
    // dialog. Every occurrence of the path is then replaced by the new URL.
    for (int idx = 0; idx < imagePaths.size(); idx++) 
    {
      int imagePos = content.indexOf(imagePaths.elementAt(idx).toString());
      
      if (imagePos != -1) 
      {
        // "file:/C:/a.gif" gives "C:/a.gif" on Windows, "file:/tmp/a.gif" gives "/tmp/a.gif" elsewhere.
        String origPath = URLUtils.decodeUrl(imagePaths.elementAt(idx).toString().substring(File.separatorChar == '/' ? 5 : 6));
        File in = new File(origPath);
        
        ProgressDialog pp = new ProgressDialog(Languages.getString(209, in.getName()));
        
        HttpFileUploader httpImgUpload = new HttpFileUploader(getImageUploadHref(), this);
          
        httpImgUpload.uploadFile(in.getAbsolutePath());
          
        pp.dispose();
      
        String webPath = getImageUploadBase();
        // The trailing '/' makes the file name a new path segment.
        if (!webPath.endsWith("/"))
        {
          webPath += "/";
        }
        
        String imgName = uploadedImageUrl(httpImgUpload.getResponseText(), in, webPath);

        if (logger.isDebugEnabled())
        {
          logger.debug("Old image path=\"" + origPath + "\" - new URL=\"" + imgName + "\".");
        }

        while (imagePos != -1) 
        {
          content = content.substring(0,imagePos) + 
                  imgName + 
                  content.substring(imagePos+imagePaths.elementAt(idx).toString().length());
          
          imagePos = content.indexOf(imagePaths.elementAt(idx).toString());
        }
      }
    }
    // The source is written back even when no image was found.
    getEditorPane().setSourceText(content);
  }

  /**
   * Uses the upload response as the image URL if it is a single token,
   * otherwise builds the URL from the remote directory and file name.
   * @param image the upload response text.
   * @param source the uploaded file.
   * @param remoteDir the base url for uploaded images.
   * @return the URL of the uploaded image.
   */
  private String uploadedImageUrl(String image, File source, String remoteDir)
  {
    String result = image.trim();
    StringTokenizer tokens = new StringTokenizer(result);
    if (tokens.countTokens() != 1)
    {
      result = URLUtils.encodeDefault(remoteDir + source.getName());
    }
    return result;
  }
  
  public Map getEditorTools()
  {
    return editorTools;
  }

  /* Adds a word to the custom dictionary by serializing a vector and saving it in the registry.
  */
  public void addCustomDictionaryWord(final String word)
  {
    try
    {
      final Vector v;
      
      // The words are stored as a serialized Vector in Base64 text, and an empty value means no
      // words yet. A read or write failure is only printed, and the word is not saved.
      if (readRegistry("custom_words").equals(""))
      {
        v = new Vector();
        v.add(word);
      }
      else
      {
        String existingVecString = new String(readRegistry("custom_words"));
        ByteArrayInputStream bais = new ByteArrayInputStream(java.util.Base64.getDecoder().decode(existingVecString));
        ObjectInputStream ois = new ObjectInputStream (bais);
        v = (Vector)ois.readObject();
        v.add(word);
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream (baos);
      oos.writeObject(v);
      final String vecAsString = java.util.Base64.getEncoder().encodeToString(baos.toByteArray());
       // The write runs in a privileged block, so registry access is checked against this class's
       // permissions rather than its callers'.
       AccessController.doPrivileged(new PrivilegedAction()
        {
      
          public Object run()
          {
            try
            {
              writeRegistry("custom_words", vecAsString);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            return null;
          }
        }
       );
    }
    catch (Exception e)
    {
       e.printStackTrace();
    }
  }

  /* Returns a vector of custom dictionary words.
  */
  public Vector getCustomDictionaryWords()
  {
    // Any failure returns the empty vector.
    Vector v = new Vector();
    try
    {
      if (!readRegistry("custom_words").equals(""))
      {
        String existingVecString = new String(readRegistry("custom_words"));
        ByteArrayInputStream bais = new ByteArrayInputStream(java.util.Base64.getDecoder().decode(existingVecString));
        ObjectInputStream ois = new ObjectInputStream (bais);
        v = (Vector)ois.readObject();
      }
    }
    catch (Exception e)
    {
       e.printStackTrace();
    }
    return v;
  }
  
  static void setRegistry(AttributeStore registry)
  {
    EditorCommandHandler.registry = registry;
  }
  
  public void setDocumentBase(String baseUrl)
  {
    try
    {
      if (!baseUrl.endsWith("/"))
      {
        baseUrl += "/";
      }
      documentBase = new URL(baseUrl);
    }
    catch (Exception e)
    {
      logger.error("An exception occured while setting the document base.", e);
      e.printStackTrace();
    }
  }
  
  public URL getDocumentBase()
  {
    // Falls back to the page URL when no base was set.
    if (documentBase == null) return getPageUrl();
    return documentBase;
  }
  
  public String getBaseUrlText()
  {
    return baseUrlText;
  }
  
  public void setBaseUrlText(String baseUrlText)
  {
    this.baseUrlText = baseUrlText;
  }
  
  public void putNamedObject(String name, Object[] value)
  {
    namedObjects.put(name, value);
  }
  
  public Map getNamedObjects()
  {
    return namedObjects;
  }

  public void putObjectArray(String name, Object[] value)
  {
    namedValues.put(name, value);
  }
  
  public Map getObjectArrays()
  {
    return namedValues;
  }
}
