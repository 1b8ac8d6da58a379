package com.lorvoria.upload;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUploader
{
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.oracle.UploadFile");

    HttpSession session;
    public String errorMessage;

    public FileUploader(Map cookies, String hostname, int port)
    {
        log.debug("Upload File.  Hostname: " + hostname + "  Port: " + port);
        session = new HttpSession(cookies);
        session.setHost(hostname);
        session.setPort(port);
    }

    public int upload(InputStream input, String sFileName, String sFolder, String description)
    {   

        log.debug("Send filename: " + sFileName + "   sFolder: " + sFolder + "  Description: " + description);

        // Fetch the files application start page
        session.fetchPage("/files/app/");

        // Not logged in
        String sStartPage = session.getLastResponse();
        if (sStartPage == null || isLoginPage(sStartPage)) return -2;            

        // Change the FileBrowse Page we are working in.
        int iResult = session.fetchPage("/files/app/FileBrowsePage$PP=$|files$|page$|FileBrowse$CS=" + session.getCsToken() + "?event=ChangeDir&FBP=" + encodeQueryValue(sFolder));

        // Get the upload page
        if (iResult > 0) iResult = session.fetchPage("/files/app/UploadFile$PP=$|files$|page$|FileBrowse$CS=" + session.getCsToken() + "?event=UploadFileBegin");

        // Build the form post URL
        String sFormPostUrl = session.extractActionUrl(session.lastResponse);
        sFormPostUrl += "?event=DoFileUpload";

        // Post the file
        if (iResult > 0) iResult = session.postFile(sFormPostUrl, input, sFileName, description);

        // A failed step leaves the page of an earlier one
        if (iResult < 0)
        {
            errorMessage = "Upload Files Error";
            return -3;
        }

        int iErrorCode = checkUploadResult(session.lastResponse, sFileName);

        return iErrorCode;
    }

    // Check the result page - response after the request has been posted
    private int checkUploadResult(String sPage, String sFileName)
    {
        int iStatus = 1;

        if (sPage.indexOf("Upload Files Error") > -1)
        {
            errorMessage = "Upload Files Error";
            return -3;
        }

        sFileName = sFileName.substring(sFileName.lastIndexOf('/') + 1);

        if (sPage.indexOf(sFileName) == -1)
        {
            errorMessage = "Could not file: " + sFileName + " in the folder";
            return -3;
        }

        return iStatus;
    }

    private static String encodeQueryValue(String sValue)
    {
        if (sValue == null) return sValue;
        try
        {
            return URLEncoder.encode(sValue, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // This just checks to see if we received the login page.
    private boolean isLoginPage(String sPage)
    {
        boolean bIsLoginPage = false;

        if (sPage.indexOf("SsoServerForm") > -1) bIsLoginPage = true;

        return bIsLoginPage;
    }
}
