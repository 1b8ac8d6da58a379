/*
 * Fetches the clipboard contents as HTML by copying a bundled helper executable into the user's
 * home folder, running it with "get" and a temporary .htm path, and reading that file back. paste
 * drives the flow: it settles the encoding, reads the file, and passes the text to processSource.
 * processSource strips the LorvoriaSetting markers, sends office-namespace content through
 * WordImporter, escapes plain text, and ends in tidyHtml. The fields encoding, wordDetected,
 * sourceUrl and styleRules are written along the way and read by later steps, so paste must run
 * before the getters hold results.
 */
package com.lorvoria.editlive.java2.editor.wordimport;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.w3c.a.n;

/**
 * Reads the clipboard as HTML through a helper program written to the user's home folder. It then
 * works out the encoding, strips Lorvoria marker text, optionally cleans Word markup, and tidies the
 * result. Results are read through the getters.
 */
public class ClipboardSource {

    /**
     * contains the cleaned and processed html output
     */
    private String html = "";

    /**
     * contains the style rules from Word
     */
    private String styleRules = "";

    /**
     * Compared case-insensitively in processSource: "clean" discards imported styles, "merge"
     * keeps them, and any other value makes the user choose.
     */
    private String importOption = "";

    private static DataFlavor htmlFlavor = new DataFlavor("text/html", "CF_HTML");

    private static final DataFlavor flavors[] = {
        DataFlavor.stringFlavor,
        htmlFlavor,
        DataFlavor.getTextPlainUnicodeFlavor()
    };

    /**
     * Charset name used to decode the temporary file and to turn text into bytes and back in
     * tidyHtml; paste starts it from the handler or the JVM default, and meta charset tags can
     * replace it in paste and again in tidyHtml.
     */
    private String encoding = "";

    /**
     * Kept for the life of this object; tidyHtml applies its fixed list of option calls to it
     * before each use.
     */
    private n tidy = new n();

    /**
     * Set in processSource when the office namespace string is found, and read in tidyHtml to skip
     * rewriting image paths; the shown code never sets it back to false.
     */
    private boolean wordDetected = false;

    /**
     * Base path taken from a leading SourceURL marker; relative image sources are resolved against
     * it when it is non-empty.
     */
    private String sourceUrl = "";

    private EditorCommandHandler handler;

    private Frame parentFrame;

    /**
     * Only stores its arguments, with merge becoming importOption; no clipboard work happens until
     * paste is called.
     */
    public ClipboardSource(Frame frame, EditorCommandHandler edCommand, String merge) {
        parentFrame = frame;
        handler = edCommand;
        importOption = merge;
    }

