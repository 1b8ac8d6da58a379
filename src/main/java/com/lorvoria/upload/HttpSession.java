/*
 * Keeps one cookie-based HTTP session against a single host and port, fetching pages with GET and
 * posting a file as a multipart form. Each successful fetch or post reads the whole response body
 * into lastResponse and pulls a "$CS=" token from it, so callers read getCsToken and
 * getLastResponse after a call and build the next URL from them. Set-Cookie headers seen on 2xx
 * GET responses are stored in the shared cookie map, and only a few named cookies are sent back.
 * Both request methods return 1 when the request completes and -4 on an I/O error or, for GET, a
 * non-2xx status.
 */
package com.lorvoria.upload;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpSession
{
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.oracle.PutFile");

    /**
     * The map given to the constructor is stored as is, so cookies that fetchPage records are
     * visible to whoever passed it in.
     */
    Map cookies;
    String host;
    int port;

    /**
     * Every part of the multipart body opens with dashes plus this value, and the body ends with
     * dashes, this value, dashes; the Content-Type header names the same value.
     */
    String boundary = "-----------------7d481f60643";
    String lineBreak = "\r\n";
    String dashes = "--";

    /**
     * Sent as the value of every UploadOverwrite field, for slot 1 and slots 2 to 8.
     */
    String overwriteValue = "SAVE_VERSION";

    String language = "ENGLISH";
    String charset = "ISO8859_1";

    /**
     * Both are replaced by readResponse only; a call that fails before reading the body leaves the
     * values from the earlier call.
     */
    String csToken;
    String lastResponse;

    public HttpSession()
    {
        cookies = new HashMap();
    }

    public HttpSession(Map cookies)
    {
        this.cookies = cookies;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getCsToken()
    {
        return csToken;
    }

    public String getLastResponse()
    {
        return lastResponse;
    }

    // Post the file to the server
    public int postFile(String sActionURL, InputStream input, String fileName, String description)
    {
        int responseCode = 0;
        String newLocation = null;
        HttpURLConnection con = null;

        try
        {
            // The path is appended straight after the port, so sActionURL must begin with "/".
            URL url = new URL("http://" + host + ":" + port + sActionURL);

            con = (HttpURLConnection) url.openConnection();

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            String cookieHeader = buildCookieHeader();
            if (cookieHeader.length() > 0) con.setRequestProperty("Cookie", cookieHeader);
            con.setRequestProperty("Host", host);
            // Redirects are not followed here, so the Location header can be read below and
            // fetched through fetchPage, which records its cookies.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream postData = new DataOutputStream(con.getOutputStream());

            writeFormField(postData, "UploadLanguage", language);
            writeFormField(postData, "UploadCharset", charset);
            writeFormField(postData, "UploadOverwrite1", overwriteValue);
            writeFormField(postData, "UploadName1", "");
            writeFormField(postData, "UploadDescription1", description);

            // Write the file stream
            postData.writeBytes(dashes + boundary + lineBreak);
            postData.writeBytes("Content-Disposition: form-data; name=\"UploadFile1\"; filename=\"" + fileName + "\"" + lineBreak);
            postData.writeBytes("Content-Type: text/plain" + lineBreak);
            postData.writeBytes(lineBreak);
            {
                int bufferSize; // Max bytes that can be cached at once.
                int bytesRead;

                bufferSize = 1048576;
                byte[] buffer = new byte[bufferSize];

                // Copies the stream in chunks of up to 1 MiB (1024 * 1024 bytes) until read
                // returns 0 or -1.
                bytesRead = input.read(buffer, 0, bufferSize);

                while (bytesRead > 0) 
                {
                    postData.write(buffer, 0, bytesRead);
                    bytesRead = input.read(buffer, 0, bufferSize);
                }
            }
            // The caller's stream is consumed and closed by this method.
            input.close();
            postData.writeBytes(lineBreak);

            writeFormField(postData, "Fake_UploadName1", "");
            writeFormField(postData, "Fake_UploadDescription1", "");

            // Write the rest of the boundaries
            for (int i = 2; i < 9; i ++)
            {
                writeFormField(postData, "UploadOverwrite" + i, overwriteValue);
                writeFormField(postData, "UploadName" + i, "");
                writeFormField(postData, "UploadDescription" + i, "");

                postData.writeBytes(dashes + boundary + lineBreak);
                postData.writeBytes("Content-Disposition: form-data; name=\"UploadFile" + i + "\";" + " filename=\"\"" + lineBreak);
                postData.writeBytes("Content-Type: application/octet-stream" + lineBreak);
                postData.writeBytes(lineBreak);
                postData.writeBytes(lineBreak);

                writeFormField(postData, "Fake_UploadName" + i, "");
                writeFormField(postData, "Fake_UploadDescription" + i, "");
            }

            writeFormField(postData, "Fake_UploadLanguage", language);
            writeFormField(postData, "Fake_UploadCharset", charset);

            // The closing delimiter differs from the part delimiters by the trailing dashes.
            postData.writeBytes(dashes + boundary + dashes + lineBreak);
            postData.flush();
            postData.close();

            responseCode = con.getResponseCode();

            // Iterate thru the headers searching for the Location we are redirected to
            int i = 1;
            boolean bDone = false;

            while (!bDone)
            {
                String headerKey = con.getHeaderFieldKey(i);
                String headerValue = con.getHeaderField(i);

                if (headerKey == null && headerValue == null)
                {
                    bDone = true;
                }
                else
                {
                    if (log.isDebugEnabled()) log.debug(headerKey + "=" + headerValue);
                    if (headerKey.equals("Location")) newLocation = new URL(url, headerValue).getFile();
                }

                i++;
            }

            // Updates csToken and lastResponse from the body of the post response.
            readResponse(con);

            con.disconnect();
        }
        catch (IOException e)
        {
            System.out.println(e.toString());
            if (con != null) con.disconnect();
            return -4;
        } 

        // Only a 302 with a Location triggers the follow-up GET; its result is not checked, 1 is
        // still returned, and on success lastResponse holds the redirected page.
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP && newLocation != null)
        {
            fetchPage(newLocation);
        }

        return 1;		
    }

    // Write a single form field part
    private void writeFormField(DataOutputStream postData, String fieldName, String fieldValue) throws IOException
    {
        postData.writeBytes(dashes + boundary + lineBreak);
        // Two line breaks end the part headers; the value follows on its own line.
        postData.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + lineBreak + lineBreak);
        postData.writeBytes(fieldValue + lineBreak);
    }

    // Fetch a page from the server
    public int fetchPage(String sActionURL)
    {
        HttpURLConnection con = null;
        try
        {
            log.debug("Get URL: " + sActionURL);

            URL urlPage = new URL("http://" + host + ":" + port + sActionURL);		

            con = (HttpURLConnection) urlPage.openConnection();

            con.setRequestMethod("GET");
            String cookieHeader = buildCookieHeader();
            if (cookieHeader.length() > 0) con.setRequestProperty("Cookie", cookieHeader);
            con.setRequestProperty("Host", host);
            con.setInstanceFollowRedirects(false);

            con.connect();

            int responseCode = con.getResponseCode();

            // Returns before the header loop, so a non-2xx reply records no cookies and leaves
            // lastResponse and csToken unchanged.
            if (responseCode < 200 || responseCode >= 300)
            {
                con.disconnect();
                return -4;
            }

            int i = 1;
            boolean bDone = false;

            while (!bDone)
            {
                String headerKey = con.getHeaderFieldKey(i);
                String headerValue = con.getHeaderField(i);

                if (headerKey == null && headerValue == null)
                {
                    bDone = true;
                }
                else
                {
                    if (log.isDebugEnabled()) log.debug(headerKey + "=" + headerValue);

                    if (headerKey.equals("Set-Cookie"))
                    {
                        // For "JSESSIONID=abc123; path=/", the '=' is at 10 and "ath=" at 20, so
                        // the value ends at 17 and "abc123" is stored. Without "ath=" the value
                        // ends at the first ';' after '=', or at the end of the header if there is
                        // none. A repeated cookie name replaces the earlier value.
                        int nEqIndex = headerValue.indexOf('=');
                        int nAthIndex = headerValue.indexOf("ath=", nEqIndex);
                        String cookieKey = headerValue.substring(0, nEqIndex);
                        int nEnd = nAthIndex >= 0 ? nAthIndex - 3 : headerValue.indexOf(';', nEqIndex);
                        String cookieValue = headerValue.substring(nEqIndex + 1, nEnd >= 0 ? nEnd : headerValue.length());

                        cookies.put(cookieKey, cookieValue);
                    }
                }

                i++;
            }

            readResponse(con);

            con.disconnect();
        }
        catch (IOException e)
        {
            System.out.println(e.toString());
            if (con != null) con.disconnect();
            return -4;
        }

        return 1;
    }

    // Read the page
    private void readResponse(HttpURLConnection con) throws IOException
    {
        // Decodes with the platform default charset and rejoins lines with "\n", whatever line
        // endings the server sent.
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

        StringBuffer responseMessage = new StringBuffer();
        String nextLine;

        while ((nextLine = reader.readLine()) != null)
        {
            responseMessage.append(nextLine);
            responseMessage.append("\n");
        }

        reader.close();

        String sPage = responseMessage.toString();

        if (log.isDebugEnabled()) log.debug(sPage);

        csToken = extractCsToken(sPage);
        lastResponse = sPage;
    }

    // Extract the token we need from the page.
    private String extractCsToken(String sPage)
    {
        String csToken = "";

        // Starts at the first "$CS=" in the page; a page with none yields "".
        if (sPage.indexOf("$CS=") > -1)
        {
            csToken = sPage.substring(sPage.indexOf("$CS="));
        }

        if (csToken.length() > 0)
        {
            if (csToken.indexOf('?') > -1)
            {
                // Skips the four characters of "$CS=" and stops at the first '?' after it, e.g.
                // "FileBrowse$CS=4f2a?event=x" gives "4f2a"; '>' is used only when no '?' follows.
                csToken = csToken.substring(4, csToken.indexOf('?'));
            }                
            else            
            {            
                if (csToken.indexOf('>') > -1) csToken = csToken.substring(4, csToken.indexOf('>'));
            }
        }

        return csToken;
    }

    // Build the cookie header from the required cookie values
    private String buildCookieHeader()
    {
        String sCookies = "";
        Set set = cookies.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext())
        {
            Map.Entry me = (Map.Entry) iterator.next();
            String sKey = (String) me.getKey();

            String sValue =  (String) me.getValue();

            // Only these four names are sent; for host "h" and port 80 the last two are "APP-h-80"
            // and "OHS-h-80".
            if (sKey.equals("orasso") || sKey.equals("JSESSIONID") || sKey.equals("APP-" + host + "-" + port) || sKey.equals("OHS-" + host + "-" + port))
            {
                sCookies += sKey + "=" + sValue + "; ";
            }
        }	

        // Remove the last "; " from the cookie string; with no cookie the header is empty
        return sCookies.length() > 0 ? sCookies.substring(0, sCookies.length() - 2) : "";
    }

    // Attempt to extract the form action URL
    public String extractActionUrl(String sPage)
    {
        // Takes the first double quote after the first "action=" and the first '?' after that
        // quote, returning the text between them, e.g. action="/files/app/UploadFile?x" gives
        // "/files/app/UploadFile".
        int nQuoteStart = sPage.indexOf('"', sPage.indexOf("action="));
        int nActionEnd = sPage.indexOf('?', nQuoteStart + 1);
        String sActionURL = null;

        // Yields null when no such quote is found or no '?' follows it.
        if (nQuoteStart > 0 && nActionEnd > nQuoteStart)
        {
            sActionURL = sPage.substring(nQuoteStart + 1, nActionEnd);
        }

        return sActionURL;
    }

}
