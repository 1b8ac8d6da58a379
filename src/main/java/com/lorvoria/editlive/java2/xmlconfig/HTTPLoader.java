/*
 * Fetches the text of a configuration document from a URL and keeps it per URL string in a static
 * map, so later getConfig calls for the same string skip the fetch. download reads file: and jar:
 * URLs through plain URL streams. Other URLs go through the shared HttpClient from
 * EditorCommandHandler with redirects off, one retry with an encoded URL on an I/O failure, and a
 * credential prompt on 401 or 407 before looping again. A 2xx body is decoded again using the
 * encoding named in its leading <?...?> declaration, or one found by HtmlFilter.findCharset.
 * Failures yield an empty string or null, depending on the branch.
 */
package com.lorvoria.editlive.java2.xmlconfig;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.editor.html.HtmlFilter;
import com.lorvoria.editlive.java2.http.AuthDialog;
import com.lorvoria.editlive.languages.Languages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles downloading the config file via http
 */
public class HTTPLoader {

	private Log log = LogFactory.getLog("com.lorvoria.editlive.xml.HTTPLoader");
	/**
	 * Shared by every instance for the life of the class and never cleared. An empty-string result
	 * is stored and served again on later calls. A stored null reads as a miss, so a URL whose
	 * download returned null is fetched again next time.
	 */
	private static final Map cache = new HashMap();
	
	public String getConfig(String urlString) {
        String fileContent = (String) cache.get(urlString);
        if (fileContent == null) {
        	log.debug("Downloading config file.");
        	fileContent = download(urlString);
        	cache.put(urlString, fileContent);
        } else {
        	log.debug("Found cached config file.");
        }
        
        return fileContent;
	}
	
	/**
	 * The caller caches whatever comes back, including the empty string for a malformed URL or a
	 * failed local read.
	 */
	private String download(String urlString) {
        log.debug("Attempting to download XML from " + urlString);
		
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (Exception e) {
            log.fatal("An error occured generating the server URL in XML.HTTPLoader", e);
            return "";
        }
        
        // These URLs are read line by line. Any line ending comes back as a single \n, a final \n
        // follows the last line, and bytes are decoded with the platform default charset.
        if (url.getProtocol().equalsIgnoreCase("file") || url.getProtocol().equalsIgnoreCase("jar")) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuffer result = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
                return result.toString();
            } catch (Exception e) {
                log.fatal("Exception while trying to load the XML from a local file.");
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return "";
        }

        // Credentials stored in this client's state by the auth branches below stay there for
        // later requests made through the same client.
        HttpClient client = EditorCommandHandler.getHttpClient();
        GetMethod method = null;
        
