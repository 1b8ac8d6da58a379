package com.lorvoria.editlive.java2.http;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.BackgroundTask;
import com.lorvoria.editlive.languages.Languages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpLoader extends BackgroundTask {

    protected URL url = null;

    private String challengeHeader = null;

    private Runnable finishedRunner = null;

    private int statusCode = 0;

    private String responseStatus = "";

    private HttpClient httpClient = null;

    private boolean isProxy = false;

    private String proxyHost = null;

    private boolean notModified = false;

    private Date ifModifiedSince = null;

    /**
     * Each loader has its own formatters because SimpleDateFormat keeps mutable state and is not
     * thread-safe.
     */
    private DateFormat rfc1123Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    private DateFormat rfc850Format = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss z", Locale.US);

    private DateFormat asctimeFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);

    private Runnable successRunner;

    private Date lastModified = null;

    private HttpLoader delegate = null;

    private Log log =
        LogFactory.getLog("com.lorvoria.editlive.java2.http.HTTPLoader");

    /**
     * The context in which the class was created.
     */
    private com.lorvoria.editlive.common.pool.ThreadPool context;

    /**
     * Creates a new HttpLoader object.
     *
     * @param ctx Thread Pool used for background tasks.
     * @param url resource to load.
     * @param finishedRunner will be invoked when downloading has finished
     * (failed or succeeded).
     */
    public HttpLoader(final com.lorvoria.editlive.common.pool.ThreadPool ctx, final URL url,
        final Runnable finishedRunner) {
        super(ctx);
        context = ctx;
        this.url = url;
        this.finishedRunner = finishedRunner;
        httpClient = EditorCommandHandler.getHttpClient();
        // HTTP dates are in GMT. Without this the formatters use the JVM's default zone, so
        // If-Modified-Since and the parsed lastModified would be shifted by the local offset.
        // asctime has no zone field, so this setting alone decides its zone.
        rfc1123Format.setTimeZone(TimeZone.getTimeZone("GMT"));
        rfc850Format.setTimeZone(TimeZone.getTimeZone("GMT"));
        asctimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Creates a new HttpLoader object that only downloads the resource if it
     * was modified since the given date.
     *
     * @param ctx Thread Pool used for background tasks.
     * @param url resource to load.
     * @param finishedRunner will be invoked when downloading has finished.
     * @param lastModified sent as the If-Modified-Since header.
     * @param successRunner invoked when the download succeeded.
     */
    public HttpLoader(final com.lorvoria.editlive.common.pool.ThreadPool ctx, final URL url,
        final Runnable finishedRunner, final Date lastModified,
        final Runnable successRunner) {
        this(ctx, url, finishedRunner);
        this.ifModifiedSince = lastModified;
        this.successRunner = successRunner;
    }

    /**
     * Creates a new HttpLoader object.
     *
     * @param ctx Thread Pool used for background tasks.
     * @param url resource to load .
     */
    public HttpLoader(final com.lorvoria.editlive.common.pool.ThreadPool ctx, URL url) {
        this(ctx, url, null);
    }

    /**
     * Set a runnable to be invoked when complete.
     * @param r Runnable to execute when the task is complete.
     */
    public void setFinishedRunner(Runnable r) {
        log.trace("enter setFinishedRunner(Runnable finished)");
        finishedRunner = r;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public boolean isNotModified() {
        return notModified;
    }

    /**
     * Not used by this task.
     *
     * @param ctx Thread Pool used to create the task context.
     *
     * @return always null.
     */
    public com.lorvoria.editlive.common.pool.WorkerThread obtainThread(final com.lorvoria.editlive.common.pool.ThreadPool ctx) {
        return null;
    }
    
    /**
    * Compute the value to be returned by the <code>get</code> method.
    */
    public Object compute() {
        log.trace("enter construct()");


        byte[] data = null;
        org.apache.commons.httpclient.methods.GetMethod m = null;
        int retries = 0;
        // There are at most three passes, and a redirect uses one up. A 401 or 407 resets i to 0,
        // and continue then raises it to 1, so each accepted credential prompt allows two more
        // passes. Challenges keep looping for as long as doAuthentication returns true.
        for (int i = 0; i < 3; i++) {
            try {
                // file and jar URLs are read directly on the first pass. No headers, retries or
                // status are set, and any exception returns null.
                if (url.getProtocol().equalsIgnoreCase("file") ||
                     url.getProtocol().equalsIgnoreCase("jar") ) {
                    InputStream in = null;
                    try {
                        in = url.openStream();
                        ByteArrayOutputStream out =
                            new ByteArrayOutputStream();
                        // read returns -1 only at end of stream, so a zero-length read just loops
                        // again.
                        byte[] b = new byte[10000];
                        int read = 0;
                        while ((read = in.read(b)) >= 0) {
                            out.write(b, 0, read);
                        }

                        return out.toByteArray();
                    } catch (Exception e) {
                        log.debug("Failed to load from a file, returning null.",
                            e);
                        return null;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                log.debug("Failed to close file stream.", e);
                            }
                        }
                    }
                }

                m = new org.apache.commons.httpclient.methods.GetMethod(url.toString());

                // Makes the request conditional, so an unchanged resource comes back as 304 with
                // no body.
                if (ifModifiedSince != null) {
                    m.setRequestHeader("If-Modified-Since",
                        rfc1123Format.format(ifModifiedSince));
                }

                statusCode = httpClient.executeMethod(m);

                // Falls back to the server's Date header, so lastModified holds server time even
                // without Last-Modified.
                Header head = m.getResponseHeader("Last-Modified");
                if (head == null) {
                    head = m.getResponseHeader("Date");
                }
                if (head != null) {
                    String dateStr = head.getValue();
                    // Tries the three HTTP date forms in order: RFC 1123, RFC 850, then asctime.
                    // If all fail, lastModified keeps its value from an earlier pass, or null.
                    try {
                        lastModified = rfc1123Format.parse(dateStr);
                    } catch (ParseException e) {
                        try {
                            rfc850Format.setLenient(true);
                            lastModified = rfc850Format.parse(dateStr);
                        } catch (ParseException e2) {
                            try {
                                asctimeFormat.setLenient(true);
                                lastModified = asctimeFormat.parse(dateStr);
                            } catch (ParseException e3) {
                                log.warn(
                                    "Failed to parse date header from server.",
                                    e3);
                            }
                        }
                    }
                }

                responseStatus = statusCode + " " + m.getStatusText();
                if (statusCode >= 200 && statusCode < 300) {
                    // successRunner is posted to the Swing event thread before the body is read,
                    // so it may run before compute returns.
                    if (successRunner != null) {
                        //download was successful, call the runner
                        SwingUtilities.invokeLater(successRunner);
                    }

                    data = m.getResponseBody();
                    break;
                }

                // data stays null as on failure, so callers must check isNotModified to tell the
                // two apart.
                if (statusCode == 304) {
                    //not modified, return null
                    data = null;
                    notModified = true;

                    break;
                }

                // isProxy false makes doAuthentication prompt with the page URL's host.
                if (statusCode == 401) {
                    // Get the authentication challenge
                    Header challenge = m.getResponseHeader("WWW-Authenticate");
                    challengeHeader = (challenge != null) ? challenge.getValue() : null;

                    isProxy = false;


                    // clean up this request
                    m.getResponseBody();

                    // Try again to see if the credentials are valid, note that the attempt counter
                    // is reset so that further attempts can be made
                    i = 0;
                    // If no credentials are obtained the loop stops and null is returned.
                    proxyHost = m.getHostConfiguration().getProxyHost();
                    if (!doAuthentication(proxyHost)) {
                        break;
                    }

                    continue;
                }

                if (statusCode == 407) {
                    // Get the authentication challenge
                    challengeHeader = m.getResponseHeader("Proxy-Authenticate").getValue();
                    isProxy = true;
                    proxyHost = m.getHostConfiguration().getProxyHost();

                    // Clean up this request
                    m.getResponseBody();
                    i = 0;


                    log.debug("ProxyHost3: " + proxyHost);


                    if (!doAuthentication(proxyHost)) {
                        break;
                    }
                    continue;
                }

                // Follows every 3xx except 300 and 305; 304 was handled above.
                if ((statusCode >= 300) && (statusCode < 400) &&
                     (statusCode != 300) &&
                     (statusCode != 304) &&
                     (statusCode != 305)) {
                    log.debug("Redirect received.");
                    String location = m.getResponseHeader("location").getValue();
                    log.debug("Redirecting to: " + location);
                    // A relative Location is resolved against the current URL. A malformed one
                    // throws MalformedURLException, handled by the IOException branch, and the loop
                    // goes on to the next pass.
                    URL target = new URL(url, location);
                    if (!target.getProtocol().equalsIgnoreCase("http") &&
                         !target.getProtocol().equalsIgnoreCase("https")) {
                        log.debug("Redirect to unsupported protocol not followed: " +
                            location);
                        break;
                    }
                    // The url field is overwritten, so later passes, error logs and 401 prompts
                    // use the redirect target.
                    url = target;
                } else {
                    log.debug(
                        "Received error while downloading file.\n" + "Src: " +
                        url.toString() + "\n" + "Response: " + m.getStatusLine());
                    m.getResponseBody();

                    break;
                }
            } catch (HttpRecoverableException e) {
                if (retries < 3) {
                    log.warn(
                        "Recoverable exception thrown while downloading, retrying.",
                        e);
                    retries++;
                } else {
                    log.error(
                        "Exception thrown while downloading resource: " + url,
                        e);

                    break;
                }
            } catch (HttpException e) {
                log.error("Exception thrown while downloading resource: " + url,
                    e);

                break;
            } catch (ConnectException e) {
                log.error("Exception thrown while downloading resource: " + url,
                    e);

                break;
            } catch (IOException e) {
                if ((retries < 3) && (e.getMessage() != null) &&
                     (e.getMessage().indexOf("broken pipe") >= 0)) {
                    log.warn("IOException thrown while downloading , retrying.",
                        e);
                    retries++;
                } else {
                    log.error("IOException thrown while downloading resource: " +
                        url, e);
                }
            } finally {
                // Runs after every pass, including break and continue, for the request built in
                // that pass.
                if (m != null) {
                    m.releaseConnection();
                }
            }
        }

        // null for file errors, a 304, exhausted passes, an unfollowed redirect or an error
        // status.
        return data;
    }

    /**
     * Invokes the runner to indicate download is completed
     */
    public void onFinished() {
        log.trace("enter finished()");

        if (finishedRunner != null) {
            log.debug("Running finished runner.");
            finishedRunner.run();
        }
    }

    /**
     * Method to return result of download as byte array.
     * @return a byte array of the downloaded resource, or a null if there was an error.
     */
    public byte[] getBytes() {
        log.trace("enter getBytes()");

        if (delegate != null) {
            return delegate.getBytes();
        }

        // Must match the path start took. Changing finishedRunner between start and this call
        // reads the result the wrong way.
        if (finishedRunner == null) {
            return (byte[]) getResult();
        } else {
            return (byte[]) get();
        }
    }


    public String getResponseStatus() {
        return responseStatus;
    }

    /**
     * Without a finished runner the download runs on the calling thread and the result
     * is stored directly; otherwise the download is started in the background.
     */
    public void start() {
        log.trace("enter start()");

        // With no finished runner, the download runs on the calling thread and onFinished does
        // nothing. The two-argument constructor always takes this path.
        if (finishedRunner == null) {
            setResult(compute());
            onFinished();
        } else {
            holder = new ThreadHolder(super.obtainThread(context));
            super.start();
        }
    }

    /**
     * Parses the realm from the passed header string.
     *
     * @param header The header string that needs to be searched for the authentication
     *        information.
     * @return the realm, or null if it could not be parsed.
     */
    private String parseRealm(String header) {
        log.trace("enter parseRealmFromChallenge(String challenge)");

        String realm = null;
        try {
            // A null header throws NullPointerException and an empty one NoSuchElementException;
            // both give null.
            // The realm is the text after the first '=': Basic realm="Secure Area" gives Secure Area.
            StringTokenizer tok = new StringTokenizer(header, "=");
            tok.nextToken();
            realm = tok.nextToken().trim();

            // Strips quotes only when at least one character lies between them: "abc" becomes abc,
            // while "" is left as is.
            int start = realm.indexOf('"');
            int end = realm.lastIndexOf('"');
            if (start + 1 < end) {
                realm = realm.substring(start + 1, end);
            }
        } catch (Exception e) {
            System.err.println("Failed to parse realm: " + header + " - " +
                e.getMessage());
            realm = null;
        }

        return realm;
    }

    /**
     * For this function it is assumed that a 401 or 407 response has been returned while
     * downloading the file and that the header has been supplied.
     *
     * @param host The host used for the prompt and credentials when authenticating to a proxy.
     * @return true if credentials were obtained.
     */
    private boolean doAuthentication(String host) {
        log.debug("enter doAuthentication()");

        // Case-insensitive substring match, so any mention of ntlm in the challenge selects NTLM.
        boolean isNTLM = challengeHeader != null &&
            challengeHeader.toLowerCase().indexOf("ntlm") >= 0;
        String prompt = null;
        if (isProxy) {
            prompt = Languages.getString(304, host);
        } else {
            prompt = Languages.getString(304, url.getHost());
        }

        String realm = null;
        String host2 = null;

        log.debug("IsNTLM: " + isNTLM + "   " + isProxy + "   " + host);

        // NTLM uses no realm and keys credentials by host. Other schemes key them by realm,
        // leaving host2 null.
        if (isNTLM) {
            if (isProxy) {
                host2 = host;
            } else {
                host2 = url.getHost();
            }
        } else {
            realm = parseRealm(challengeHeader);
        }

        log.debug("Requesting credentials.");

        UsernamePasswordCredentials cred = (UsernamePasswordCredentials) httpClient.getState().getCredentials(realm, url.getHost());
        if (isProxy) {
            cred = (UsernamePasswordCredentials) httpClient.getState().getProxyCredentials(realm);
        }

        // The AuthManager key is the realm, or the host when there is no realm.
        String realm3 = realm;
        if (realm3 == null) {
            realm3 = host2;
        }
        Credentials cred2 = AuthManager.getInstance().authenticate(realm3, url.getHost(), cred, isNTLM,
            isProxy, prompt, httpClient);

        log.debug("Cred2 obtained: " + (cred2 != null));
        if (cred2 != null) {
            if (isProxy) {
                // The credentials are registered twice, once with this realm and host and once
                // with null realm and host.
                httpClient.getState().setProxyCredentials(realm, host2, cred2);
                httpClient.getState().setProxyCredentials(null, null, cred2);
            } else {
                httpClient.getState().setCredentials(realm, url.getHost(), cred2);
                httpClient.getState().setCredentials(null, url.getHost(), cred2);
            }

            return true;
        } else {
            return false;
        }
    }
}
