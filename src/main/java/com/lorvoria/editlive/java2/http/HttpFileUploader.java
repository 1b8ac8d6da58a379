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

import org.apache.commons.a.af;
import org.apache.commons.a.aj;
import org.apache.commons.a.ak;
import org.apache.commons.a.al;
import org.apache.commons.a.b.e;
import org.apache.commons.a.e_2;
import org.apache.commons.a.o;
import org.apache.commons.a.s;
import org.apache.commons.a.v;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpFileUploader {

    private Log logger = LogFactory.getLog("com.lorvoria.editlive.java2.http.HTTPFileUpload");

    private String url;
    private EditorCommandHandler commandHandler;
    private byte[] responseBody;
    private String responseEncoding;
    private int responseCode = -1;



    public HttpFileUploader(String url, EditorCommandHandler commandHandler) {
        this.url = url.toString();
        this.commandHandler = commandHandler;
    }

    public boolean uploadFile(String uri) {
        try {
            if (logger.isDebugEnabled()) logger.debug("Attempting to upload file: " + uri);
            return upload(new org.apache.commons.a.b.a.b("image", new File(uri)), null);
        } catch (Exception e) {
            logger.error("An error occurred while attempting to upload images.", e);
            return false;
        }
    }

    public boolean uploadData(String data, String fileName) {
        return upload(null, new al(fileName, data));
    }

    protected boolean upload(org.apache.commons.a.b.a.a_2 file, al data) {

        logger.debug("Attempting upload.");
        af method = null;
        try {
            e_2 client = EditorCommandHandler.getHttpClient();
            URL parsedUrl = new URL(url);
            int retries = 0;
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    if (file != null) {
                        method = new e(parsedUrl.toString());
                    } else {
                        method = new org.apache.commons.a.b.c(parsedUrl.toString());
                    }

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
                                method.if__5(name, value);
                            }
                        }
                    }

                    if (file != null) {
                        ((e) method).a(file);
                    } else {
                        ((org.apache.commons.a.b.c) method).a(data);
                    }

                    int statusCode = client.a(method);
                    responseCode = statusCode;

                    responseBody = method.char_();
                    responseEncoding = method.l();

                    if (statusCode >= 200 && statusCode < 300) {
                        logger.debug("Upload successful.");
                        return true;
                    } else if (statusCode == 401) {

                        logger.debug("Unauthorized response received.");

                        boolean ntlm = method.do__4("WWW-Authenticate") != null &&
                                method.do__4("WWW-Authenticate").a().toLowerCase().indexOf("ntlm") >= 0;

                        String realm = ntlm ? parsedUrl.getHost() : EditorCommandHandler.parseRealm(method.do__4("WWW-Authenticate").a());

                        AuthDialog login = new AuthDialog(null, "", realm);

                        login.setMessage(Languages.getString(304, parsedUrl.getHost()));

                        ak creds = (ak) client.do_().if__5(realm);

                        if (creds != null) {
                            String username = creds.a();
                            String password = creds.if_();
                            String domain = "";
                            if (creds instanceof s) {
                                domain = ((s) creds).do_();
                            }

                            login.setContents(username, password, domain);
                        }

                        login.showDialog(ntlm);

                        if (login.okay()) {
                            creds = new s(login.getUsername(), login.getPassword(), parsedUrl.getHost(), login.getDomain());
                            client.do_().if__2(realm, (s) creds);
                            client.do_().if__2(null, (s) creds);
                            continue;
                        } else {
                            logger.error("Authentication failed when attempting to download XML file.");
                            return false;
                        }

                    } else if (statusCode == 407) {

                        boolean ntlm = method.do__4("Proxy-Authenticate") != null &&
                                method.do__4("Proxy-Authenticate").a().toLowerCase().indexOf("ntlm") >= 0;

                        String proxyRealm = ntlm ? method.a().do_() : EditorCommandHandler.parseRealm(method.do__4("Proxy-Authenticate").a());

                        AuthDialog proxyLogin = new AuthDialog(null, "", proxyRealm);

                        proxyLogin.setMessage(Languages.getString(304, method.a().do_()));

                        ak proxyCreds = (ak) client.do_().a(proxyRealm);

                        if (proxyCreds != null) {
                            String username = proxyCreds.a();
                            String password = proxyCreds.if_();
                            String domain = "";
                            if (proxyCreds instanceof s) {
                                domain = ((s) proxyCreds).do_();
                            }

                            proxyLogin.setContents(username, password, domain);
                        }

                        proxyLogin.showDialog(ntlm);

                        if (proxyLogin.okay()) {
                            proxyCreds = new s(proxyLogin.getUsername(), proxyLogin.getPassword(), method.a().do_(), proxyLogin.getDomain());
                            client.do_().a(proxyRealm, (s) proxyCreds);
                            client.do_().a(null, (s) proxyCreds);
                            continue;
                        } else {
                            logger.error("Proxy authentication failed when attempting to download XML file.");
                            return false;
                        }

                    } else {
                        logger.error("An error occurred while uploading images.");
                        logger.error("URL: " + parsedUrl);
                        logger.error("Error: " + statusCode + " " + aj.a(statusCode));
                        return false;
                    }

                } catch (o e2) {

                    System.err.println("Caught recoverable exception.");
                    e2.printStackTrace();
                    if (retries > 3) {
                        System.err.println("Too many retries, giving up.");
                        return false;
                    } else {
                        System.err.println("Retrying...");
                    }
                    retries++;

                } catch (v e2) {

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
                    if (method != null) {
                        method.p();
                    }
                }
            }

            return false;
        } catch (Exception e) {
            logger.error("An error occurred while attempting to upload images.", e);
            return false;
        } finally {
            if (method != null) {
                method.p();
            }
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseText() {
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
        return responseBody;
    }
}