        // Each pass builds a fresh GetMethod. A 2xx response returns and any status other than 401
        // or 407 returns null. The two auth branches reset i, so after credentials are entered the
        // loop runs again.
        for (int i = 0; i < 3; i++) {
            method = new GetMethod(url.toString());
            int statusCode = -1;
            
            try {
                method.setFollowRedirects(false);
                statusCode = client.executeMethod(method);

            } catch (HttpRecoverableException e) {
                try {
                    log.warn("Caught recoverable exception while downloading XML, trying again.", e);
                    method.releaseConnection();
                    method = new GetMethod(URLUtils.encodeDefault(url.toString()));
                    statusCode = client.executeMethod(method);

                } catch (IOException ex) {
                    log.fatal("Error while downloading XML file (attempt 2).", ex);
                    ex.printStackTrace();
                    method.releaseConnection();

                    return "";
                }

            } catch (HttpException e) {
                log.fatal("Error while downloading XML file.", e);
                e.printStackTrace();
                method.releaseConnection();

                return "";
            } catch (IOException e) {
                // A plain I/O failure gets the same single retry with the encoded URL as the
                // recoverable case.
                try {
                    log.warn("Caught IOException while downloading XML file, trying again.", e);
                    method.releaseConnection();
                    method = new GetMethod(URLUtils.encodeDefault(url.toString()));
                    statusCode = client.executeMethod(method);

                } catch (IOException ex) {
                    log.fatal("IOException while downloading XML file (attempt 2).", ex);
                    ex.printStackTrace();
                    method.releaseConnection();

                    return "";
                }
            }

            if (statusCode >= 200 && statusCode < 300) {
                log.debug("Received successful response from server.");
                String resp = method.getResponseBodyAsString();  	      				
                String encoding = null;
                String fullResp = resp;
                
                // The declared encoding is cut out of the first <?...?> by successive substrings.
                // For <?xml version="1.0" encoding="UTF-8"?> the steps give <?xml version="1.0"
                // encoding="UTF-8", then encoding="UTF-8", then ="UTF-8", and finally UTF-8, the
                // text between the first two double quotes.
                if (resp.indexOf("<?") >= 0 && resp.indexOf("?>", resp.indexOf("<?")) >= 0) {
                	resp = resp.substring(resp.indexOf("<?"), resp.indexOf("?>", resp.indexOf("<?")));
					if (resp.indexOf("encoding") >= 0) {
						resp = resp.substring(resp.indexOf("encoding"));
						
						if (resp.indexOf("=") >= 0) {
							resp = resp.substring(resp.indexOf("="));
							if (resp.indexOf("\"") >= 0 && resp.indexOf("\"", resp.indexOf("\"") + 1) >= 0) {
								encoding = resp.substring(resp.indexOf("\"") + 1, resp.indexOf("\"", resp.indexOf("\"") + 1));
							} else {
								// With no pair of double quotes, everything from the equals sign
								// on becomes the encoding name.
								encoding = resp;
							}
						}
					}
                }
                
                if (encoding == null) {
                	// Used only when no declaration gave an encoding. If a declaration without an
                	// encoding was found, resp here holds the trimmed declaration text rather than
                	// the whole body.
                	encoding = HtmlFilter.findCharset(resp, (String) null);
                }

                method.releaseConnection();
                  	      	      
  	        	if (encoding != null) {
  	        		try {
  	        			if (log.isDebugEnabled())
  	        				log.debug("Attempting to read config file with encoding: " + encoding);
  	        			
  	        			// The raw bytes are decoded again with the found encoding. fullResp, the
  	        			// body as HttpClient decoded it, is returned instead when that encoding
  	        			// name is unsupported or none was found.
  	        			return new String(method.getResponseBody(), encoding);
  	        		} catch (UnsupportedEncodingException ex) {
  	        			log.error("Encoding of config file not supported.", ex);
  	        			//TODO: Should we not use the default?
  	        			return fullResp;
  	        		}
                } else {
                    log.debug("Encoding of config file not specified, using connection encoding.");
                	return fullResp;
                }
            }

            // The WWW-Authenticate challenge decides how credentials are keyed: by host for an
            // NTLM challenge, otherwise by the realm parsed from the header. A missing challenge
            // returns null, and cancelling the dialog returns an empty string.
            if (statusCode == 401) {
                log.debug("Authentication required to download XML file.");

            	// Server returned "Authentication Required"
                i = 0;

                method.releaseConnection();
                if (method.getResponseHeader("WWW-Authenticate") == null) {
                    log.fatal("Authentication required without a challenge when downloading XML file.");
                    return null;
                }
                String authHeader = method.getResponseHeader("WWW-Authenticate").getValue();
                boolean ntlm = authHeader.toLowerCase().indexOf("ntlm") >= 0;
                String hostname = null;
                String realm = null;
                
                if (ntlm) 
                	hostname = url.getHost();
                else 
                	realm = EditorCommandHandler.parseRealm(method.getResponseHeader("WWW-Authenticate").getValue());
                
                AuthDialog authDialog = new AuthDialog(null, "", 
                        (realm != null) ? realm : hostname);
                authDialog.setMessage((Languages.getString(304, 
                        url.getHost())));
                authDialog.showDialog(ntlm);
                
                if (authDialog.okay()) {

                	// The credentials carry the target host and the domain entered in the dialog.
                	NTCredentials userpass = new NTCredentials(authDialog.getUsername(),
                            authDialog.getPassword(), url.getHost(), authDialog.getDomain());
                	// Credentials are registered twice: once scoped to the realm or host, and once
                	// scoped to the host for any realm.
                	client.getState().setCredentials(realm, hostname, userpass);
                	client.getState().setCredentials(null, url.getHost(), userpass);

                } else {
                	/* User Cancelled */
                	log.fatal("Authentication failed when attempting to download XML file.");
                	return "";
                }
                 
            } else if (statusCode == 407) {
                // The NTLM case keys the credentials by the proxy host taken from this method's
                // host configuration.
                log.debug("Authentication required to access proxy.");

            	// Server returned "Proxy Authentication Required"
                i = 0;

                method.releaseConnection();
                // Same flow as 401, but uses the Proxy-Authenticate header and the proxy host of
                // the method's host configuration. Credentials go to the proxy credentials.
                String authHeader = method.getResponseHeader("Proxy-Authenticate").getValue();
                boolean ntlm = authHeader.toLowerCase().indexOf("ntlm") >= 0;
                String hostname = null;
                String realm = null;
                
                if (ntlm) 
                	hostname = method.getHostConfiguration().getProxyHost();
                else 
                	realm = EditorCommandHandler.parseRealm(method.getResponseHeader("Proxy-Authenticate").getValue());
                
                AuthDialog authDialog = new AuthDialog(null, "", 
                        (realm != null) ? realm : hostname);
                authDialog.setMessage((Languages.getString(304, 
                        method.getHostConfiguration().getProxyHost())));
                authDialog.showDialog(ntlm);
                
                if (authDialog.okay()) {

                	NTCredentials userpass = new NTCredentials(authDialog.getUsername(),
                            authDialog.getPassword(), method.getHostConfiguration().getProxyHost(), authDialog.getDomain());
                	client.getState().setProxyCredentials(realm, hostname, userpass);
                	// This second call sets default proxy credentials for any realm and any proxy
                	// host.
                	client.getState().setProxyCredentials(null, null, userpass);

                } else {
                	/* User Cancelled */
                	log.fatal("Authentication failed when attempting to download XML file.");
                	method.releaseConnection();
                	return "";
                }
            } else {
                // Any other status is final, including a 3xx since redirects are not followed. It
                // is logged with its HttpStatus text and returns null without another attempt.
                log.fatal("An error occurred while downloading XML file.  " +
                        "URL: " + url + "  Error: " + statusCode + " " + HttpStatus.getStatusText(statusCode));

                method.releaseConnection();
                return null;
            }
        }
        
        return null;
	}
}
