/*
 * Runs a full clipboard import when constructed: a ClipboardSource pastes and cleans the HTML, and
 * the imported style rules are narrowed to selectors the pasted markup uses and the document
 * lacks. The HTML is then trimmed and handed to a CustomAction for insertion. The handler's
 * encoding is switched to the clipboard's for that step and put back afterwards.
 */
package com.lorvoria.editlive.java2.editor.wordimport;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.LorvoriaStyleSheet;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.customaction.CustomAction;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.text.Style;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WordImport {

    private static Log log =
            LogFactory.getLog("com.lorvoria.editlive.java2.editor.wordimport.WordImport");

    public WordImport(EPane ePane, HtmlEditorPane htmlPane, HTMLEditorKit htmlKit, LorvoriaHTMLDocument htmlDoc, EditorCommandHandler edCommand) {

        log.trace("enter WordImport(EPane ePane, JTextPane htmlPane, HTMLEditorKit htmlKit, HTMLDocument htmlDoc, EditorCommandHandler edCommand)");

        // The document source's wordImport.styleOption value becomes ClipboardSource's import
        // option: clean, merge, or anything else to ask the user.
        ClipboardSource cbs = new ClipboardSource(JOptionPane.getFrameForComponent(ePane), edCommand, edCommand.getDocumentSource().getValue("wordImport.styleOption"));
        cbs.paste();

        if (cbs.getStyleRules() != null) {
            String styleBlock = cbs.getStyleRules();
            String cbHtml = cbs.getHtmlData(null).toString();
            // Rules are parsed into a separate sheet so they can be filtered before anything
            // reaches the document's sheet outS.
            LorvoriaStyleSheet inS = new LorvoriaStyleSheet(null);
            StyleSheet outS = htmlDoc.getStyleSheet();

            inS.addRule(styleBlock);

            StringBuffer styleStringBuffer;

            Enumeration enum2;
            Enumeration enum3;

            java.util.Vector v = new java.util.Vector();

            // exp matches each opening tag not starting with '/', with group 1 as the tag name;
            // exp2 finds a class attribute whose closing quote matches its opening one. For <p
            // class="intro" id="a"> the list gets "p.intro", and a plain <td> adds "td".
            Pattern exp = Pattern.compile("<([^/][^>\\s]*)[^>]*>");
            Pattern exp2 = Pattern.compile("\\sclass=([\"|']?)([^>\"]*?)(\\1)[\\s|>]");
            Matcher m = exp.matcher(cbHtml);
            Matcher m2;

            while (m.find()){
                m2 = exp2.matcher(m.group());
                if (m2.find()){
                    v.add(new String(new StringBuffer().append(m.group(1)).append(".").append(m2.group(2)).toString()).toLowerCase());
                }
                else{
                    v.add(new String(m.group(1)).toLowerCase());
                }
            }

            // Selectors the document already defines are taken out of v, so the document's own
            // rules for them stay in force.
            enum2 = outS.getStyleNames();
            while (enum2.hasMoreElements()){
                // Every equal entry is dropped, so a selector used by several tags does not
                // remain after this pass.
                v.removeAll(java.util.Collections.singleton(enum2.nextElement().toString().toLowerCase()));
            }

            enum3 = inS.getStyleNames();

            Object curStyle;
            // An imported style whose name is not left in v is removed, keeping only rules for tag
            // or tag.class pairs that appear in the pasted HTML.
            while (enum3.hasMoreElements()){
                curStyle = enum3.nextElement();
                if (!v.contains(curStyle.toString())){
                    inS.removeStyle(curStyle.toString());
                }
            }

            inS.removeStyle("default");

            styleStringBuffer = new StringBuffer();

            Enumeration names = inS.getStyleNames();
            while (names.hasMoreElements()) {
                String key = String.valueOf(names.nextElement());
                Style item = inS.getStyle(key);

                // Each remaining style is written as key{ with one attribute:value; line per
                // attribute and a closing }, with no separator between rules; the name attribute
                // is skipped because it holds the style's own name rather than a property.
                styleStringBuffer.append(key).append("{\n");

                Enumeration itemEnum = item.getAttributeNames();

                while (itemEnum.hasMoreElements()) {
                    Object attKey = itemEnum.nextElement();
                    if (!attKey.toString().equalsIgnoreCase("name")) {
                        styleStringBuffer.append(attKey).append(":");
                        styleStringBuffer.append(item.getAttribute(attKey)).append(";\n");
                    }
                }
                styleStringBuffer.append("}");
            }

            String importString = styleStringBuffer.toString();
            ePane.addStyles(importString,true);
        }

        // Deletes any selected text first so the pasted HTML takes its place.
        if (htmlPane.getSelectionStart() != htmlPane.getSelectionEnd()) {
            htmlPane.replaceSelection("");
        }

        String cbHtml = cbs.getHtmlData(null).toString();

        // Keeps only what follows the '>' of the <body tag; a closing </body> and anything after
        // it stay in the string, and the match is case-sensitive.
        if (cbHtml.indexOf("<body") > -1){
            cbHtml = cbHtml.substring(cbHtml.indexOf(">", cbHtml.indexOf("<body")) + 1, cbHtml.length()).trim();
        }

        // Removes the first opening tag and the first </p>, so "<p>a</p><p>b</p>" becomes
        // "a<p>b</p>" and the first paragraph's text is inserted without its own wrapper.
        if (cbHtml.startsWith("<p")){
            cbHtml = cbHtml.substring(cbHtml.indexOf(">") + 1);
            if (cbHtml.indexOf("</p>") > -1){
                cbHtml =  cbHtml.substring(0, cbHtml.indexOf("</p>")) + cbHtml.substring(cbHtml.indexOf("</p>") + "</p>".length(), cbHtml.length());
            }
        }

        // The clipboard's encoding is set on the handler only while the CustomAction is built, and
        // the earlier value is restored right after.
        String prevEnc = edCommand.getEncoding();
        edCommand.setEncoding(cbs.getEncoding());
        String ourCBHTML = URLUtils.encodeUrl(cbHtml, null, cbs.getEncoding());

        CustomAction cusActionObject = new CustomAction(2, ourCBHTML, htmlPane, htmlDoc, edCommand, ePane, cbs.getEncoding());

        edCommand.setEncoding(prevEnc);
    }
}
