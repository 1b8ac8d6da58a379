/*
 * Posts either a file as a multipart part or a single form parameter to one fixed URL, using the
 * editor's shared HttpClient and adding request headers configured in the document source. upload
 * makes at most three attempts. A 2xx status succeeds. A 401 or 407 prompts with AuthDialog and
 * stores the entered credentials in the client state before trying again. Any other status fails.
 * The status and raw body of the last response are kept for the response getters, so they describe
 * failed responses as well as successful ones.
 */
package com.lorvoria.editlive.java2.http;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.languages.Languages;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpFileUploader {

    private Log logger = LogFactory.getLog("com.lorvoria.editlive.java2.http.HTTPFileUpload");

    private String url;
    private EditorCommandHandler commandHandler;
    private byte[] responseBody;
    private String responseEncoding;
    /**
     * -1 until a response is received, then the status of the latest one.
     */
    private int responseCode = -1;



    public HttpFileUploader(String url, EditorCommandHandler commandHandler) {
        this.url = url.toString();
        this.commandHandler = commandHandler;
    }

    public boolean uploadFile(String uri) {
        try {
            if (logger.isDebugEnabled()) logger.debug("Attempting to upload file: " + uri);
            // The file is sent as a multipart part named image; any exception while building the
            // part or uploading is logged and reported as false.
            return upload(new org.apache.commons.httpclient.methods.multipart.FilePart("image", new File(uri)), null);
        } catch (Exception e) {
            logger.error("An error occurred while attempting to upload images.", e);
            return false;
        }
    }

    public boolean uploadData(String data, String fileName) {
        // Sends data as a form parameter whose name is fileName, not as a file part.
        return upload(null, new NameValuePair(fileName, data));
    }

    /**
     * A non-null file selects a multipart POST; otherwise data is added to a plain POST as a form
     * parameter.
     */
    protected boolean upload(org.apache.commons.httpclient.methods.multipart.Part file, NameValuePair data) {

        logger.debug("Attempting upload.");
        HttpMethodBase method = null;
        try {
            HttpClient client = EditorCommandHandler.getHttpClient();
            URL parsedUrl = new URL(url);
            int retries = 0;
            // Three attempts in total, shared by authentication prompts and recovered exceptions.
            // Each attempt builds a fresh method, so headers and body are set again every time.
            // When all three are used, the loop ends and false is returned, even if the last
            // attempt ended in an accepted login prompt.
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    if (file != null) {
                        method = new MultipartPostMethod(parsedUrl.toString());
                    } else {
                        method = new org.apache.commons.httpclient.methods.PostMethod(parsedUrl.toString());
                    }

                    // Each element is a Hashtable whose keys are matched case-insensitively. Only
                    // entries with XMLID httpUploadData, a non-empty name and a data value become
                    // headers; {XMLID=httpUploadData, name=X-Site, data=42} adds the header
                    // X-Site: 42.
                    Vector uploadData = commandHandler.getDocumentSource().getElements("mediasettings.images.httpImageUpload");

                    for (int i = 0; i < uploadData.size(); i++) {
                        Hashtable param = (Hashtable) uploadData.elementAt(i);
                        String xmlid = null;
                        String name = null;
                        String value = null;
                        for (Enumeration iter = param.keys(); iter.hasMoreElements();) {
                            Object t = iter.nextElement();
                            if (t.toString().equalsIgnoreCase("XMLID")) {
                                xmlid = param.get(t).toString();
                            } else if (t.toString().equalsIgnoreCase("name")) {
                                name = param.get(t).toString();
                            } else if (t.toString().equalsIgnoreCase("data")) {
                                value = param.get(t).toString();
                            }
                        }
                        if (xmlid != null && xmlid.equalsIgnoreCase("httpUploadData")) {
                            if (name != null && value != null && !name.equals("")) {
                                method.setRequestHeader(name, value);
                            }
                        }
                    }

                    if (file != null) {
                        ((MultipartPostMethod) method).addPart(file);
                    } else {
                        ((org.apache.commons.httpclient.methods.PostMethod) method).addParameter(data);
                    }

                    int statusCode = client.executeMethod(method);
                    responseCode = statusCode;

                    // The body and charset are read for every status, so the getters also report
                    // error and challenge responses.
                    responseBody = method.getResponseBody();
                    responseEncoding = method.getResponseCharSet();

                    if (statusCode >= 200 && statusCode < 300) {
                        logger.debug("Upload successful.");
                        return true;
                    } else if (statusCode == 401) {

                        logger.debug("Unauthorized response received.");

                        // The scheme counts as NTLM when the challenge header mentions ntlm in any
                        // case. NTLM uses the URL host as the realm, and other schemes use the
                        // realm parsed from the header.
                        boolean ntlm = method.getResponseHeader("WWW-Authenticate") != null &&
                                method.getResponseHeader("WWW-Authenticate").getValue().toLowerCase().indexOf("ntlm") >= 0;

                        String realm = ntlm ? parsedUrl.getHost() : EditorCommandHandler.parseRealm(method.getResponseHeader("WWW-Authenticate").getValue());

                        AuthDialog login = new AuthDialog(null, "", realm);

                        login.setMessage(Languages.getString(304, parsedUrl.getHost()));

                        // Credentials already stored for the realm pre-fill the dialog; the domain
                        // is filled only for NTCredentials.
                        UsernamePasswordCredentials creds = (UsernamePasswordCredentials) client.getState().getCredentials(realm);

                        if (creds != null) {
                            String username = creds.getUserName();
                            String password = creds.getPassword();
                            String domain = "";
                            if (creds instanceof NTCredentials) {
                                domain = ((NTCredentials) creds).getDomain();
                            }

                            login.setContents(username, password, domain);
                        }

                        login.showDialog(ntlm);

                        if (login.okay()) {
                            // The new credentials are stored for the realm and, under a null
                            // realm, for the host. Then continue starts the next attempt, which
                            // resends the request with them.
                            creds = new NTCredentials(login.getUsername(), login.getPassword(), parsedUrl.getHost(), login.getDomain());
                            client.getState().setCredentials(realm, (NTCredentials) creds);
                            client.getState().setCredentials(null, parsedUrl.getHost(), (NTCredentials) creds);
                            continue;
                        } else {
                            logger.error("Authentication failed when attempting to download XML file.");
                            return false;
                        }

                    } else if (statusCode == 407) {

                        boolean ntlm = method.getResponseHeader("Proxy-Authenticate") != null &&
                                method.getResponseHeader("Proxy-Authenticate").getValue().toLowerCase().indexOf("ntlm") >= 0;

                        // Same flow as 401, but for the proxy: NTLM uses the proxy host from the
                        // method's host configuration as the realm, and other schemes take it from
                        // Proxy-Authenticate.
                        String proxyRealm = ntlm ? method.getHostConfiguration().getProxyHost() : EditorCommandHandler.parseRealm(method.getResponseHeader("Proxy-Authenticate").getValue());

                        AuthDialog proxyLogin = new AuthDialog(null, "", proxyRealm);

                        proxyLogin.setMessage(Languages.getString(304, method.getHostConfiguration().getProxyHost()));

                        UsernamePasswordCredentials proxyCreds = (UsernamePasswordCredentials) client.getState().getProxyCredentials(proxyRealm);

                        if (proxyCreds != null) {
                            String username = proxyCreds.getUserName();
                            String password = proxyCreds.getPassword();
                            String domain = "";
                            if (proxyCreds instanceof NTCredentials) {
                                domain = ((NTCredentials) proxyCreds).getDomain();
                            }

                            proxyLogin.setContents(username, password, domain);
                        }

                        proxyLogin.showDialog(ntlm);

                        if (proxyLogin.okay()) {
                            proxyCreds = new NTCredentials(proxyLogin.getUsername(), proxyLogin.getPassword(), method.getHostConfiguration().getProxyHost(), proxyLogin.getDomain());
                            client.getState().setProxyCredentials(proxyRealm, (NTCredentials) proxyCreds);
                            // Stored both for the parsed realm and under a null realm before the
                            // next attempt.
                            client.getState().setProxyCredentials(null, (NTCredentials) proxyCreds);
                            continue;
                        } else {
                            logger.error("Proxy authentication failed when attempting to download XML file.");
                            return false;
                        }

                    } else {
                        logger.error("An error occurred while uploading images.");
                        logger.error("URL: " + parsedUrl);
                        logger.error("Error: " + statusCode + " " + HttpStatus.getStatusText(statusCode));
                        return false;
                    }

                } catch (HttpRecoverableException e2) {

                    // Recoverable and I/O failures only log and increment retries; control then
                    // falls to the next pass of the for loop, so each one uses up one of the three
                    // attempts.
                    System.err.println("Caught recoverable exception.");
                    e2.printStackTrace();
                    if (retries > 3) {
                        System.err.println("Too many retries, giving up.");
                        return false;
                    } else {
                        System.err.println("Retrying...");
                    }
                    retries++;

                } catch (HttpException e2) {

                    // Any other HttpException ends the upload at once.
                    e2.printStackTrace();
                    return false;

                } catch (IOException e2) {

                    logger.warn("Caught IOException exception.", e2);
                    if (retries > 3) {
                        logger.error("Too many retries, giving up.", e2);
                        return false;
                    } else {
                        logger.warn("Retrying...");
                    }
                    retries++;

                } finally {
                    // Releases each attempt's connection before the next attempt builds a new
                    // method.
                    if (method != null) {
                        method.releaseConnection();
                    }
                }
            }

            return false;
        } catch (Exception e) {
            logger.error("An error occurred while attempting to upload images.", e);
            return false;
        } finally {
            // Releases the last method again on every exit, including exceptions thrown outside
            // the inner try.
            if (method != null) {
                method.releaseConnection();
            }
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseText() {
        // No response body after a failed upload.
        if (responseBody == null) {
            return "";
        }
        // Decodes with the charset the response reported, falling back to the platform default
        // when none was reported or it is unsupported.
        if (responseEncoding != null) {
            try {
                return new String(responseBody, responseEncoding);
            } catch (UnsupportedEncodingException uee) {
                logger.error("Unsupported character set.", uee);
            }
        }
        return new String(responseBody);
    }

    public byte[] getResponseBody() {
        // Returns the stored array itself, not a copy, and null until a response has been read.
        return responseBody;
    }
}