    public boolean paste () {

        // The handler's encoding is the starting value; a charset found in the pasted HTML
        // replaces it further down.
        this.encoding = this.handler.getEncoding();

        // get encoding from jvm
        if (this.encoding == null)
            this.encoding = System.getProperty("file.encoding");

        try {

            // The helper is rewritten on every paste, starting from an empty file so the resource
            // bytes copied below are its only content.
            File clipExe = new File(System.getProperty("user.home") + "\\clipboard.exe");
            if (clipExe.exists()) {
                clipExe.delete();
                clipExe.createNewFile();
            }
            else {
                clipExe.createNewFile();
            }

            /* Write the clipboard.exe file to the user home folder */
            BufferedInputStream in = new BufferedInputStream(this.getClass().getResourceAsStream("/com/lorvoria/editlive/java2/editor/clipboard.exe"));
            FileOutputStream fileOut = new FileOutputStream(clipExe);
            BufferedOutputStream bOut = new BufferedOutputStream(fileOut);
            DataOutputStream out = new DataOutputStream(bOut);

            // Copies the bundled resource one byte at a time until read returns -1 at end of
            // stream; the buffered streams avoid one system call per byte.
            int b = in.read();

            while (b != -1) {
                out.write(b);
                b = in.read();
            }
            out.flush();
            out.close();
            in.close();

            // The helper writes the clipboard into this file, so it is emptied first to leave
            // nothing from an earlier paste in it before the helper runs.
            File f = new File(System.getProperty("user.home") + "\\eljtempclip.htm");
            if (f.exists()){
                f.delete();
                f.createNewFile();
            }
            else {
                f.createNewFile();
            }

            // Both paths are wrapped in double quotes so a home folder path containing spaces
            // stays a single argument for the helper.
            String [] cmd = new String [3];

            cmd[0] = "\"" + System.getProperty("user.home") + "\\clipboard.exe\"";
            cmd[1] = "get";
            cmd[2] = "\"" + System.getProperty("user.home") + "\\eljtempclip.htm\"";

            // The helper shares this program's console, so it holds no pipe that could fill up.
            Process proc = new ProcessBuilder(cmd).inheritIO().start();
            //wait for clipboard.exe to finish executing so header will be read correctly
            if (proc.waitFor() == 1) {

                // Reached only when the helper exits with status 1; this first read uses the
                // platform default charset and serves to find a meta charset.
                FileReader fr = new FileReader(System.getProperty("user.home") + "\\eljtempclip.htm");
                BufferedReader br = new BufferedReader(fr);
                StringBuffer sb = new StringBuffer();
                String tempStr = "";
                String localEnc = "";


                // Reads one char at a time into sb, which keeps line breaks; plain text with no
                // meta charset is never re-read, so this copy is the one processSource receives.
                b = br.read();

                while (b != -1) {
                    sb.append((char) b);
                    b = br.read();
                }

                br.close();

                //try to get encoding from html meta tag
                tempStr = sb.toString();
                String foundEnc = "";
                String lowerCaseString = tempStr.toLowerCase();
                int metaIndex = lowerCaseString.indexOf("<meta");
                int tempMetaIndex;
                int tempEncIndex;
                // Scans each <meta ...> tag up to its next '>'; a tag naming both http-equiv and
                // content-type yields the text between charset= and the next double quote. For
                // content="text/html; charset=windows-1252" that is windows-1252. The loop does
                // not stop on a match, so the last such tag wins, and the value keeps its original
                // case.
                while (metaIndex >= 0) {
                    tempMetaIndex = lowerCaseString.indexOf(">", metaIndex);
                    if (tempMetaIndex < 0) {
                        break;
                    }
                    String metaString = tempStr.substring(metaIndex, tempMetaIndex);
                    if ((metaString.toLowerCase().indexOf("http-equiv") > 0) && (metaString.toLowerCase().indexOf("content-type") > 0)) {
                        tempEncIndex = metaString.toLowerCase().indexOf("charset=");
                        if (tempEncIndex > 0) {
                            tempMetaIndex = metaString.indexOf("\"", tempEncIndex);
                            if (tempMetaIndex > 0) {
                                foundEnc = metaString.substring(tempEncIndex + "charset=".length(), tempMetaIndex).trim();
                            }
                        }
                    }
                    metaIndex = lowerCaseString.indexOf("<meta", metaIndex + 1);
                }

                // handle plain text
                if (foundEnc.equals("") && tempStr.indexOf("LorvoriaSetting:PlainText=true") == -1) {
                    //use UTF8 if no encoding found from meta
                    foundEnc = "UTF8";
                }

                //if found encoding, then re-read using it
                if (!foundEnc.equals("")) {
                    // Re-reads the file in the found charset. Lines are joined with one space, so
                    // line breaks turn into spaces in this copy.
                    FileInputStream fis = new FileInputStream(System.getProperty("user.home") + "\\eljtempclip.htm");
                    InputStreamReader isr;
                    try {
                        isr = new InputStreamReader(fis, foundEnc);
                    }
                    catch (java.io.UnsupportedEncodingException uee) {
                        // Closes the stream before rethrowing; the outer catch then deletes both
                        // temporary files and html keeps its previous value.
                        fis.close();
                        throw uee;
                    }
                    BufferedReader buffReader = new BufferedReader(isr);
                    sb = new StringBuffer();
                    tempStr = "";
                    String currentLine = "";

                    // read all file contents to a stringbuffer
                    while ((currentLine = buffReader.readLine()) != null) {
                        sb.append(currentLine);
                        sb.append(' ');
                    }

                    buffReader.close();
                    localEnc = foundEnc;
                }
                // localEnc is set only when the file was re-read, so this.encoding follows the
                // charset actually used for decoding; otherwise the earlier value stays.
                if (!localEnc.equals("")) {
                    this.encoding = localEnc;
                }


                // The result lives in html for getHtmlData; paste itself hands nothing back to the
                // caller.
                html = processSource(sb.toString());

            }

            else {
                // Any exit status other than 1 leaves html as it was before this call.
                System.err.println("Paste operation failed.");
            }

            // delete clipboard.exe
            File clip = new File(System.getProperty("user.home") + "\\clipboard.exe");
            // The same two deletions run on this normal path and in the catch below after any
            // exception.
            clip.delete();

            // delete the temporary html file
            clip = new File(System.getProperty("user.home") + "\\eljtempclip.htm");
            clip.delete();
        }

        catch (Exception e) {
            e.printStackTrace();
            // delete clipboard.exe
            File clip = new File(System.getProperty("user.home") + "\\clipboard.exe");
            clip.delete();

            // delete the temporary html file
            clip = new File(System.getProperty("user.home") + "\\eljtempclip.htm");
            clip.delete();
        }

        return false;
    }

