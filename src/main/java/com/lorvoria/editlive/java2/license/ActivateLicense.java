/*
 * Activates a domain license the first time it is needed. The constructor looks for a registry key
 * made of a product prefix and the domain. If the key is missing, it asks the user whether to
 * activate, sends an HTTP GET to the license server, and stores the returned key in the registry.
 * It then sends a second request carrying Locked=1. fetchUrl runs the requests on the shared
 * HttpClient. On a 401 or 407 it calls doAuthentication2, which uses parseRealm and AuthManager to
 * put credentials into the client's state before the request is repeated. extractValue reads
 * NAME/VALUE pairs from the server's HTML reply.
 */
package com.lorvoria.editlive.java2.license;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.http.AuthManager;
import com.lorvoria.editlive.languages.Languages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivateLicense extends JDialog
{
  private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.license.ActivateLicense");

  GridBagLayout layout = new GridBagLayout();

  JLabel titleLabel  = new JLabel();
  JLabel promptLabel = new JLabel();
  JLabel statusLabel = new JLabel();
  int    status = -2;
  /**
   * Static, so it applies to every instance: when false, layoutDialog shows nothing, no confirm or
   * message boxes appear, and each outcome is written to the debug log instead.
   */
  public static boolean showDialogs = true;
  /**
   * fetchUrl synchronizes on this client, and doAuthentication2 stores the credentials it obtains
   * into the client's state.
   */
  private HttpClient connectionManager = EditorCommandHandler.getHttpClient();

  public ActivateLicense(EditorCommandHandler handler, String sAccount, String sDom, String sServerURL, boolean bSilent)
  {
    String sConfig  = "";
    String sVersion = "";
    String sRegKey  = "";

    // Offline mode picks the XML product's registry prefix, version and URL-encoded configuration
    // name (%20 is a space) to send to the server; otherwise the Java product's are used, so the
    // two products' licenses are kept under different registry keys.
    if (handler.isOffline())
    {
      sVersion = "1.0";
      sRegKey  = "ELXLicense_";
      sConfig  = "EditLive%20for%20XML";
    }
    else
    {
      sVersion = "3.0";
      sRegKey  = "License_";
      sConfig  = "EditLive%20for%20Java";
    }

    try
    {
      //  Activate the license if it hasn't been activated yet
      if(!handler.registryHasKey(sRegKey + sDom))
      {
        // The status dialog is shown before the question so the statusLabel updates below are
        // visible while the requests run; JDialog's no-argument constructor makes it non-modal, so
        // show() returns at once.
        layoutDialog();

        // iConfirm starts at 0, which is JOptionPane.YES_OPTION, so in silent mode or with
        // showDialogs off the activation goes ahead without asking.
        int iConfirm = 0;
        if (!bSilent && showDialogs)
          iConfirm = JOptionPane.showConfirmDialog(this, Languages.getString(247), "EditLive!", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        //  User wants to activate
        if (iConfirm == JOptionPane.YES_OPTION)
        {
          String sResponse      = "";
          String sResponseWO    = "";
          //  Set the current status to preparing
          String sMachine = handler.readRegistry("Component ID");
          // The query sends account, domain, the registry's "Component ID" as MachineID, and
          // Version as configuration|version, e.g. Version=EditLive%20for%20Java|3.0; the other
          // values are appended as given.
          statusLabel.setText(Languages.getString(44));
          //  Contact the server
          sResponse = fetchUrl(sServerURL + "?AccountID=" + sAccount +
                                            "&Domain=" + sDom +
                                            "&MachineID=" + sMachine +
                                            "&Version=" + sConfig + "|" + sVersion);

          // An empty string here means fetchUrl could not build the URL, failed, or got no body,
          // and leads to the no-response message.
          statusLabel.setText(Languages.getString(204));

          //  Did the server place a response code in the HTML?
          if(!sResponse.equals(""))
          {
            //  Was the error code 0?
            if(extractValue("ERRORCODE", sResponse).equals("0"))
            {
              // ERRORCODE "0" is the server's success code; only then is the KEY value stored.
              String sKeyString = "";
              //  Extract the License Server Response
              sKeyString = extractValue("KEY", sResponse);
              statusLabel.setText(Languages.getString(263));
              //  Write it to the registry
              if(handler.writeRegistry(sRegKey + sDom, sKeyString))
              {
                //  Lock the license to this user at the License Server
                sResponse = fetchUrl(sServerURL + "?AccountID=" + sAccount +
                                                  "&Domain=" + sDom +
                                                  "&MachineID=" + sMachine +
                                                  "&Locked=1" +
                                                  "&Version=" + sConfig + "|" + sVersion);
                // The lock request is judged only by a non-empty reply; an empty one shows no
                // message even though the key is already written.
                if(!sResponse.equals(""))
                {
                  if (showDialogs)
                    JOptionPane.showMessageDialog(this, Languages.getString(266));
                  else
                    log.debug(Languages.getString(266));
                }
              }
              else
              {
                // writeRegistry returned false, so no key was stored and activation will be
                // offered again next time.
                if (showDialogs)
                  JOptionPane.showMessageDialog(this, Languages.getString(101));
                else
                  log.debug(Languages.getString(101));
              }
            }
            else
            {
              //  There was a problem at the License Server
              String[] args2 = { extractValue("ERRORCODE", sResponse), extractValue("ERRORDESC", sResponse)};
              // The server's error code and description are substituted into message 99.
              if (showDialogs)
                JOptionPane.showMessageDialog(this, Languages.getString(99, args2));
              else
                log.debug(Languages.getString(99, args2));
            }
          }
          else
          {
            //  There was no response from the License Server
            if (showDialogs)
              JOptionPane.showMessageDialog(this, Languages.getString(100));
            else
              log.debug(Languages.getString(100));
          }
        } //  Endif Response==YES
        // Reached whenever the license key was missing, whatever the user chose or the server
        // returned; when the key already exists the dialog is never laid out or shown.
        this.setVisible(false);
        this.dispose();
      }
    }
    catch(Exception e)
    {
      // Any exception from the registry or the requests is only printed; the constructor still
      // returns normally.
      e.printStackTrace();
    }
  }

  /**
   * Builds a fixed 400x120 grid: prompt at column 0 row 1, title at column 1 row 0 with a -37 left
   * inset pulling it left, and status at column 1 row 1 anchored southwest with 42 extra internal
   * width.
   */
  private void layoutDialog()
  {
    this.setSize(400, 120);
    titleLabel.setText(Languages.getString(66));

    this.getContentPane().setLayout(layout);
    promptLabel.setText(Languages.getString(233));
    statusLabel.setText(Languages.getString(221));
    this.setTitle("EditLive!");
    this.getContentPane().add(promptLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    this.getContentPane().add(titleLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,-37,9,57), 0, 0));
    this.getContentPane().add(statusLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0,9,0,0), 42, 0));
    if (showDialogs)
      this.show();
  }


  /**
   * Returns the body of the last executed request, or "" when the URL is malformed or
   * authentication gives no credentials; the loop runs while no status has arrived and fewer than
   * three tries were made.
   */
  private String fetchUrl(String spec) {

    java.net.URL url = null;
    GetMethod method = null;
    String response = "";
    // -1 means no status has been received yet
    int status = -1;

    try
    {
      // The URL object only validates spec and names the resource in log messages; GetMethod is
      // built from the string itself.
      url = new java.net.URL(spec);
    }
    catch(Exception e)
    {
      System.err.println("An error occured generating the server URL in Activate License");
      e.printStackTrace();
      return "";
    }

    final int maxTries = 3;
    int tries = 0;

    // Get the data and check for authentication.
    for (; tries < maxTries && status == -1; tries++) {
      method = null;
      try {
        method = new GetMethod(spec.toString());
        // Redirects are not followed, so a 3xx reply falls into the non-2xx branch below and ends
        // the loop.
        method.setFollowRedirects(false);

        // Synchronize on the shared client.
        synchronized (connectionManager) {
          // Holding the client's lock across execute and body read keeps other threads using the
          // same client from interleaving with this request.
          status = connectionManager.executeMethod(method);
          response = method.getResponseBodyAsString();
        }
      }
      catch (HttpRecoverableException e) {
        // On the last try fail, otherwise log it as recoverable.
        if (tries >= maxTries) {
          log.error("Exception thrown while downloading resource: " + url, e);
          return response;
        }
        else {
          log.warn("Recoverable exception thrown while downloading, retrying.", e);
        }
      }
      catch (HttpException e) {
          // HttpRecoverableException extends HttpException and is caught first, so only the other
          // HTTP errors end up here and return whatever was read so far.
          log.error("Exception thrown while downloading resource: " + url, e);
          e.printStackTrace();
          return response;
      }
      catch (java.net.ConnectException e) {
          // ConnectException is an IOException, so it has to be caught before the general handler
          // below; a refused connection returns at once.
          log.error("Exception thrown while downloading resource: " + url, e);
          e.printStackTrace();
          return response;
      }
      catch (java.io.IOException e) {

          // A broken pipe is logged as recoverable.
          if (tries < maxTries && e.getMessage() != null && e.getMessage().indexOf("broken pipe") >= 0) {
              // The broken-pipe test is a substring match on the exception message; any other
              // IOException is logged as an error.
              log.warn("IOException thrown while downloading " + ", retrying.", e);
          }
          else {
              log.error("IOException thrown while downloading resource: " + url, e);
              e.printStackTrace();
          }
      }

      // Anything outside the 2xx range is either an authentication request or an error.
      if (status < 200 || status >= 300) {

        // After a server challenge, tries is set to 0 and the loop's increment makes it 1, so each
        // challenge starts a fresh count of attempts for the retried request.
        if(status == 401) {//Need credentials
            //Get Authorization Header
            String authHeader = method.getResponseHeader("WWW-Authenticate").getValue();
            //call common authorize method
            tries = 0;
            status = -1;
            response = "";
            // False means AuthManager gave no credentials, and fetchUrl returns "".
            if(!doAuthentication2(authHeader, url, false, method.getHostConfiguration().getProxyHost())) {
                break;
            }
        }
        else if(status == 407) {//proxy authentication required
            //Proxy-Authenticate header
            String proxyAuthHeader = method.getResponseHeader("Proxy-Authenticate").getValue();
            // Same reset as for 401, but the Proxy-Authenticate header is used and the credentials
            // are stored as proxy credentials.
            tries = 0;
            status = -1;
            response = "";
            if(!doAuthentication2(proxyAuthHeader, url, true, method.getHostConfiguration().getProxyHost())) {
                break;
            }
        }
        else {//don't know how to proceed
            // Any other status outside 2xx stops the loop; the body already read is still
            // returned, so the caller sees a non-empty reply.
            log.debug("Received error while downloading file.\nSrc: " + url.toString() + "\nResponse: " + method.getStatusLine());
            break;
        }
      }
    }

    return response;
  }

  private String extractValue(String sNameProp, String sResponseString)
  {
    String sReturn = new String();

    //  Look for the name we've specified: NAME="XXXXXX"
    int iStartAt = sResponseString.indexOf("NAME=\"" + sNameProp + "\"");
    // Example: for NAME="KEY" in <input NAME="KEY" VALUE="AB12">, the search for VALUE=" starts
    // after the name, and the text up to the next quote, AB12, is returned; a missing name returns
    // "".
    if (iStartAt != -1)
    {
      //  Look for the value we've specified: VALUE="XXXXXX"
      int iStartPoint = sResponseString.indexOf("VALUE=\"", iStartAt+(new String("NAME=\"" + sNameProp + "\"").length()));
      //  Point to the actual value (by moving to the string's length)
      iStartPoint+=(new String("VALUE=\"").length());
      int iEndPoint = sResponseString.indexOf("\"", iStartPoint);
      sReturn = sResponseString.substring(iStartPoint, iEndPoint);
    }
    return sReturn;
  }


    private boolean doAuthentication2(String authHeader, URL url, boolean isProxy, String connectedTo) {
      log.debug("enter doAuthentication()");

      // NTLM is detected by a case-insensitive substring of the header; a null header is not NTLM,
      // and parseRealm then returns null from its catch block.
      boolean ntlm = (authHeader != null && authHeader.toLowerCase().indexOf("ntlm") >= 0);

      String msgId = null;
      if (isProxy) {
          msgId = Languages.getString(304, connectedTo);
      }
      else {
          msgId = Languages.getString(304, url.getHost());
      }

      // For NTLM the realm key is the host that was contacted (the proxy host or the URL host),
      // not a value parsed from the header.
      String realm = null;
      if(ntlm) {
          if(isProxy) {
              realm = connectedTo;
          }
          else {
              realm = url.getHost();
          }
      }
      else {
          realm = this.parseRealm(authHeader);
      }

      log.debug("Requesting credentials.");
      // For a proxy challenge this lookup is replaced below by the proxy credentials stored for
      // the same realm.
      UsernamePasswordCredentials creds = (UsernamePasswordCredentials)connectionManager.getState().getCredentials(realm);
      log.debug("Creds: " + creds);
      if(isProxy) {
          creds = (UsernamePasswordCredentials)connectionManager.getState().getProxyCredentials(realm);
      }

      // AuthManager is given any credentials already stored, the NTLM flag and the prompt text,
      // and returns null when none can be obtained.
      Credentials ca = AuthManager.getInstance().authenticate(realm, creds, ntlm, isProxy, msgId, connectionManager);

      if(ca != null) {
          if(isProxy) {
              // Storing under null as well as under the realm makes these the client's default
              // credentials for any realm.
              connectionManager.getState().setProxyCredentials(realm, ca);
              connectionManager.getState().setProxyCredentials(null, ca);
          }
          else {
              connectionManager.getState().setCredentials(realm, ca);
              connectionManager.getState().setCredentials(null, ca);
          }

          return true;
      }
      else {
          return false;
      }
  }


  private String parseRealm(String realmStr) {

      log.trace("enter parseRealmFromChallenge(String challenge)");

      try {
          // The realm is the text after the first '=': Basic realm="Secure Area" gives Secure Area.
          StringTokenizer st = new StringTokenizer(realmStr, "=");
          // The first token, the scheme and the key before the first '=', is discarded; the second
          // token runs up to the next '='.
          st.nextToken();
          String realm = st.nextToken().trim();
          final int start = realm.indexOf('"');
          final int end = realm.lastIndexOf('\"');
          // Quotes are removed only when a pair encloses at least one character: "" stays as two
          // quote characters.
          if ((start + 1) < end) {
              realm = realm.substring(start + 1, end);
          }
          return realm;
      }
      catch(Exception ex) {
          // A header with no '=' makes the second nextToken throw, so the method returns null.
          System.err.println("Failed to parse realm: " + realmStr + " - " + ex.getMessage());
      }

      return null;
  }

}
