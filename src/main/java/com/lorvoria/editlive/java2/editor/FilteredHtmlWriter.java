package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.xmlconfig.XMLConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;

/**
 * HTML writer that writes no indentation and no wrapped lines, maps CSS
 * attributes back onto HTML tags where the tags already cover them and
 * keeps track of the open inline tags so they can be closed and reopened.
 */
public class FilteredHtmlWriter extends HTMLWriter
{
    /**
     * Reused as the target set when writeEmbeddedTags converts attributes, so its content is only
     * valid until the next such call.
     */
    private MutableAttributeSet htmlAttributes = new SimpleAttributeSet();
    /**
     * Shared by writeAttributes and by convertToHTML with a null target. Each clears it first, so
     * a set returned from convertToHTML(attr, null) is only valid until the next writeAttributes
     * call.
     */
    private MutableAttributeSet scratchAttributes = new SimpleAttributeSet();
    /**
     * openTags and openTagAttributes are parallel stacks: index i of both belongs to the same open
     * tag, so they must always be pushed and removed together. writeEmbeddedTags never pushes a
     * tag that is already there, so each tag appears at most once.
     */
    private Vector openTags = new Vector(10);
    private Vector openTagAttributes = new Vector(10);
    /**
     * Refilled on every closeOutUnwantedEmbeddedTags call with the open tags that have to be
     * dropped.
     */
    private Vector tagsToClose = new Vector(10);
    /**
     * Set only by startTag on Java 1.4.2 and newer. Cleared by the end of a PRE element and by write().
     */
    private boolean inPreformatted = false;
    private XMLConfig filterConfig;

    public FilteredHtmlWriter(Writer writer, HTMLDocument htmlDoc)
    {
        super(writer, htmlDoc);
    }

    public FilteredHtmlWriter(Writer writer, HTMLDocument htmlDoc, int startOffset, int numCharacters)
    {
        super(writer, htmlDoc, startOffset, numCharacters);
    }

    public FilteredHtmlWriter(Writer writer, HTMLDocument htmlDoc, int startOffset, int numCharacters,
        XMLConfig filterConfig)
    {
        super(writer, htmlDoc, startOffset, numCharacters);
        this.filterConfig = filterConfig;
    }

    /**
     * Always passes false, so no caller can switch line wrapping back on.
     */
    protected void setCanWrapLines(boolean newValue)
    {
        super.setCanWrapLines(false);
    }

    protected void writeLineSeparator() throws IOException
    {
        // lines are never wrapped, so a separator is only written inside pre-formatted text.
        if (inPreformatted)
        {
            super.writeLineSeparator();
        }
    }

    /**
     * Together with the empty indent(), this keeps any indentation out of the output.
     */
    protected int getIndentLevel()
    {
        return 0;
    }

    protected void indent() throws IOException
    {
    }

    /**
    * Writes all the attributes of the given element.  If any
    * styles were specified as attributes, translate them to
    * HTML styles.
    */
    protected void writeAttributes(AttributeSet attr) throws IOException
    {
        // Cleared first because mapCssToHtml only adds entries; otherwise attributes left from an
        // earlier element would be written again.
        scratchAttributes.removeAttributes(scratchAttributes);
        mapCssToHtml(attr, scratchAttributes);
        // write remaining attributes
        Enumeration names = scratchAttributes.getAttributeNames();
        while (names.hasMoreElements())
        {
            Object name = names.nextElement();
            // Tag keys, StyleConstants keys and the ENDTAG marker are internal entries, not markup
            // attributes.
            if (!(name instanceof HTML.Tag) &&
                    !(name instanceof StyleConstants) &&
                    !((name == HTML.Attribute.ENDTAG)))
            {
                StringBuffer buff = new StringBuffer(" ");
                buff.append(name);
                buff.append("=\"");

                // HREF and SRC keep their raw ampersands only when both XML and XHTML output are
                // off. For example, a.cgi?x=1&y=2 is written as is; in every other case the value
                // is escaped.
                if( (name == HTML.Attribute.HREF || name == HTML.Attribute.SRC) &&
                                    filterConfig != null &&
                                    filterConfig.getValue("htmlFilter.outputXML").
                                        toString().equalsIgnoreCase("false") &&
                                    filterConfig.getValue("htmlFilter.outputXHTML").
                                        toString().equalsIgnoreCase("false")
                                    )
                {
                    appendQuotedUrl(scratchAttributes.getAttribute(name).toString(), buff);
                }
                else
                {
                    EditorCommandHandler.escapeHtml(scratchAttributes.getAttribute(name).toString(), buff);
                }
                buff.append("\"");
                write(buff.toString());
            }
        }
    }

