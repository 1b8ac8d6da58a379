/*
 * Runs one scripted editor command, chosen by an integer code, against the HTML pane and document
 * it is built with. The constructor stores its context and immediately dispatches to one private
 * method, so building the object performs the action. The value field is the command's input and
 * also the callback name: methods strip their extra parts from it before sendResult passes the
 * reply to CallbackUtils.runCallback. The static parse and getActionType turn a
 * "customaction:name:id" string into an EditorEvent that carries the code the constructor expects.
 * Many commands pack several parts into value, split by a fixed separator marker or by ':' and
 * '@@'.
 */
package com.lorvoria.editlive.java2.editor.customaction;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.CallbackUtils;
import com.lorvoria.editlive.java2.editor.EPane;
import com.lorvoria.editlive.java2.editor.LorvoriaEditorKit;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.FilteredHtmlWriter;
import com.lorvoria.editlive.java2.editor.HtmlEditorPane;
import com.lorvoria.editlive.java2.editor.hyperlink.LinkSelection;
import com.lorvoria.editlive.java2.editor.html.HtmlFilter;
import com.lorvoria.editlive.java2.editor.image.ImageSelection;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;
import com.lorvoria.editlive.java2.editor.xml.ui.XmlEditorPane;
import com.lorvoria.editlive.java2.http.HttpFileUploader;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.languages.Languages;
import com.lorvoria.editlive.osx.AppleScriptRunner;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomAction
    {
    private static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.customactions.CustomAction");

    /**
     * Action codes 0 through 17. getActionType maps command names to them, and the constructor's
     * switch dispatches on them.
     */
    private static final int RAISEEVENT = 0;
    private static final int INSERTHYPERLINKATCURSOR = 1;
    private static final int INSERTHTMLATCURSOR = 2;
    private static final int GETDOCUMENT = 3;
    private static final int GETBODY = 4;
    private static final int GETSTYLES = 5;
    private static final int SETDOCUMENT = 6;
    private static final int SETBODY = 7;
    private static final int GETWORDCOUNT = 8;
    private static final int GETCHARCOUNT = 9;
    private static final int SETPROPERTIES = 10;
    private static final int DIALOGPROPERTIES = 11;
    private static final int UPLOADIMAGES = 12;
    private static final int GETCURRENTFILE = 13;
    private static final int ISVALID = 14;
    private static final int GETSELECTEDTEXT = 15;
    private static final int POSTDOCUMENT = 16;
    private static final int SETXMLNODEVALUE = 17;

    /**
     * Pane that owns the caret and selection. The insert and link commands move its caret and
     * selection while they work.
     */
    private HtmlEditorPane textPane;
    /**
     * Document that is read, serialised and rewritten in place by the insert, count and selection
     * commands.
     */
    private LorvoriaHTMLDocument document;
    private int type;
    /**
     * The String parameter, which stays null when the parameter is not a String. It carries the
     * input payload and is also the callback name used by sendResult, so several methods cut it
     * down before replying.
     */
    private String value;
    private EditorCommandHandler handler;
    private EPane pane;
    /**
     * Charset name used only by insertHtmlAtCursor. The empty string selects default URL decoding
     * and the filter's current charset.
     */
    private String secondary = "";

    /**
     * Same as the full constructor with an empty secondary charset, so inserted HTML is decoded
     * with the default charset.
     */
    public CustomAction(int type, Object parameter, HtmlEditorPane textPane, LorvoriaHTMLDocument document, EditorCommandHandler handler, EPane pane)
        {
        this(type, parameter, textPane, document, handler, pane, "");
        }

    /**
     * Runs the action as soon as the object is built; the instance keeps no result afterwards. A
     * code that matches no case, including the -1 that getActionType returns for unknown names,
     * throws IllegalArgumentException.
     */
    public CustomAction(int type, Object parameter, HtmlEditorPane textPane, LorvoriaHTMLDocument document, EditorCommandHandler handler, EPane pane, String secondary)
        {

        if (log.isDebugEnabled())
            {
            log.debug("Custom action: " + parameter);
            }
        this.type = type;
        if (parameter instanceof String)
            {
            value = (String) parameter;
            }
        this.textPane = textPane;
        this.document = document;
        this.handler = handler;
        this.pane = pane;
        //Decoding is done separately for the secondary encoding
        this.secondary = secondary;

        // Each case calls exactly one handler method. Only SETPROPERTIES receives the raw
        // parameter object instead of the String value.
        switch (this.type)
            {
            case RAISEEVENT:
                raiseEvent();
                break;

            case INSERTHYPERLINKATCURSOR:
                insertHyperlinkAtCursor();
                break;

            case INSERTHTMLATCURSOR:
                insertHtmlAtCursor();
                break;

            case GETDOCUMENT:
                getDocument();
                break;

            case GETBODY:
                getBody();
                break;

            case GETSTYLES:
                getStyles();
                break;

            case SETDOCUMENT:
                setDocument();
                break;

            case SETBODY:
                setBody();
                break;

            case GETWORDCOUNT:
                getWordCount();
                break;

            case GETCHARCOUNT:
                getCharCount();
                break;

            case SETPROPERTIES:
                // The original Object is passed through here, so this is the only action that can
                // take a non-String parameter.
                CustomProperties.applyProperties(parameter);
                break;

            case DIALOGPROPERTIES:
                customPropertiesDialog();
                break;

            case UPLOADIMAGES:
                uploadImages();
                break;

            case GETCURRENTFILE:
                getCurrentFile();
                break;

            case ISVALID:
                isValid();
                break;

            case GETSELECTEDTEXT:
                getSelectedText();
                break;

            case POSTDOCUMENT:
                postDocument();
                break;

            case SETXMLNODEVALUE:
                setXmlNodeValue();
                break;

            default:
                throw new IllegalArgumentException("Unsupported custom action type: " + type);

            }
        }

    /**
     * Uploads the local images first. Then, unless value is the literal text "undefined", it
     * dispatches event code 82 with value as its payload. Code 82 is the same code that parse puts
     * on events it creates.
     */
    private void uploadImages()
        {
        handler.uploadLocalImages();
        if (!value.equals("undefined"))
            {
            handler.dispatchEvent(new EditorEvent(this, 82, this.value, 0));
            }
        }

    /**
     * Works in two phases. First it repairs the caret position: it moves a caret found in head
     * into body, and it may wrap bare text in an implied body paragraph in a p element. Then it
     * splits the block around the caret into HTML before and after the caret, places the decoded
     * value between the two halves, runs the result through HtmlFilter and replaces the block with
     * the filtered fragment. Last, it puts the caret back in front of the text that followed it.
     */
    private void insertHtmlAtCursor()
        {
        // This is taken before any caret move. The wrap checks below still use this paragraph even
        // after the caret is moved into body.
        Element startParagraph = document.getParagraphElement(textPane.getCaretPosition());

        // We should not be able to get a head tag, caret should be put in the body tag
        if (startParagraph.getParentElement().getName().equals("head"))
            {
            // The grandparent of a head paragraph is searched for a body child. If there is none,
            // the caret stays where it was.
            Element body = startParagraph.getParentElement().getParentElement();
            Element bodyMaybe = null;
            for (int i = 0; i < body.getElementCount(); i++)
                {
                if (body.getElement(i).getName().equalsIgnoreCase("body"))
                    {
                    bodyMaybe = body.getElement(i);
                    break;
                    }
                }
            if (bodyMaybe != null)
                textPane.setCaretPosition(bodyMaybe.getStartOffset());
            }


        // Any value other than "false", compared without case, allows bare text in an implied body
        // paragraph to be wrapped.
        String encloseSetting = handler.getDocumentSource().getValue("htmlFilter.encloseText");
        if (startParagraph.getName().equalsIgnoreCase(HTML.Tag.IMPLIED.toString()) &&
            (startParagraph.getParentElement().getName().equalsIgnoreCase(HTML.Tag.BODY.toString())) &&
            !encloseSetting.equalsIgnoreCase("false"))
            {
            boolean wrapText = true;
            // Wrapping is skipped when any child element has an attribute whose name is address,
            // pre or blockquote. The break leaves only the inner loop, but once wrapText is false
            // it stays false.
            for (int z = 0; z < startParagraph.getElementCount(); z++)
                {
                Element subElement = startParagraph.getElement(z);
                AttributeSet atts = subElement.getAttributes();
                Enumeration eNum = atts.getAttributeNames();
                while (eNum.hasMoreElements())
                    {
                    Object key = eNum.nextElement();
                    if (key.toString().equalsIgnoreCase("address") || key.toString().equalsIgnoreCase("pre") || key.toString().equalsIgnoreCase("blockquote"))
                        {
                        wrapText = false;
                        break;
                        }
                    }
                }
            if (wrapText)
                {
                try
                    {
                    StringWriter writer = new StringWriter();
                    // Serialises just this paragraph's range so its current markup can be
                    // inspected.
                    FilteredHtmlWriter htmlwriter = new FilteredHtmlWriter(writer, document, startParagraph.getStartOffset(), startParagraph.getEndOffset());
                    htmlwriter.write();
                    String html = writer.toString();
                    // Keeps only what lies between the body start tag and the body end tag. For
                    // example, "<html><body>hello</body></html>" becomes "hello".
                    html = html.substring(html.indexOf(">", html.indexOf("<body")) + 1);
                    html = html.substring(0, html.indexOf("</body"));
                    // Check if the body already contains markup
                    if (html.indexOf(">") >= 0)
                        {
                        try
                            {
                            textPane.setCaretPosition(startParagraph.getEndOffset());
                            }
                        catch (Exception e)
                            {
                            // fall back to adding an empty paragraph after the start element
                            document.insertAfterEnd(startParagraph, "<p></p>");
                            // If the end offset cannot take the caret, an empty paragraph is added
                            // after the element and the caret goes one past its end.
                            textPane.setCaretPosition(startParagraph.getEndOffset() + 1);
                            }
                        }
                    // Paragraph
                    else
                        {
                        // Plain text is rewritten as a real paragraph. The caret is then placed
                        // one before the element's end, which puts it inside the new paragraph.
                        document.setOuterHTML(startParagraph, "<p>" + html.trim() + "</p>");
                        textPane.setCaretPosition(startParagraph.getEndOffset() - 1);
                        }

                    }
                catch (Exception e)
                    {
                    log.error("Caught exception while inserting extra P tag.");
                    e.printStackTrace();
                    }
                }
            }

        try
            {
            //Use a different charset if a secondary is set
            if (secondary.equals(""))
                {
                // Decoding uses the secondary charset when one is set. If that charset is
                // unsupported, the exception goes to the outer catch, which logs it and inserts
                // nothing.
                value = URLUtils.decodeUrl(value);
                }
            else
                {
                value = URLUtils.decodeUrlWithCharset(value, secondary);
                }

            // remember the caret and the text after it
            int savedOffset = textPane.getCaretPosition();
            String token = document.getText(savedOffset, document.getLength() - savedOffset);

            // An implied paragraph is replaced by its parent, so the whole enclosing block is
            // rewritten and setOuterHTML works on a real element.
            Element startElement = document.getParagraphElement(savedOffset);
            if (startElement.getName().equalsIgnoreCase(HTML.Tag.IMPLIED.toString()))
                {
                startElement = startElement.getParentElement();
                }
            boolean isImageAtCaret = false;

            try
                {
                // An image in front of the caret shows as character 160. The split point then
                // steps back one, so the start half stops before the image. At offset 0 the lookup
                // at -1 fails and is ignored by the catch below.
                Element charEle = document.getCharacterElement(savedOffset - 1);
                if (charEle.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG &&
                    document.getText(savedOffset - 1, 1).charAt(0) == (char) 160)
                    {
                    //if an image is just before the caret, move the offset back in front of it
                    isImageAtCaret = true;
                    savedOffset--;
                    }
                }
            catch (Exception e)
                {
                //just ignore, the offset before the caret may be invalid
                log.debug("Couldn't check for image.", e);
                }

            // Writes the block from its start up to the split point. stripOuterTags then removes
            // the wrappers named by the block's ancestors, so only the block's own markup remains.
            StringWriter writer0 = new StringWriter();
            FilteredHtmlWriter htmlwriter0 = new FilteredHtmlWriter(writer0, document,
                startElement.getStartOffset(),
                savedOffset - startElement.getStartOffset());
            htmlwriter0.write();
            String start = FilteredHtmlWriter.stripOuterTags(writer0.toString(),
                FilteredHtmlWriter.getAncestorNames(startElement));
            if (start.startsWith("<"))
                {
                // When the caret sits at the block's start, only the block's opening tag is kept,
                // because there is no text before the caret. Otherwise everything from the last
                // "</" is dropped, so "<p>ab</p>" becomes "<p>ab" and the value lands inside the
                // block.
                if (startElement.getStartOffset() == textPane.getCaretPosition())
                    start = start.substring(0, start.indexOf(">") + 1); //+1 to include the >
                else
                    start = start.substring(0, start.lastIndexOf("</"));
                }

            String imgOpening = "";
            if (isImageAtCaret)
                {
                imgOpening = imgOpening + " ";
                //move past the image again
                savedOffset++;
                }

            StringWriter writer = new StringWriter();
            // Writes from the caret to the block's end, using the same ancestor stripping as the
            // start half.
            FilteredHtmlWriter htmlwriter = new FilteredHtmlWriter(writer, document,
                savedOffset,
                startElement.getEndOffset() - savedOffset);
            htmlwriter.write();
            String end = FilteredHtmlWriter.stripOuterTags(writer.toString(),
                FilteredHtmlWriter.getAncestorNames(startElement));
            if (end.startsWith("<"))
                {
                // Drops the first tag, which is the block reopened by the serialiser. For example,
                // "<p>cd</p>" becomes "cd</p>" and continues the same block.
                end = end.substring(end.indexOf(">") + 1); //+1 to skip the >
                }

            // This lower-case copy is used only for tag searches and is shortened as closing tags
            // are peeled off. start keeps its original case.
            String htmlStart = start.toLowerCase();

            boolean doneResizing = false;
            boolean doneBeginTags = false;

            Vector tags = new Vector();

            //verify close tags for start
            String savedOpen = "";
            // Peels inline closing tags from the end of the start half. For each one it records
            // that tag's latest opening text and cuts the close. It stops at text, an opening tag
            // or a block tag. For example, "<p>a<b>bold</b>" records "<b>" and leaves
            // "<p>a<b>bold".
            while (!doneBeginTags)
                {
                if (htmlStart.endsWith(">"))
                    {
                    if (htmlStart.lastIndexOf('<') == htmlStart.lastIndexOf("</"))
                        {
                        String type = htmlStart.substring(htmlStart.lastIndexOf("</") + 2, htmlStart.length() - 1);

                        HTML.Tag tag = CustomTag.lookup(type);

                        // look for open tag
                        if (tag != null && !tag.isBlock())
                            {
                            // The opening tag text runs from "<type" up to, but not including, its
                            // '>'. The '>' is added back so the entry can be matched against whole
                            // opening tags at the front of the end half.
                            int save = htmlStart.lastIndexOf("<" + type);
                            int next = htmlStart.indexOf(">", htmlStart.lastIndexOf("<" + type));
                            savedOpen = htmlStart.substring(save, next);

                            tags.add(savedOpen + ">");

                            htmlStart = htmlStart.substring(0, htmlStart.lastIndexOf("</"));
                            }
                        else
                            {
                            doneBeginTags = true;
                            }
                        }
                    else
                        {
                        doneBeginTags = true;
                        }
                    }
                else
                    {
                    doneBeginTags = true;
                    }
                }

            //Matching close tags for tags at start, only worry if something is added
            if (!tags.isEmpty())
                {
                String htmlEnd = end.toLowerCase();
                while (!doneResizing)
                    {
                    if (htmlEnd.startsWith("<"))
                        {
                        String test = htmlEnd.substring(0, htmlEnd.indexOf('>')) + ">";
                        if (tags.contains(test))
                            {
                            tags.remove(test);
                            end = end.substring(end.indexOf('>') + 1);
                            htmlEnd = end.toLowerCase();
                            // The tag name ends at the first space, or just before '>' when there
                            // are no attributes. For example, "<b>" gives "b" and the close
                            // "</b>".
                            int space = test.indexOf(" ");
                            if (space == -1)
                                space = test.length() - 1;

                            test = test.substring(1, space);
                            String close = "</" + test + ">";

                            start = start.substring(0, start.toLowerCase().lastIndexOf(close));
                            }
                        else
                            {
                            doneResizing = true;
                            }
                        }
                    else
                        {
                        doneResizing = true;
                        }
                    }
                }

            //Combine all strings
            //drop anything from a closing body tag onwards
            if (value.indexOf("</body") > -1)
                value = value.substring(0, value.indexOf("</body"));

            // The block rebuilt with the value at the caret.
            String display = start + value + end;

            //check for a leading tag
            String regexTag = null;
            // The text inside the first tag, attributes included, for example "p class=x". It is
            // later used to find the rebuilt block in the filter output.
            if (display.charAt(0) == '<' && display.indexOf(">") >= 0)
                {
                regexTag = display.substring(1, display.indexOf(">"));
                }

            // reformatHtml returns a whole document. With a secondary charset, the filter's
            // charset is switched for this one call and then restored.
            HtmlFilter filter = new HtmlFilter(handler);
            String newStart;
            //Use a different charset if a secondary is set
            if (secondary.equals(""))
                {
                newStart = filter.reformatHtml(display);
                }
            else
                {
                String currentEnc = filter.getCharset();
                filter.setCharset(secondary);
                newStart = filter.reformatHtml(display);
                filter.setCharset(currentEnc);
                }
            String newLower = newStart.toLowerCase();
            // By default the range is the whole body content: from just after the body start tag
            // up to "</body".
            int startIndex = newLower.indexOf(">", newLower.indexOf("<body")) + 1;
            int endIndex = newLower.indexOf("</body", startIndex);


            //narrow the range to the leading tag
            if (regexTag != null)
                {
                // The tag name is cut down to the text before any attribute. Names HTML.getTag
                // does not know are searched for as img.
                if (regexTag.indexOf(" ") >= 0)
                    regexTag = regexTag.substring(0, regexTag.indexOf(" "));

                if (HTML.getTag(regexTag) == null)
                    {
                    //treat non html tags as images
                    regexTag = "img";
                    }
                // Moves the range start to the first occurrence of the leading tag, so body
                // content the filter places before it is left out.
                int tempStart = newLower.indexOf("<" + regexTag.toLowerCase());
                if (tempStart >= 0)
                    {
                    startIndex = tempStart;
                    }
                // A block inserted at the start of the element leaves that element empty before
                // it, and the filter drops it: the range then starts at the inserted markup.
                if (value.startsWith("<") && value.length() > 1)
                    {
                    // Takes the name of the value's first tag. For example, "<div class=a>x</div>"
                    // gives "div". A value starting with "</p>" gives an empty name, which the
                    // length check below ignores.
                    String valueTag = value.substring(1).split("[\\s>/]")[0].toLowerCase();
                    int valueStart = newLower.indexOf("<" + valueTag);
                    if (valueTag.length() > 0 && valueStart >= 0 && valueStart < startIndex)
                        {
                        startIndex = valueStart;
                        }
                    }
                int tempEnd;
                //find end index in the document including instances where tags are last
                if (value.trim().endsWith(">"))
                    {
                    // When the value ends with a closing tag, the range end is the later of the
                    // block's last close and the value's last close. This keeps a block inserted
                    // at the block's end inside the range. For example, "<div>x</div>" searches
                    // "</div".
                    if (value.lastIndexOf("</") == value.lastIndexOf('<'))
                        {
                        String endTag = value.substring(value.lastIndexOf("</"), value.lastIndexOf('>')).toLowerCase();
                        tempEnd = Math.max(newLower.lastIndexOf("</" + regexTag.toLowerCase()), newLower.lastIndexOf(endTag));
                        }
                    else
                        {
                        tempEnd = newLower.lastIndexOf("</" + regexTag.toLowerCase());
                        }
                    }
                else
                    {
                    tempEnd = newLower.lastIndexOf("</" + regexTag.toLowerCase());
                    }

                // A leading element the filter dropped leaves no closing tag: the range then runs
                // to the end of the body.
                if (tempEnd >= 0 && (newLower.lastIndexOf("</" + regexTag.toLowerCase()) >= 0 || regexTag.equals("img")))
                    endIndex = tempEnd;
                }

            String newDisplay = newStart.substring(startIndex, endIndex);
            // Replaces the whole block, both halves and the inserted value, in one edit.
            document.setOuterHTML(startElement, newDisplay);

            String currentDocument = document.getText(0, document.getLength());
            // When the caret was at the document end, token is empty, and lastIndexOf("") returns
            // the length, so the caret goes to the end. When token is not found, the caret falls
            // back to the split offset.
            int ind = currentDocument.lastIndexOf(token);
            if (ind >= 0)
                {
                textPane.setCaretPosition(ind);
                }
            else
                {
                textPane.setCaretPosition(savedOffset);
                }
            }
        catch (Exception e)
            {
            log.error("An exception occurred while inserting custom HTML.");
            e.printStackTrace();
            }
        }

    /**
     * Applies the link in value to the selection, or to the whole existing link around the caret.
     * value is the URL-encoded href, optionally followed by "##lorvoria##key=value" pairs that become
     * further attributes of the a tag. When the caret is on an image, nothing is applied.
     */
    private void insertHyperlinkAtCursor()
        {
        log.trace("enter insertHyperlinkAction()");

        boolean imageLink = false;

        // Set this to true if we determine that an image link is being inserted.
        if (document.getCharacterElement(textPane.getCaretPosition()).getName().equalsIgnoreCase(HTML.Tag.IMG.toString()))
            {
            imageLink = true;
            }
        // The original selection is kept so it can be restored when the caret is not inside an
        // existing link.
        int regStart = textPane.getSelectionStart();
        int regEnd = textPane.getSelectionEnd();

        if (regStart == regEnd)
            {
            regStart = textPane.getSelectionStart();
            regEnd = textPane.getSelectionEnd();
            }
        String str = textPane.getSelectedText();

        // Moving the caret collapses the selection; the walks below measure any link around this
        // point.
        textPane.setCaretPosition(regStart);

        SimpleAttributeSet set = new SimpleAttributeSet(textPane.getCharacterAttributes());
        Enumeration eNum = set.getAttributeNames();

        boolean edge = false;
        // forward and backward end up as the two ends of the link run found by the walks. For
        // example, when no anchor is found at regStart, both walks stop at once and both equal
        // regStart, so the original selection is restored.
        int edgeVert = textPane.getCaretPosition();
        // ends of the existing link around the caret
        int forward = 0;
        int backward = edgeVert;

        // The first href seen. Both walks compare against it, so the backward walk follows the
        // href the forward walk found, and a different link next to it counts as an edge.
        String hr = "";

        if (!imageLink)
            {
            // walk forward while the caret stays inside the same link
            while (!edge)
                {
                //reset for each time through loop
                edge = false;
                // Each pass moves one position forward while the character attributes at the caret
                // hold an A with the same href. When a pass makes no move, edgeVert equals earlier
                // and that position becomes forward.
                int earlier = edgeVert;
                SimpleAttributeSet secondary = new SimpleAttributeSet(textPane.getCharacterAttributes());

                Enumeration eNum2 = secondary.getAttributeNames();
                while (eNum2.hasMoreElements())
                    {
                    Object w = eNum2.nextElement();
                    Object lookup = secondary.getAttribute(w);
                    if (w.toString().equalsIgnoreCase(HTML.Tag.A.toString()))
                        {
                        SimpleAttributeSet anchor = (SimpleAttributeSet) lookup;
                        Enumeration eNum3 = anchor.getAttributeNames();
                        while (eNum3.hasMoreElements())
                            {
                            Object test = eNum3.nextElement();
                            if (test.toString().equalsIgnoreCase(HTML.Attribute.HREF.toString()))
                                {
                                if (hr.equals(""))
                                    hr = anchor.getAttribute(test).toString();
                                if (anchor.getAttribute(test).toString().equals(hr))
                                    {
                                    edgeVert = earlier + 1;
                                    }
                                }
                            }
                        }
                    }

                if (edgeVert == earlier)
                    {
                    edge = true;
                    forward = edgeVert;
                    break;
                    }
                else
                    {
                    textPane.setCaretPosition(edgeVert);
                    }
                }
            textPane.setCaretPosition(regStart);
            eNum = new SimpleAttributeSet(textPane.getCharacterAttributes()).getAttributeNames();

            // walk backward while the caret stays inside the same link
            edge = false;
            edgeVert = textPane.getCaretPosition();
            // Mirrors the forward walk, stepping back one position at a time until the href no
            // longer matches. The stopping position becomes backward.
            while (!edge)
                {
                //reset each time and check
                edge = false;
                int earlier = edgeVert;
                SimpleAttributeSet secondary = new SimpleAttributeSet(textPane.getCharacterAttributes());

                Enumeration eNum2 = secondary.getAttributeNames();
                while (eNum2.hasMoreElements())
                    {
                    Object w = eNum2.nextElement();
                    Object lookup = secondary.getAttribute(w);
                    if (w.toString().equalsIgnoreCase("a"))
                        {
                        SimpleAttributeSet anchor = (SimpleAttributeSet) lookup;
                        Enumeration eNum3 = anchor.getAttributeNames();
                        while (eNum3.hasMoreElements())
                            {
                            Object test = eNum3.nextElement();
                            if (test.toString().equalsIgnoreCase(HTML.Attribute.HREF.toString()))
                                {
                                if (hr.equals(""))
                                    hr = anchor.getAttribute(test).toString();
                                if (anchor.getAttribute(test).toString().equals(hr))
                                    {
                                    edgeVert = earlier - 1;
                                    }
                                }
                            }
                        }
                    }

                if (edgeVert == earlier)
                    {
                    edge = true;
                    backward = edgeVert;
                    break;
                    }
                else
                    {
                    textPane.setCaretPosition(edgeVert);
                    }
                }

            // Unequal ends mean an existing link was found. That whole link is selected and its
            // text becomes str.
            if (backward != forward)
                {
                textPane.setSelectionStart(backward + 1); // +1 here because edges included in the calculation
                textPane.setSelectionEnd(forward);
                str = textPane.getSelectedText();
                }
            else
                {
                textPane.setSelectionStart(regStart);
                textPane.setSelectionEnd(regEnd);
                }

            // getSelectedText returns null for an empty selection. In that case the word at the
            // caret is selected, so a bare caret still gets a link.
            if (str == null)
                {
                regStart = textPane.getSelectionStart();
                regEnd = textPane.getSelectionEnd();
                if (regStart == regEnd)
                    {
                    //nothing selected - select word
                    new LorvoriaEditorKit.SelectWordAction().actionPerformed(new ActionEvent(textPane, 1, "selectWordAction"));
                    regStart = textPane.getSelectionStart();
                    regEnd = textPane.getSelectionEnd();
                    }
                str = textPane.getSelectedText();
                }
            }

        // Links are only applied to a non-empty selection that is not on an image.
        if (!imageLink && textPane.getSelectionStart() != textPane.getSelectionEnd())
            {
            Vector tags = new Vector();
            tags.add(HTML.Tag.A);
            SimpleAttributeSet oldattr = new SimpleAttributeSet();
            SimpleAttributeSet attr = new SimpleAttributeSet();
            Hashtable attributes = new Hashtable();
            String oldurl = new String("");
            String tempValue;

            // The href is the part before the first marker. The rest holds the extra attribute
            // pairs.
            if (value.indexOf("##lorvoria##") > -1)
                tempValue = value.substring(0, value.indexOf("##lorvoria##"));
            else
                tempValue = value;

            String url = URLUtils.decodeUrl(tempValue);
            String newText = str;

            // An empty decoded URL leaves the attribute table empty. No attributes are collected
            // from the pairs in that case either.
            if (!url.equals(""))
                {
                //if you're here, you've actually got a new URL - otherwise do nothing

                if (!newText.equals(str))
                    {
                    // replace the link text
                    try
                        {
                        textPane.setSelectionStart(backward + 1);
                        }
                    catch (Exception e)
                        {
                        log.debug("Couldn't set selection start, retrying back one position.");
                        textPane.setSelectionStart(backward);
                        }
                    textPane.setSelectionEnd(forward);
                    textPane.replaceSelection(newText);

                    forward = backward + newText.length() + 1;
                    }

                if (value.indexOf("##lorvoria##") > -1)
                    {
                    // Each pass takes the text between this marker and the next one, or the end,
                    // as one key=value pair. One surrounding single or double quote is removed
                    // from each side of the value. For example, "##lorvoria##target='_blank'" gives
                    // key "target" and value "_blank".
                    while (value.indexOf("##lorvoria##") > -1)
                        {
                        value = value.substring(value.indexOf("##lorvoria##") + "##lorvoria##".length());
                        int pos = value.indexOf("##lorvoria##");
                        if (pos == -1)
                            pos = value.length();

                        String atts = value.substring(0, pos).trim();
                        // Each pair must contain '='. Without it, substring is given -1 and
                        // throws, and nothing in this method catches it.
                        String key = atts.substring(0, atts.indexOf("="));
                        String attributeValue = atts.substring(atts.indexOf("=") + 1);

                        if (attributeValue.startsWith("\"") || attributeValue.startsWith("'"))
                            attributeValue = attributeValue.substring(1);
                        if (attributeValue.endsWith("\"") || attributeValue.endsWith("'"))
                            attributeValue = attributeValue.substring(0, attributeValue.length() - 1);
                        // Keys are the plain String names from the pairs.
                        attributes.put(key, attributeValue);

                        if (value.indexOf("##lorvoria##") > -1)
                            value = value.substring(value.indexOf("##lorvoria##"));
                        }
                    }
                //Set url that comes after the attributes
                attributes.put(HTML.Attribute.HREF, url);
                }

            // The collected attributes are nested under HTML.Tag.A, the form HTMLDocument uses to
            // store a link in character attributes.
            if (attributes.size() > 0)
                {
                Enumeration enum2 = attributes.keys();
                while (enum2.hasMoreElements())
                    {
                    Object key = enum2.nextElement();
                    attr.addAttribute(key, attributes.get(key));
                    attributes.remove(key);
                    }
                oldattr.addAttribute(HTML.Tag.A, attr);
                }

            // With a link run found, the range is backward to forward, without the +1 used above.
            // Otherwise the original selection is restored.
            if (backward != forward && !imageLink)
                {
                textPane.setSelectionStart(backward);
                textPane.setSelectionEnd(forward);
                }
            else
                {
                textPane.setSelectionStart(regStart);
                textPane.setSelectionEnd(regEnd);
                }

            document.removeCharacterAttributes(textPane.getSelectionStart(), textPane.getSelectionEnd(), oldattr, tags);

            document.removeCharacterAttributes(textPane.getSelectionStart(), textPane.getSelectionEnd(), oldattr, tags);
            }
        }

    /**
     * Calls a page function named by value. A String user object runs "name()" through
     * AppleScriptRunner. A JSObject user object evaluates "name();" when isSafari is set and calls
     * it by name otherwise. A null user object does nothing.
     */
    private void raiseEvent()
        {
        // Only a bare identifier may be called. For example, "onSave" passes, but "alert(1)" is
        // refused at '('.
        if (!isFunctionName(value))
            {
            log.debug("Ignoring raise event for invalid function name: " + value);
            return;
            }
        if (handler.getUserObject() instanceof String)
            {
            AppleScriptRunner.runSingleSource(handler, value + "()");
            }
        else
            {
            if (handler.getUserObject() != null)
                {
                JSObject window = (JSObject) handler.getUserObject();
                if (EditorCommandHandler.isSafari)
                    window.eval(value + "();");
                else
                    window.call(value, null);
                }
            else
                {
                log.debug("Ignoring raise event.  We are most likely in the bean.");
                }
            }
        }

    /**
     * Applies Java identifier rules and also rejects identifier-ignorable characters. Null and
     * empty names are false. For example, "my_func1" is true, while "1abc" and "a.b" are false.
     */
    private static boolean isFunctionName(String name)
        {
        if (name == null || name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0)))
            {
            return false;
            }
        for (int i = 1; i < name.length(); i++)
            {
            char c = name.charAt(i);
            if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c))
                {
                return false;
                }
            }
        return true;
        }

    /**
     * value is the callback name, optionally followed by "##lorvoria##true", which uploads local
     * images first. The marker part is removed before the callback runs.
     */
    private void getDocument()
        {

        //check for image upload
        if (value.indexOf("##lorvoria##") >= 0)
            {
            // Everything after the first marker must equal "true", ignoring case, for local images
            // to be uploaded first. "cb<marker>true" uploads, while "cb<marker>yes" does not.
            String imgUrl = value.substring(value.indexOf("##lorvoria##") + "##lorvoria##".length());
            if (imgUrl.equalsIgnoreCase("true"))
                {
                handler.uploadLocalImages();
                }
            }

        // The text is read after the optional upload.
        String htmlDoc = handler.getEditorText();

        // special case for the document, we don't want to send the ##lorvoria## with the code
        if (value.indexOf("##lorvoria##") > -1)
            {
            // Leaves only the callback name, so "cb<marker>true" replies to "cb".
            value = value.substring(0, value.indexOf("##lorvoria##"));
            }
        sendResult(htmlDoc);
        }

    private void getStyles()
        {
        // Replies with getEditorContent, a different handler call from the one getDocument uses.
        sendResult(handler.getEditorContent());
        }

    /**
     * Handles value the same way getDocument does, then replies with only the body's inner HTML.
     */
    private void getBody()
        {
        String htmlDoc;

        //check for image upload
        if (value.indexOf("##lorvoria##") >= 0)
            {
            String imgUrl = value.substring(value.indexOf("##lorvoria##") + "##lorvoria##".length());
            if (imgUrl.equalsIgnoreCase("true"))
                {
                handler.uploadLocalImages();
                }
            }

        htmlDoc = handler.getEditorText();

        // special case for the document, we don't want to send the ##lorvoria## with the code
        if (value.indexOf("##lorvoria##") > -1)
            {
            value = value.substring(0, value.indexOf("##lorvoria##"));
            }

        // The text just read is written back to the editor before the body is cut out.
        handler.setEditorText(htmlDoc);
        // The searches run on a lower-case copy while the cut is made on the original. For
        // example, "<html><BODY class=x>\n<p>Hi</p>\n</body></html>" gives "<p>Hi</p>".
        htmlDoc = htmlDoc.substring(htmlDoc.toLowerCase().indexOf("<body")); //get rid of everything above body.
        htmlDoc = htmlDoc.substring(htmlDoc.toLowerCase().indexOf(">") + 1); //get rid of body tag
        htmlDoc = htmlDoc.substring(0, htmlDoc.toLowerCase().indexOf("</body>")).trim(); //get rid of </body> and newline

        // A body holding only one paragraph with a non-breaking space counts as empty and is sent
        // as "".
        if (htmlDoc.equalsIgnoreCase("<p>&nbsp;</p>") ||
            htmlDoc.equalsIgnoreCase("<p>&#160;</p>"))
            htmlDoc = "";

        sendResult(htmlDoc);
        }

    private void customPropertiesDialog()
        {
        log.debug("Custom properties action");

        String post = "";
        String tagName = null;
        String imgName;
        if (value.indexOf(":") >= 0)
            {
            post = value.substring(0, value.indexOf(":"));
            imgName = value.substring(value.indexOf(":") + 1);
            if (imgName.indexOf("@@") >= 0)
                {
                tagName = imgName.substring(imgName.indexOf("@@") + "@@".length());
                imgName = imgName.substring(0, imgName.indexOf("@@"));
                }
            }
        else
            {
            imgName = value;
            }

        Element imgElement = null;
        Map contentMap = null;

        if (imgName.equalsIgnoreCase("ahref") ||
            imgName.equalsIgnoreCase("aname") ||
            imgName.equalsIgnoreCase("a"))
            {
            // Link kinds read their properties across every selected link element.
            List elements = LinkSelection.getSelectedLinkElements(textPane);
            contentMap = CustomProperties.getRangeProperties(elements, HTML.Tag.A);
            }
        else if (imgName.equalsIgnoreCase("custom"))
            {
            // "custom" reads the selected image's id and passes it, with the handler settings, to
            // getContentProperties.
            Element ele = ImageSelection.getSelectedImage(textPane);
            String id = (String) ele.getAttributes().getAttribute(HTML.Attribute.ID);
            contentMap = CustomProperties.getContentProperties(ele, id, handler.getSettings());
            }
        else
            {
            if (imgName.equalsIgnoreCase("img"))
                {
                imgElement = ImageSelection.getSelectedImage(textPane);
                }
            else
                {
                //we need to do something a little fancy to find Divs, Spans, etc
                //At the position
                int caret = textPane.getCaretPosition();
                // A backward-biased caret belongs to the character before it, so that character is
                // the one inspected.
                if (textPane.getDotBias() == Position.Bias.Backward)
                    {
                    caret--;
                    }

                Element curElement = document.getCharacterElement(caret);
                HTML.Tag customTag = CustomTag.lookup(imgName);
                // A known custom tag stored as an attribute on the character element makes that
                // element the target, and the tag name is recorded. Otherwise parents are searched
                // by name. Reaching null leaves the map null, so only an error is logged.
                if (customTag == null || curElement.getAttributes().getAttribute(customTag) == null)
                    {
                    //let's go up the stack until we find what we're looking for
                    while (curElement != null && !curElement.getName().equalsIgnoreCase(imgName))
                        {
                        curElement = curElement.getParentElement();
                        }
                    }
                else
                    {
                    tagName = customTag.toString();
                    }
                imgElement = curElement;
                }

            if (imgElement != null)
                {
                HTML.Tag tag = null;
                if (tagName != null)
                    {
                    // tagName may come from "@@" in value or from the match above. It is resolved
                    // again here so the properties are read for that tag.
                    tag = CustomTag.lookup(tagName);
                    }

                contentMap = CustomProperties.getElementProperties(imgElement, tag);
                }
            }

        if (contentMap != null)
            {
            // Listeners get event 193 with the property map first. If one consumes it, no callback
            // is sent, and none is sent without a user object either.
            EditorEvent e = new EditorEvent(this, 193, contentMap, -1);
            handler.dispatchEvent(e);
            if (!e.isConsumed())
                {
                if (handler.getUserObject() != null)
                    {
                    // The callback name from before ':' replaces value so sendResult replies to
                    // it.
                    value = post;
                    String content = CustomProperties.formatProperties(contentMap);
                    sendResult(content);
                    }
                }
            }
        else
            {
            log.error("Failed to find attributes for: " + imgName);
            }
        }

    /**
     * Runs the callback named by value with the result as its only argument. Every reply in this
     * class goes through here.
     */
    private void sendResult(String string)
        {
        CallbackUtils.runCallback(handler, value, new String[]{string});
        }

    private void setDocument()
        {
        handler.sendFlagEvent(29);

        //decode with the default encoding
        String defaultEncodeValue = URLUtils.decodeUrl(value);

        // Decodes once with the default charset, so a charset declared inside the content can be
        // read. findCharset also receives the document source's charset.
        String charset = HtmlFilter.findCharset(defaultEncodeValue, handler.getDocumentSource().getCharset());
        if (charset != null)
            {
            try
                {
                // The raw value is decoded again with the charset found. An unsupported charset
                // falls back to the default decoding.
                value = URLUtils.decodeUrlWithCharset(value, charset);
                }
            catch (UnsupportedEncodingException e)
                {
                log.error("Unsupported character encoding.", e);
                value = defaultEncodeValue;
                }
            }
        else
            {
            value = defaultEncodeValue;
            }

        pane.setSourceText(value);
        }

    private void setBody()
        {
        handler.sendFlagEvent(29);

        try
            {
            // Decodes with the handler's encoding and falls back to default decoding if that
            // encoding is unsupported.
            value = URLUtils.decodeUrlWithCharset(value, handler.getEncoding());
            }
        catch (UnsupportedEncodingException e)
            {
            log.error("Unsupported character encoding.", e);
            value = URLUtils.decodeUrl(value);
            }

        pane.setSourceText(value);
        }


    /**
     * Counts the tokens of the document's plain text. Tokens are split on spaces, quotes,
     * whitespace, common punctuation, brackets and non-breaking spaces. For example, "Hello,
     * world!" gives 2 and an empty document gives "0". On an exception nothing is sent.
     */
    private void getWordCount()
        {
        String text = new String();
        try
            {
            //retrieve the text
            int numWords = 0;
            String content = document.getText(0, document.getLength());

            StringTokenizer tokens = new StringTokenizer(content, " \"\t\n\r\f.,()?!:;[]{}" + Character.toString((char) 160));
            while (tokens.hasMoreTokens())
                {
                tokens.nextToken();
                numWords++;
                }
            String total = "" + numWords;
            sendResult(total);
            }
        catch (Exception e)
            {
            System.err.println("Exception while trying in Custom Action Word Count.");
            e.printStackTrace();
            }
        }

    /**
     * Adds up token lengths using the same delimiters as the word count, so separators are not
     * counted. For example, "Hello, world!" gives 10.
     */
    private void getCharCount()
        {
        try
            {
            int charCount = 0;
            String content = document.getText(0, document.getLength());

            StringTokenizer tokens = new StringTokenizer(content, " \"\t\n\r\f.,()?!:;[]{}" + Character.toString((char) 160));
            while (tokens.hasMoreTokens())
                {
                charCount += tokens.nextToken().length();
                }
            String total = "" + charCount;
            sendResult(total);
            }
        catch (Exception e)
            {
            System.err.println("Exception while trying in Custom Action Char Count.");
            e.printStackTrace();
            }
        }

    private void getCurrentFile()
        {
        // A missing file URL is sent as "", so the callback always receives a string.
        String curFile = handler.getFileUrl();
        if (curFile == null)
            {
            curFile = "";
            }
        sendResult(curFile);
        }

    private void isValid()
        {
        // Only XML panes reply, with "true" or "false" from hasNoErrors. Other panes send no
        // callback.
        if (pane instanceof XmlEditorPane)
            {
            XmlEditorPane xepane = (XmlEditorPane) pane;
            sendResult(String.valueOf(xepane.hasNoErrors()));
            }
        }

    private void setXmlNodeValue()
        {
        // value is "nodeName##lorvoria##encodedValue"; only the value part is decoded.
        int pos = value.indexOf("##lorvoria##");
        // value must contain the marker. Without it pos is -1, substring throws, and nothing here
        // catches it.
        String nodeName = value.substring(0, pos);
        String nodeValue = value.substring(pos + "##lorvoria##".length());
        try
            {
            nodeValue = URLUtils.decodeUrlWithCharset(nodeValue, handler.getEncoding());
            }
        catch (UnsupportedEncodingException e)
            {
            // An unsupported encoding is logged and the value is decoded with the default charset
            // instead.
            log.error("Unsupported encoding: " + handler.getEncoding());
            nodeValue = URLUtils.decodeUrl(nodeValue);
            }
        handler.getXmlDocument().setNodeValue(nodeName, nodeValue);
        }

    /**
     * value is "docName##lorvoria##url##lorvoria##returnType", with "##lorvoria##callbackName" added for
     * the callback type. The url is resolved against the page URL, so relative paths work. Any
     * return type other than saveToDisk or callback only posts.
     */
    private void postDocument()
        {
        //Grab elements from the value
        int pos = value.indexOf("##lorvoria##");
        // The first two markers are required. The third is only there for the callback type. For
        // example, "doc<marker>/save<marker>saveToDisk" gives docName "doc", postUrl "/save" and
        // retType "saveToDisk".
        String docName = value.substring(0, pos);
        int start = pos + "##lorvoria##".length();
        pos = value.indexOf("##lorvoria##", start);
        String postUrl = value.substring(start, pos);
        start = pos + "##lorvoria##".length();
        pos = value.indexOf("##lorvoria##", start);
        String retType;
        if (pos >= 0)
            {
            retType = value.substring(start, pos);
            }
        else
            {
            retType = value.substring(start);
            }

        postUrl = URLUtils.resolveUrl(handler.getPageUrl().toString(), postUrl);

        // The pane's current source text is uploaded under docName.
        String content = pane.getSourceText();

        HttpFileUploader uploader = new HttpFileUploader(postUrl, handler);
        boolean success = uploader.uploadData(content, docName);

        // On success the raw response bytes are written to a file the user picks in a save dialog.
        // Cancelling leaves the name or directory null, so nothing is written. A failed upload
        // shows the response code and URL instead.
        if (retType.equalsIgnoreCase("saveToDisk"))
            {
            if (success)
                {
                byte[] data = uploader.getResponseBody();
                FileDialog fdg = new FileDialog(JOptionPane.getFrameForComponent(pane), Languages.getString(1111), FileDialog.SAVE);
                // The file dialog blocks until it is closed, so the file name is read after the
                // user chooses.
                fdg.show();
                String name = fdg.getFile();
                String dir = fdg.getDirectory();
                if (name != null && dir != null)
                    {
                    try
                        {
                        // The stream is closed in finally, so it is released even when the write
                        // fails. The failure is then reported in the catch below.
                        OutputStream out = new FileOutputStream(new File(dir, name));
                        try
                            {
                            out.write(data);
                            out.flush();
                            }
                        finally
                            {
                            out.close();
                            }
                        }
                    catch (Exception e)
                        {
                        log.error("Failed to save response.", e);
                        JOptionPane.showMessageDialog(pane, Languages.getString(20), Languages.getString(68), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            else
                {
                int response = uploader.getResponseCode();
                JOptionPane.showMessageDialog(pane, Languages.getString(312, new String[]{String.valueOf(response), postUrl}), Languages.getString(68), JOptionPane.ERROR_MESSAGE);
                }
            }
        else if (retType.equalsIgnoreCase("callback"))
            {
            // The callback name is whatever follows the last marker. For example,
            // "doc##lorvoria##/save##lorvoria##callback##lorvoria##done" calls "done".
            value = value.substring(value.lastIndexOf("##lorvoria##") + "##lorvoria##".length());
            sendResult(uploader.getResponseText());
            }
        }


    /**
     * Checks if issue string contains proper prefix ("customaction:")
     * returns an editor event using the action type and value from the issue
     */
    public static EditorEvent parse(Object source, String issue)
        {
        // A string without the prefix gives null, not an event.
        if (!issue.startsWith("customaction:"))
            {
            return null;
            }
        try
            {
            issue = issue.substring("customaction:".length());
            // The split is at the first ':' after the prefix, so the id may itself contain ':'.
            // For example, "customaction:getbody:cb" gives command 4 and id "cb". With no second
            // ':' the substring throws and the method returns null.
            String id = issue.substring(issue.indexOf(":") + 1);
            issue = issue.substring(0, issue.indexOf(":"));
            int command = getActionType(issue);
            // Unknown names produce command -1 here, and the constructor rejects that code.
            return new EditorEvent(source, 82, id, command);
            }
        catch (Exception e)
            {
            log.debug("Failed to parse custom action: " + issue, e);
            return null;
            }
        }

    /**
     * Names are compared without case. Any other name returns -1.
     */
    public static int getActionType(String command)
        {
        if (command.equalsIgnoreCase("inserthtmlatcursor"))
            return INSERTHTMLATCURSOR;
        if (command.equalsIgnoreCase("inserthyperlinkatcursor"))
            return INSERTHYPERLINKATCURSOR;
        if (command.equalsIgnoreCase("raiseevent"))
            return RAISEEVENT;
        if (command.equalsIgnoreCase("getdocument"))
            return GETDOCUMENT;
        if (command.equalsIgnoreCase("getstyles"))
            return GETSTYLES;
        if (command.equalsIgnoreCase("getbody"))
            return GETBODY;
        if (command.equalsIgnoreCase("setdocument"))
            return SETDOCUMENT;
        if (command.equalsIgnoreCase("setbody"))
            return SETBODY;
        if (command.equalsIgnoreCase("getwordcount"))
            return GETWORDCOUNT;
        if (command.equalsIgnoreCase("getcharcount"))
            return GETCHARCOUNT;
        if (command.equalsIgnoreCase("setproperties"))
            return SETPROPERTIES;
        if (command.equalsIgnoreCase("custompropertiesdialog"))
            return DIALOGPROPERTIES;
        if (command.equalsIgnoreCase("uploadImages"))
            return UPLOADIMAGES;
        if (command.equalsIgnoreCase("getcurrentfile"))
            return GETCURRENTFILE;
        if (command.equalsIgnoreCase("isvalid"))
            return ISVALID;
        if (command.equalsIgnoreCase("getselectedtext"))
            return GETSELECTEDTEXT;
        if (command.equalsIgnoreCase("postdocument"))
            return POSTDOCUMENT;
        if (command.equalsIgnoreCase("setxmlnodevalue"))
            return SETXMLNODEVALUE;
        return -1;
        }

    private void getSelectedText()
        {
        // A non-empty selection is written as HTML. The wrappers of the caret's paragraph and its
        // ancestors are stripped so only the inner markup is sent. An empty selection replies with
        // "". An exception is printed and sends no reply.
        if (textPane.getSelectionStart() != textPane.getSelectionEnd())
            {
            try
                {
                Element para = document.getParagraphElement(textPane.getCaretPosition());
                StringWriter writer = new StringWriter();
                FilteredHtmlWriter htmlwriter = new FilteredHtmlWriter(writer, document, textPane.getSelectionStart(),
                    textPane.getSelectionEnd() - textPane.getSelectionStart());
                htmlwriter.write();
                String html = writer.toString();
                List parTags = FilteredHtmlWriter.getAncestorNames(para);
                // The paragraph's own name is added so its wrapper is stripped together with its
                // ancestors'.
                parTags.add(para.getName());
                html = FilteredHtmlWriter.stripOuterTags(html, parTags);
                sendResult(html);
                }
            catch (Exception e)
                {
                e.printStackTrace();
                }
            }
        else
            {
            sendResult("");
            }
        }
    }