    /**
     * Strips the Lorvoria settings from the clipboard source and cleans it.
     *
     * @param source the clipboard source
     * @return the cleaned html
     */
    private String processSource (String source) {

        // An empty source is returned as is, so html becomes the empty string.
        if (!source.equalsIgnoreCase("")) {

            if (source.indexOf("LorvoriaSetting:SourceURL:") > -1) {
                // Expects "LorvoriaSetting:SourceURL:<url>##<content>" at the very start. The marker
                // length is cut from position 0, and a missing "##" makes substring throw.
                String rest = source.substring("LorvoriaSetting:SourceURL:".length());
                // For "LorvoriaSetting:SourceURL: /docs/a.htm ##<b>x</b>" sourceUrl becomes
                // "/docs/a.htm" after trim and source becomes "<b>x</b>".
                sourceUrl = rest.substring(0, rest.indexOf("##"));
                sourceUrl = sourceUrl.trim();
                source = rest.substring(rest.indexOf("##") + 2);
            }

            // Office markup goes to WordImporter only when the namespace string is present and
            // os.name contains "windows"; otherwise it takes the generic path below.
            if ((source.indexOf("urn:schemas-microsoft-com:office:word") != -1) && (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0)){

                wordDetected = true;

                int response;

                // Offline mode takes precedence over importOption and discards styles without
                // asking.
                if (handler.isOffline() || (importOption.equalsIgnoreCase("clean"))){
                    /* Discard styles */
                    response = JOptionPane.NO_OPTION;
                }
                else if(importOption.equalsIgnoreCase("merge")){
                    /* Merge styles */
                    response = JOptionPane.YES_OPTION;
                }
                else{
                    // Closing the dialog returns CLOSED_OPTION, which is not YES_OPTION, so it is
                    // treated like No and styles are discarded.
                    response = JOptionPane.showConfirmDialog(parentFrame, Languages.getString(62), Languages.getString(85), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                }

                // response is reduced to a boolean where true keeps styles; the importer's style
                // block goes to styleRules for the caller, and only its cleaned HTML is tidied.
                WordImporter si = new WordImporter(source, response == JOptionPane.YES_OPTION, encoding);
                styleRules = si.getStyleBlock();

                return tidyHtml(si.getCleanedHtml());
            }
            else {

                // Strips the marker by its length from the start, then escapes the text. & is
                // replaced first, otherwise the &lt; and &gt; produced next would turn into
                // &amp;lt; and &amp;gt;. For "a<b\n" the result is "a&lt;b<br>".
                if (source.indexOf("LorvoriaSetting:PlainText=true") > -1) {
                    source = source.substring("LorvoriaSetting:PlainText=true".length());
                    source = source.replaceAll("&", "&amp;");
                    source = source.replaceAll("<", "&lt;");
                    source = source.replaceAll(">", "&gt;");
                    source = source.replaceAll("\"", "&quot;");
                    source = source.replaceAll("\n", "<br>");
                }
                return tidyHtml(source);
            }

        }

        return source;

    }

    /**
     * Sets tidy's options, removes <tbody> open tags, takes the charset from the first meta
     * content-type tag, and runs the bytes through tidy. It then cuts the output to the
     * startfragment/endfragment section, wraps bare text and resolves relative image paths.
     */
    private String tidyHtml(java.lang.String sourceContent){
        String charset = "";

        // The option calls run on every invocation because tidy is a shared field; the product
        // name is taken from the handler each time.
        tidy.do__2(0);
        tidy.if__5(handler.getProductName());
        tidy.h(true);
        tidy.a(true);
        tidy.b(false);
        tidy.t(true);
        tidy.u(true);
        tidy.a(4);
        tidy.if_(2);
        tidy.for__2(false);
        tidy.f(false);
        tidy.o(false);
        tidy.y(false);
        tidy.if__3(false);
        tidy.goto_(false);
        tidy.null_(false);
        tidy.case_(false);

        tidy.k(false);
        tidy.do__3(false);
        tidy.w(true);
        tidy.else_(false);
        tidy.byte__2(false);
        tidy.void_(false);
        tidy.x(false);
        tidy.new__2(false);
        tidy.c(false);
        tidy.j(false);
        tidy.l(false);
        tidy.q(false);
        tidy.try__2(true);
        tidy.e(false);
        tidy.m(true);
        tidy.int_(false);
        tidy.r(false);

        tidy.n(true);
        tidy.d(true);

        String temp = "";
        // Define temporary flags for fragment
        String strStartFragFlag = new String("<!--startfragment-->");
        String strEndFragFlag = new String("<!--endfragment-->");
        int nStartFrag = -1;
        int nEndFrag = -1;

        // Removes every "<tbody>" opening tag in any letter case, seven characters at a time;
        // "</tbody>" closing tags are left in place.
        while (sourceContent.toLowerCase().indexOf("<tbody>") > -1) {
            sourceContent = sourceContent.substring(0, sourceContent.toLowerCase().indexOf("<tbody>")) + sourceContent.substring(sourceContent.toLowerCase().indexOf("<tbody>") + 7, sourceContent.length());
        }

        //try to get encoding from html meta tag
        String lowerCaseString = sourceContent.toLowerCase();
        int metaIndex = lowerCaseString.indexOf("<meta");
        int tempMetaIndex;
        int tempEncIndex;
        // Same scan as in paste, but on the lowercased text and stopping at the first match, so
        // the charset found here is lowercase and replaces this.encoding for the byte conversions
        // below.
        while (metaIndex >= 0) {
            tempMetaIndex = lowerCaseString.indexOf(">", metaIndex);
            if (tempMetaIndex < 0) {
                break;
            }
            String metaString = lowerCaseString.substring(metaIndex, tempMetaIndex);
            if ((metaString.indexOf("http-equiv") > 0) && (metaString.indexOf("content-type") > 0)) {
                tempEncIndex = metaString.indexOf("charset=");
                if (tempEncIndex > 0) {
                    tempMetaIndex = metaString.indexOf("\"", tempEncIndex);
                    if (tempMetaIndex > 0) {
                        this.encoding = metaString.substring(tempEncIndex + "charset=".length(), tempMetaIndex).trim();
                        break;
                    }
                }
            }
            metaIndex = lowerCaseString.indexOf("<meta", metaIndex + 1);
        }
        ByteArrayInputStream in;

        try {
            in = new ByteArrayInputStream(sourceContent.getBytes(this.encoding));
        }
        catch (Exception e) {
            // An unsupported charset name makes getBytes throw; the platform default is then used
            // for the bytes, while tidy still receives this.encoding.
            System.err.println("Error getting source bytes for word import, using default encoding.");
            e.printStackTrace();
            in = new ByteArrayInputStream(sourceContent.getBytes());
        }

        tidy.try_(this.encoding);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Input and output are in-memory byte streams, passed to tidy together with the handler's
        // settings.
        tidy.if__6(in, out, handler.getSettings());

        try {
            // Decodes the output with the same charset name used for the input, falling back to
            // the platform default if that name is unsupported.
            temp = out.toString(this.encoding);
        }

        catch (Exception e) {
            System.err.println("Error getting source from bytes in word import, using default encoding.");
            e.printStackTrace();
            temp = out.toString();
        }

        // Check for fragment flags
        String tempTest = temp;
        // Both markers must be found past position 0 for the slice to be taken; the slice starts
        // at the start marker and stops before the end marker, and the markers are removed further
        // down.
        nStartFrag = tempTest.toLowerCase().indexOf(strStartFragFlag);
        nEndFrag = tempTest.toLowerCase().indexOf(strEndFragFlag);

        // Check for valid fragment
        if (nStartFrag > 0 && nEndFrag > 0) {
            String tempStr = temp.substring(nStartFrag, nEndFrag);
            // For the fragment "<!--startfragment--><tr><td>1</td></tr>" there is no <table and a
            // <tr is present, so the whole output is kept instead of rows without their table.
            int tableIndex = tempStr.toLowerCase().indexOf("<table");
            // If a row or cell tag comes before the table open tag, use all of the html
            if (tableIndex == -1 ? tempStr.toLowerCase().indexOf("<tr") > -1 : tempStr.toLowerCase().indexOf("<tr") < tableIndex) {
                tempStr = temp;
            } else if (tableIndex == -1 ? tempStr.toLowerCase().indexOf("<td") > -1 : tempStr.toLowerCase().indexOf("<td") < tableIndex) {
                tempStr = temp;
            }
            temp = tempStr;
        }

        // Markers are removed wherever they remain, including when no valid fragment was found or
        // the whole output was kept.
        while (temp.toLowerCase().indexOf(strStartFragFlag) > -1) {
            temp = temp.substring(0, temp.toLowerCase().indexOf(strStartFragFlag)) + temp.substring(temp.toLowerCase().indexOf(strStartFragFlag) + strStartFragFlag.length(), temp.length());
        }

        while (temp.toLowerCase().indexOf(strEndFragFlag) > -1) {
            temp = temp.substring(0, temp.toLowerCase().indexOf(strEndFragFlag)) + temp.substring(temp.toLowerCase().indexOf(strEndFragFlag) + strEndFragFlag.length(), temp.length());
        }
        temp = temp.trim();

        // Provide an empty paragraph after a trailing span
        if (temp.toLowerCase().endsWith("</span>")) {
            temp = temp + "<p></p>";
        }

        // Output with no tag at all is wrapped, so "hello" becomes "<p>hello</p>".
        if (temp.indexOf("<") == -1) {
            temp = "<p>" + temp + "</p>";
        }

        // Image paths are rewritten only for non-office content that came with a SourceURL marker.
        if ((!wordDetected) && (!sourceUrl.equals("")) && (temp.toLowerCase().indexOf("<img") != -1)) {

            String htmlStr;

            // Group 1 is a double-quoted src value; the pattern is case-sensitive, so only a
            // lowercase <img and src= match, and single-quoted or unquoted sources are left alone.
            String patternStr = "<img[^>]*src=\"([^>^\"]*)\"[^>]*>";

            String repStr = "";

            String filename = "";

            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(temp);

            StringBuffer sb = new StringBuffer();

            while (matcher.find()) {

                repStr = matcher.group(0);
                filename = matcher.group(1);

                // Sources starting with "http" and empty ones are kept; others go through
                // URLUtils.resolveUrl with sourceUrl. String.replace changes every occurrence of
                // that text inside the tag, not only the src value.
                if (!filename.startsWith("http") && filename.length() > 0) {
                    repStr = repStr.replace(filename, URLUtils.resolveUrl(sourceUrl, filename));
                }

                // quoteReplacement keeps any $ or \ in the rewritten tag from being read as group
                // references.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(repStr));

            }

            matcher.appendTail(sb);
            htmlStr = sb.toString();
            temp = htmlStr;
        }
        return temp;
    }

    /**
     * The flavor argument is ignored; this gives back whatever paste last stored, or the empty
     * string if no paste produced a result.
     */
    public Object getHtmlData(DataFlavor inFlavor) {
        return html;
    }

    public String getStyleRules() {
        return styleRules;
    }

    /**
     * After paste this is the last charset chosen, which tidyHtml's meta scan may have replaced;
     * WordImport uses it for the insertion.
     */
    public String getEncoding() {
        return encoding;
    }
}