    /**
     * Appends a URL for use inside a double-quoted attribute, leaving
     * ampersands as they are and encoding only the quote character.
     */
    private static void appendQuotedUrl(String url, StringBuffer buff)
    {
        // Only the double quote is encoded, so a"b becomes a&quot;b and the value cannot end the
        // attribute early.
        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            if (c == '"')
            {
                buff.append("&quot;");
            }
            else
            {
                buff.append(c);
            }
        }
    }
    
    /**
     * Writes a start tag for each inline tag in attr that is not already open, and pushes it onto
     * the open-tag stacks. A tag already on the stack is skipped whatever its attributes are now.
     */
    protected void writeEmbeddedTags(AttributeSet attr) throws IOException
    {
        AttributeSet iattr = convertToHTML(attr, htmlAttributes);
        Enumeration names = iattr.getAttributeNames();
        while (names.hasMoreElements())
        {
            Object name = names.nextElement();
            if (name instanceof HTML.Tag)
            {
                HTML.Tag tag = (HTML.Tag) name;
                // Don't write out the form tag.
                if (tag != HTML.Tag.FORM)
                {
                    //only write out the tag if it is not already in the stack
                    if (!openTags.contains(tag))
                    {
                        write('<');
                        write(tag.toString());
                        Object o = iattr.getAttribute(tag);
                        if (o != null && o instanceof AttributeSet)
                        {
                            // The tag's own attributes go through writeAttributes, so any CSS
                            // entries in them come out as a style attribute as well.
                            writeAttributes((AttributeSet) o);
                        }
                        write('>');
                        // remember the tag and its attributes so it can be closed later
                        openTags.addElement(tag);
                        // The original attribute object is stored, not the converted set.
                        // isTagChanged compares against it later to decide whether the tag must be
                        // closed.
                        openTagAttributes.addElement(o);
                    }
                }
            }
        }
    }

    /**
    * Marks the start of pre-formatted text when running on Java 1.4.2 or newer,
    * then writes the start tag.
    **/
    public void startTag(Element elem) throws IOException, BadLocationException
    {
        // Only from this version on is inPreformatted ever set. On older versions
        // writeLineSeparator writes nothing, even inside PRE.
        if ((EditorCommandHandler.javaMajorVersion > 1) || (EditorCommandHandler.javaMinorVersion > 4)
            || ((EditorCommandHandler.javaVersionParts.length >= 3) // Java version 1.4.2
            && (EditorCommandHandler.javaVersionParts[2] == 2)
            && (EditorCommandHandler.javaMinorVersion == 4)
            && (EditorCommandHandler.javaMajorVersion == 1)))
        {
            Object nameAttribute = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
            HTML.Tag name;
            if (nameAttribute instanceof HTML.Tag)
            {
                name = (HTML.Tag) nameAttribute;
            }
            else
            {
                name = null;
            }
            if (name == HTML.Tag.PRE)
            {
                inPreformatted = true;
            }
        }

        super.startTag(elem);
    }

    /**
     * Clears the pre-formatted flag when a PRE element ends, then writes the end tag.
     * @param elem
     * @throws IOException
     */
    protected void endTag(Element elem) throws IOException
    {
        // Synthesized elements get no end tag. Returning here also leaves inPreformatted
        // untouched.
        if (synthesizedElement(elem))
            return;

        // Cleared on every Java version, even though it is only set from 1.4.2 on.
        if (matchNameAttribute(elem.getAttributes(), HTML.Tag.PRE))
        {
            inPreformatted = false;
        }

        super.endTag(elem);
    }

    /**
     * Copies the attributes into the given set (or the scratch set when it is
     * null). CSS attributes that HTML tags of the set don't already cover are
     * gathered into a single style attribute.
     */
    AttributeSet convertToHTML(AttributeSet attr, MutableAttributeSet to)
    {
        if (to == null)
            to = scratchAttributes;  // use the scratch
        // Emptied first because the mapping only adds, and the target may be a reused set.
        to.removeAttributes(to);
        mapCssToHtml(attr, to);
        return to;
    }

    /**
     * Copies from into to. A CSS attribute is dropped when an HTML tag in from already expresses
     * the same value. The remaining CSS attributes are joined into one style string, and other
     * attributes are copied as they are, except for the strong and em keys, which become tags. A
     * null source leaves to unchanged.
     */
    private static void mapCssToHtml(AttributeSet from, MutableAttributeSet to)
    {
        if ( from == null )
            return;

        boolean copyAttr;
        Enumeration names = from.getAttributeNames();
        String style = "";
        while (names.hasMoreElements())
        {
            Object name = names.nextElement();
            copyAttr = true;

            // The font-related CSS values are only dropped when a FONT tag is present and its
            // matching attribute has the same value, compared ignoring case. For example, a CSS
            // color red with a FONT color of RED is dropped.
            if ((name == CSS.Attribute.FONT_SIZE)
                || (name == CSS.Attribute.FONT_FAMILY)
                || (name == CSS.Attribute.FONT_STYLE)
                || (name == CSS.Attribute.COLOR))
            {
                AttributeSet fontAttr =
                    (AttributeSet) from.getAttribute(HTML.Tag.FONT);

                if (fontAttr != null)
                {
                    if ((name == CSS.Attribute.FONT_SIZE) &&
                        (fontAttr.
                             getAttribute(
                                     HTML.Attribute.SIZE) != null) &&
                            fontAttr.
                                getAttribute(
                                      HTML.Attribute.SIZE).
                                    toString().
                                        equalsIgnoreCase(
                                            from.getAttribute(name).
                                                      toString()))
                    {
                        copyAttr = false;
                    }
                    else if ((name == CSS.Attribute.FONT_FAMILY) &&
                             (fontAttr.
                                  getAttribute(
                                          HTML.Attribute.FACE) != null) &&
                             (fontAttr.
                                  getAttribute(
                                          HTML.Attribute.FACE).
                                      toString().
                                          equalsIgnoreCase(
                                             from.getAttribute(name).
                                                       toString())))
                    {
                        copyAttr = false;
                    }
                    else if (((name == CSS.Attribute.FONT_STYLE) &&
                              (fontAttr.
                                   getAttribute(
                                        HTML.Attribute.STYLE) != null) &&
                              fontAttr.
                                  getAttribute(
                                        HTML.Attribute.STYLE).
                                      toString().
                                          equalsIgnoreCase(
                                              from.getAttribute(name).
                                                    toString())) ||
                                ((name == CSS.Attribute.FONT_STYLE) && from.
                                    getAttribute(HTML.Tag.I) != null))
                    {
                        copyAttr = false;
                    }
                    else if ((name == CSS.Attribute.COLOR) &&
                             (fontAttr.
                                  getAttribute(
                                        HTML.Attribute.COLOR) != null) &&
                             fontAttr.
                                 getAttribute(
                                     HTML.Attribute.COLOR).
                                         toString().
                                             equalsIgnoreCase(
                                                from.getAttribute(name).
                                                      toString()))
                    {
                        copyAttr = false;
                    }
                }
            }

            if (name == CSS.Attribute.FONT_WEIGHT &&
                from.getAttribute(HTML.Tag.B) != null)
            {
                copyAttr = false;
            }

            if (name == CSS.Attribute.FONT_STYLE &&
                from.getAttribute(HTML.Tag.I) != null)
            {
                copyAttr = false;
            }

            // A combined value such as "underline line-through" matches neither branch and stays
            // in the style. An empty value is always dropped.
            if (name == CSS.Attribute.TEXT_DECORATION)
            {
                String value = from.getAttribute(name).toString();

                if (value.equalsIgnoreCase("underline") &&
                    from.getAttribute(HTML.Tag.U) != null)
                {
                    copyAttr = false;
                }
                else if (value.equalsIgnoreCase("line-through") &&
                         from.getAttribute(HTML.Tag.STRIKE) != null)
                {
                    copyAttr = false;
                }
                else if (value.equalsIgnoreCase(""))
                {
                    copyAttr = false;
                }
            }

            // Both "super" and "sup" count as covered by a SUP tag.
            if (name == CSS.Attribute.VERTICAL_ALIGN)
            {
                String value = from.getAttribute(name).toString();

                if (value.equalsIgnoreCase("sub") &&
                    from.getAttribute(HTML.Tag.SUB) != null)
                {
                    copyAttr = false;
                }
                else if (value.equalsIgnoreCase("super") &&
                         from.getAttribute(HTML.Tag.SUP) != null)
                {
                    copyAttr = false;
                }
                else if (value.equalsIgnoreCase("sup") &&
                         from.getAttribute(HTML.Tag.SUP) != null)
                {
                    copyAttr = false;
                }
                else if (value.equalsIgnoreCase(""))
                {
                    copyAttr = false;
                }
            }

            if (name == CSS.Attribute.TEXT_ALIGN)
            {
                if (from.
                    getAttribute(
                         name).
                         toString().
                             equalsIgnoreCase("center") &&
                    from.getAttribute(HTML.Tag.CENTER) != null)
                {
                    copyAttr = false;
                }
            }

            // map strong and em attributes onto their tags
            if (name.toString().equalsIgnoreCase("strong") &&
                  !from.getAttribute(name).equals(Boolean.FALSE))
            {
                to.addAttribute(HTML.Tag.STRONG, SimpleAttributeSet.EMPTY);
            }

            if (name.toString().equalsIgnoreCase("em") &&
                  !from.getAttribute(name).equals(Boolean.FALSE))
            {
                to.addAttribute(HTML.Tag.EM, SimpleAttributeSet.EMPTY);
            }

            if (name instanceof CSS.Attribute)
            {
                if (copyAttr)
                {
                    // If the attribute is already given on a span, it is not written into the style here
                    AttributeSet span = (AttributeSet) from.getAttribute(HTML.Tag.SPAN);
                    if ((span != null) && (span.getAttribute(name) != null))
                    {
                        copyAttr = false;
                    }
                    if (copyAttr)
                    {
                        // Each kept attribute adds a leading space and a trailing semicolon. For
                        // example, color red and margin-left 5 give " color: red; margin-left:
                        // 5;".
                        style = style + ' ' + name + ": " + from.getAttribute(name) + ';';
                    }
                }
            }
            // if the attribute is strong or em, then we've already added it, so leave it out.
            else if (!name.toString().equalsIgnoreCase("strong") &&
                     !name.toString().equalsIgnoreCase("em"))
            {
                to.addAttribute(name, from.getAttribute(name));
            }
        }

        // When no CSS attribute is left over, no style attribute is added. When one is, any style
        // attribute copied from the source is replaced by the built string.
        if (style.length() > 0)
        {
            to.addAttribute(HTML.Attribute.STYLE, style);
        }
    }

	/**
	* Closes the open inline tags that are no longer in the attribute set or
	* whose attributes changed, then reopens the open tags that remain.
	*
	* @param attr The attributes to be processed.
	* @exception IOException On any I/O error.
	**/
	protected void closeOutUnwantedEmbeddedTags(AttributeSet attr) throws IOException
	{
		// Ends up as the lowest stack index that needs closing, because the loop below walks from
		// the top of the stack down.
		int lastStartTagOffset = -1;

        //this is the pop, makes the stack shorter
        tagsToClose.removeAllElements();;

        // iattr is scratchAttributes. It is only read before the reopen loop below, whose
        // writeAttributes calls clear it.
        AttributeSet iattr = convertToHTML(attr, null);
        
        int openTagCount = openTags.size();
        
        // look ahead throught the tags to see what needs to be closed
        for (int i = openTagCount - 1; i >= 0; i--)
        {
            HTML.Tag tag = (HTML.Tag) openTags.elementAt(i);

            // if the attribute set no longer has this tag with the same attributes,
            // it has to be popped off the stack
            Object tagObject = openTagAttributes.elementAt(i);
            // A tag must close when it is gone from the new attributes or its stored attributes
            // differ.
            if ( iattr == null  || isTagChanged(iattr, tag, tagObject) )
            {
                lastStartTagOffset = i;
                tagsToClose.addElement(tag);
            }
        }

        // if not -1 , then something needs to close.
        if (lastStartTagOffset != -1)
        {
            //count to pop
            boolean closeAll = (openTagCount - lastStartTagOffset) == tagsToClose.size();

            // close tags
            for (int i = openTagCount - 1; i >= lastStartTagOffset; i--)
            {
                HTML.Tag tag = (HTML.Tag) openTags.elementAt(i);

                // all tags from the offset are closed; the ones still wanted stay
                // on the stack and are reopened below.
                if(closeAll || tagsToClose.contains(tag))
                {
                    // When every tag from the offset up has to close, all of them are removed. The
                    // stack size then equals lastStartTagOffset, and nothing is reopened.
                    openTags.removeElementAt(i);
                    openTagAttributes.removeElementAt(i);
                }
                write('<');
                write('/');
                write(tag.toString());
                write('>');
            }

            // re-open, will never get here if nothing needs to close
            openTagCount = openTags.size();
            // Reopens, in stack order, the tags that were closed only to keep the nesting valid,
            // using their stored attributes.
            for (int i = lastStartTagOffset; i < openTagCount; i++)
            {
                HTML.Tag tag = (HTML.Tag) openTags.elementAt(i);
                write('<');
                write(tag.toString());
                Object o = openTagAttributes.elementAt(i);
                if (o != null && o instanceof AttributeSet)
                {
                    writeAttributes((AttributeSet) o);
                }
                write('>');
            }
        }
    }

    /**
     * Returns whether the tag is missing from the attribute set or carries
     * other attributes than the ones it was opened with.
     */
    private boolean isTagChanged(AttributeSet iattrs, HTML.Tag tag, Object tagObject)
    {
        // A tag is unchanged only when it is defined in iattrs and its value equals the stored
        // one, where two nulls also count as equal. A null iattrs always counts as changed.
        if (iattrs != null && iattrs.isDefined(tag))
        {
            Object iatt = iattrs.getAttribute(tag);
            if ((tagObject == null ? iatt == null : (iatt != null && tagObject.equals(iatt))))
            {
                return false;
            }
        }
        return true;
    }

    /**
    * Resets the pre-formatted flag and writes the document.
    **/
    public void write() throws IOException, BadLocationException
    {
        // Without this reset, a previous write that ended inside PRE would keep writing line
        // separators.
        inPreformatted = false; // reset the flag

        // invoke the parent logic
        super.write();
    }

    protected void write(String content) throws IOException
    {
        // Null content is skipped instead of being passed to the parent writer.
        if (content != null)
        {
            super.write(content);
        }
    }
    
    
    /**
     * Get a list of Element names for the given Element's ancestors, nearest first.
     * Implied paragraphs are not included.
     * @param el the element to get the ancestors of
     * @return the list of names thereof.
     */
    public static List getAncestorNames(Element el)
    {
        // Starts at the parent, so the element's own name is never in the list.
        Element part = el.getParentElement();
        List ret = new ArrayList();
        while (part != null)
        {
            if (!part.getName().equals("p-implied"))
            {
                ret.add(part.getName());
            }

            part = part.getParentElement();
        }
        return ret;
    }

    /**
     * Remove the outer tags specified from the given html (assumed to be continuously from start to end, since
     * it matches the element names in sequence). If there is more than one tag of the same name in the outer tags,
     * only the outer-most one is removed.
     * @param html the html to remove tags from.
     * @param outerTags a List of String Element names, same as returned by getAncestorNames.
     * @return the html without the tags.
     *
     */
    public static String stripOuterTags(String html, List outerTags)
    {
        // Works from the last, outermost name inward. Each step keeps the text after the first
        // "<name" start tag and before the last "</name". For example,
        // "<html><body><p>x</p></body></html>" with [body, html] gives "<p>x</p>".
        int i = outerTags.size();
        i--;

        while (i >= 0)
        {
            if (html.indexOf("<" + outerTags.get(i)) >= 0)
            {
                html = html.substring(
                        html.indexOf(
                                ">",
                                html.indexOf("<" + outerTags.get(i))
                                ) + 1,
                        html.lastIndexOf(
                                "</" + outerTags.get(i)
                                )
                        );
            }
            i--;
        }

        return html;

    }

    /**
     * Render the HTML for a given element, including outer tags.
     * @param document the document the html is from.
     * @param element the element to render.
     * @return the html for the element, as saved.
     * @throws IOException
     * @throws BadLocationException
     */
    public static String renderElementHtml(HTMLDocument document, Element element) throws IOException, BadLocationException
    {
        StringWriter buf = new StringWriter();
        // The length is end minus start offset, so the whole element is covered.
        HTMLWriter writer = new FilteredHtmlWriter(buf, document, element.getStartOffset(), element.getEndOffset()
                - element.getStartOffset());
        writer.write();

        String ret = buf.toString();

        // strip off the ancestor tags which the writer wrote around the element
        ret = FilteredHtmlWriter.stripOuterTags(ret, FilteredHtmlWriter.getAncestorNames(element));
        return ret;
    }

    /**
     * Render the inner html for a given element, i.e. not including that element's own containing tag.
     * @param document the document the html is from.
     * @param element the element to render.
     * @return the html for the element, as saved
     * @throws IOException
     * @throws BadLocationException
     */
    public static String getInnerHtml(HTMLDocument document, Element element) throws IOException, BadLocationException
    {
        String html = FilteredHtmlWriter.renderElementHtml(document, element);


        // The element's own tag is only stripped when the element is not implied, and the text
        // starts with a tag that is not a comment. For example, "<p>x</p>" becomes "x". The cut
        // runs from the first ">" to the last "</".
        if (element.getAttributes().getAttribute(AttributeSet.NameAttribute) != HTML.Tag.IMPLIED
            && html.indexOf("<") == 0 && html.indexOf("<!--") != 0
            && html.lastIndexOf("</") > html.indexOf(">"))
        {
            html = html.substring(html.indexOf(">") + 1, html.lastIndexOf("</"));
        }
        return html;
    }
}
