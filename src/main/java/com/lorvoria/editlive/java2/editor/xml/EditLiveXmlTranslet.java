/*
 * Reads an XSLT stylesheet as a DOM and writes a copy of it. In the copy, certain instructions are
 * wrapped in, or replaced by, markup that the produced stylesheet will emit: marker comments and
 * eljmarker or eljbutton elements carrying ephoxid values, element names and attribute lists.
 * transform builds the adapter and fills the namespace fragments through initNamespaces, then
 * hands every node to processNodes. processNodes picks an emit method from the node's expanded
 * type ID, and element emitters copy the node shallowly and recurse back into processNodes for its
 * children. copyChildNodes and copyElementWithChildren instead copy a subtree with no annotation.
 * Values pass between emitters as translet parameters inside pushParamFrame and popParamFrame
 * pairs, and the shared stringValueHandler builds single attribute values.
 */
package com.lorvoria.editlive.java2.editor.xml;

import org.apache.xalan.xsltc.DOM;
import org.apache.xalan.xsltc.StripFilter;
import org.apache.xalan.xsltc.TransletException;
import org.apache.xalan.xsltc.dom.CurrentNodeListIterator;
import org.apache.xalan.xsltc.dom.DOMAdapter;
import org.apache.xalan.xsltc.dom.ForwardPositionIterator;
import org.apache.xalan.xsltc.dom.SingletonIterator;
import org.apache.xalan.xsltc.runtime.AbstractTranslet;
import org.apache.xalan.xsltc.runtime.BasisLibrary;
import org.apache.xalan.xsltc.runtime.StringValueHandler;
import org.apache.xml.dtm.DTMAxisIterator;
import org.apache.xml.serializer.SerializationHandler;

/**
 * Keeps per-run state in public fields that transform and initNamespaces set. Every emit method
 * assumes transform has already run, because each reads xslNsDom, and emitElement reads
 * xhtmlNsDom, without a null check.
 */
public class EditLiveXmlTranslet
    extends    AbstractTranslet
    implements StripFilter
{

    /**
     * Holds the adapter built over the input document for the current run. transform passes it to
     * initNamespaces and processNodes, so the emitters and the whitespace filter work on this
     * adapted view rather than on the DOM that was passed in.
     */
    public DOM adaptedDom = null;
    /**
     * Each of these four fragments holds one namespace URI as its only text, written by
     * initNamespaces. Code reads them with getStringValue when it declares a prefix, so all four
     * stay null until initNamespaces has run.
     */
    public DOM lorvoriaNsDom = null;
    public DOM xslNsDom = null;
    public DOM xhtmlNsDom = null;
    public DOM xpathNsDom = null;

    /**
     * Tells the DOM which whitespace-only text to drop, once initNamespaces has registered this
     * object as the filter. The answer depends only on the namespace URI of the node passed in:
     * with no namespace it returns true and whitespace is stripped, while in any namespace, the
     * XSL one included, whitespace is kept. The type argument is never consulted.
     */
    public final boolean stripSpace(final DOM dom, final int node,
        final int type)
    {
        if (dom.getNamespaceName(node).compareTo("") == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Creates four result tree fragments from the given DOM, writes one URI string into each, and
     * then installs this object as the DOM's whitespace filter. It must run before any emit
     * method, since they all read xslNsDom. The iterator and output arguments are not used here.
     */
    public void initNamespaces(final DOM existing, DTMAxisIterator iterator, final SerializationHandler output)
        throws TransletException
    {
        try
        {
            // Each fragment is built the same way: open a document on its builder, write the URI
            // as character data, and close it. A later getStringValue then yields exactly that URI
            // and nothing else.
            DOM lorvoria = existing.getResultTreeFrag(32, 0);
            SerializationHandler handler = lorvoria.getOutputDomBuilder();
            handler.startDocument();
            handler.characters("http://www.lorvoria.com/product/editliveforxml/1.0");
            handler.endDocument();
            lorvoriaNsDom = lorvoria;
            DOM xsl = existing.getResultTreeFrag(32, 0);
            handler = xsl.getOutputDomBuilder();
            handler.startDocument();
            handler.characters("http://www.w3.org/1999/XSL/Transform");
            handler.endDocument();
            xslNsDom = xsl;
            DOM xhtml = existing.getResultTreeFrag(32, 0);
            handler = xhtml.getOutputDomBuilder();
            handler.startDocument();
            handler.characters("http://www.w3.org/1999/xhtml");
            handler.endDocument();
            xhtmlNsDom = xhtml;
            DOM xpath = existing.getResultTreeFrag(32, 0);
            handler = xpath.getOutputDomBuilder();
            handler.startDocument();
            handler.characters("http://xml.apache.org/xalan/java/com.lorvoria.editlive.java2.editor.xml.xpath.XPathExtensions");
            handler.endDocument();
            xpathNsDom = xpath;
            // From here on, stripSpace decides which whitespace-only text the DOM drops. The
            // fragments above are complete before the filter is set.
            existing.setFilter(this);
        }
        catch (Throwable thrown)
        {
            // Any failure, checked or unchecked, leaves through rethrow as it is, without being
            // wrapped in TransletException. The same pattern ends every emit method below.
            throw rethrow(thrown);
        }
    }

    public void doNothing(final DOM existing, DTMAxisIterator iterator, final SerializationHandler output, int node)
        throws TransletException
    {
    }

    /**
     * Drives one run. It wraps the input in an adapter, copies the output settings to the handler,
     * prepares the namespace fragments, and streams the whole document through processNodes
     * between startDocument and endDocument.
     */
    public void transform(DOM existing, DTMAxisIterator iterator, final SerializationHandler output)
        throws TransletException
    {
        try
        {
            // The adapter is stored in adaptedDom and used for every later step, so the fragments
            // and the filter are attached to it and not to the DOM passed in.
            adaptedDom = makeDOMAdapter(existing);
            int node = 0;
            transferOutputSettings(output);
            // Must come before processNodes, because the emitters read xslNsDom for every xsl
            // prefix declaration and emitElement reads xhtmlNsDom; both are null until this call.
            initNamespaces(adaptedDom, iterator, output);
            doNothing(adaptedDom, iterator, output, 0);
            // Everything processNodes writes falls between this startDocument and the endDocument
            // below. The setup steps above write no document content of their own.
            output.startDocument();
            processNodes(adaptedDom, iterator, output);
            output.endDocument();
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Only the first handler in the array receives output, and any further handlers are ignored.
     * An empty array fails with an index error before any work is done.
     */
    public void transform(DOM existing, SerializationHandler[] outputs)
        throws TransletException
    {
        // Delegates to the inherited two-argument transform overload with the single handler.
        transform(existing, outputs[0]);
    }

    /**
     * Handles one node by surrounding a shallow copy of it with a startapply comment and an
     * endapply comment; the node's children are not copied. The start comment records the ephoxid
     * and select text, an applied flag decided when the produced stylesheet runs, the in-scope
     * namespaces and the node's attributes. The end comment repeats only the ephoxid, the select
     * text and the attributes.
     */
    public void emitApplyComment(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            // tagName holds the text of the attribute found through type 17, or "*" when the node
            // has no such attribute. It is written as the select field and also used as the test
            // of the applied check.
            DOM tagName = existing.getResultTreeFrag(32, 0);
            SerializationHandler handler = tagName.getOutputDomBuilder();
            handler.startDocument();
            // next() returns a negative value when the attribute is missing, which picks the "*"
            // fallback. Example: an attribute value of item stores item, and a node without one
            // stores *.
            if (existing.getTypedAxisIterator(2, 17).setStartNode(node).next() >= 0)
                existing.characters(existing.getTypedAxisIterator(2, 17).setStartNode(node).next(), handler);
            else
                handler.characters("*");
            handler.endDocument();
            // attrs collects each attribute as localName="value" followed by a space, and the same
            // text goes into both comments. Example: attributes select="item" and mode="m" give
            // select="item" mode="m" with a trailing space.
            DOM attrs = existing.getResultTreeFrag(32, 2);
            handler = attrs.getOutputDomBuilder();
            handler.startDocument();
            DTMAxisIterator attrIterator = new ForwardPositionIterator(existing.getAxisIterator(2)).setStartNode(node);
            int attr;
            // The loop stops at the first node number that is not positive, which includes the
            // iterator's end value.
            while ((attr = attrIterator.next()) > 0)
            {
                characters(BasisLibrary.getLocalName(existing.getNodeName(attr)), handler);
                handler.characters("=\"");
                existing.characters(attr, handler);
                handler.characters("\"");
                handler.characters(" ");
            }

            handler.endDocument();
            String[] empty = new String[0];
            // Wrapping the finished fragment in a DOMAdapter with empty mapping arrays lets its
            // getStringValue be read below for both comments.
            DOM fragment = new DOMAdapter(attrs, empty, empty);
            // Each xsl element written here declares the xsl prefix on itself from xslNsDom, so it
            // stays bound to the XSL namespace whatever prefixes are already in scope in the
            // output.
            output.startElement("xsl:comment");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.characters("startapply\n\t\t\tephoxid=\"");
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("select", "@ephoxid");
            output.endElement("xsl:value-of");
            output.characters("\"\n\t\t\tselect=\"");
            characters(tagName.getStringValue(), output);
            output.characters("\"\n\t\t\tapplied=\"");
            // The applied value is decided when the produced stylesheet runs, not here. It tests
            // the stored expression and writes true when it is non-empty and false otherwise. With
            // the * fallback the test is true when the context node has element children.
            output.startElement("xsl:choose");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.startElement("xsl:when");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            // stringValueHandler is shared translet state. The test text is built in it and read
            // back with getValue before the handler is used again further down.
            StringValueHandler newHandler = stringValueHandler;
            characters(tagName.getStringValue(), newHandler);
            output.addAttribute("test", newHandler.getValue());
            output.characters("true");
            output.endElement("xsl:when");
            output.startElement("xsl:otherwise");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.characters("false");
            output.endElement("xsl:otherwise");
            output.endElement("xsl:choose");
            output.characters("\"\n\t\t\tnamespaces=\"");
            // In-scope namespace nodes are written straight into the comment as prefix=uri, each
            // followed by a bar, a line break and tabs.
            DTMAxisIterator nsIterator = new ForwardPositionIterator(existing.getAxisIterator(9)).setStartNode(node);
            int ns;
            while ((ns = nsIterator.next()) > 0)
            {
                characters(existing.getNodeNameX(ns), output);
                output.characters("=");
                existing.characters(ns, output);
                output.characters("|\n\t\t\t");
            }

            output.characters("\" ");
            characters(fragment.getStringValue(), output);
            output.endElement("xsl:comment");
            String qname;
            // shallowCopy starts the copy of the node and returns its name. A null name means
            // nothing was started, and then no attributes, namespaces or end tag are written. An
            // empty name means no end tag is needed, which length records for the check below.
            if ((qname = existing.shallowCopy(node, output)) != null)
            {
                int length = qname.length();
                attrIterator = new ForwardPositionIterator(existing.getAxisIterator(2)).setStartNode(node);
                while ((attr = attrIterator.next()) > 0)
                {
                    String tmpQName;
                    // Attributes and then namespace nodes are copied onto the open element one at
                    // a time. A copy that returns a non-empty name is closed at once; a null or
                    // empty one needs no closing call.
                    if ((tmpQName = existing.shallowCopy(attr, output)) == null || tmpQName.length() == 0)
                        continue;
                    output.endElement(tmpQName);
                }

                nsIterator = new ForwardPositionIterator(existing.getAxisIterator(9)).setStartNode(node);
                while ((ns = nsIterator.next()) > 0)
                {
                    String tmpQName;
                    if ((tmpQName = existing.shallowCopy(ns, output)) == null || tmpQName.length() == 0)
                        continue;
                    output.endElement(tmpQName);
                }

                if (length != 0)
                    output.endElement(qname);
            }
            // The endapply comment mirrors the start comment but has no applied flag and no
            // namespace list.
            output.startElement("xsl:comment");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.characters("endapply\n\t\t\tephoxid=\"");
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("select", "@ephoxid");
            output.endElement("xsl:value-of");
            output.characters("\"\n\t\t\tselect=\"");
            characters(tagName.getStringValue(), output);
            output.characters("\" ");
            characters(fragment.getStringValue(), output);
            output.endElement("xsl:comment");
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Works on the select value the caller pushed. It emits a contents variable and an xsl:choose.
     * When the selection's text is empty or only whitespace, the produced stylesheet defines
     * usename and useid and writes a "startelement" comment, an editable eljmarker and an
     * "endelement" comment. Otherwise it applies templates to the selection in lorvoriaExtractText
     * mode, passing the filtered attributes as lorvoriaAttributes.
     */
    public void emitNameAndIdVariables(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            // With the default flag set, addParameter returns the value the caller pushed under
            // select; the node's own attribute iterator given here serves only as the default.
            // Each stringF call below turns that same value into a string.
            Object existingTree = addParameter("select", existing.getTypedAxisIterator(2, 17).setStartNode(node), true);
            output.startElement("xsl:variable");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("name", "contents");
            // The contents variable of the produced stylesheet holds the string value of the
            // select expression, and the when test below checks whether it is blank.
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            StringValueHandler newHandler = stringValueHandler;
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            output.addAttribute("select", newHandler.getValue());
            output.endElement("xsl:value-of");
            output.endElement("xsl:variable");
            output.startElement("xsl:choose");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.startElement("xsl:when");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            // True when contents is empty or only whitespace: normalize-space trims the text and
            // collapses runs of whitespace, and translate then removes the single spaces left.
            // Example: "  \n " becomes "" and takes this branch, while "Hi there" becomes
            // "Hithere" and goes to otherwise.
            output.addAttribute("test", "translate(normalize-space($contents), ' ', '')=''");
            output.startElement("xsl:variable");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("name", "usename");
            output.startElement("xsl:choose");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.startElement("xsl:when");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            // The select text is written into the test as a quoted string literal, so the produced
            // test is constant: true exactly when that text contains @. Example: select
            // "title/@lang" gives contains('title/@lang', '@').
            newHandler.characters("contains('");
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            newHandler.characters("', '@')");
            output.addAttribute("test", newHandler.getValue());
            // contentsAttr receives the text before the first @, and contentsName receives the
            // text after it. Example: select "title/@lang" gives "title/" and "lang". A select
            // with no @ gives empty strings for both.
            DOM contentsText = existing.getResultTreeFrag(32, 0);
            SerializationHandler handler = contentsText.getOutputDomBuilder();
            handler.startDocument();
            if (BasisLibrary.stringF(existingTree, node, existing).indexOf("/") >= 0)
                characters(BasisLibrary.substring_beforeF(BasisLibrary.stringF(existingTree, node, existing), "@"), handler);
            else
                characters(BasisLibrary.substring_beforeF(BasisLibrary.stringF(existingTree, node, existing), "@"), handler);
            handler.endDocument();
            DOM contentsAttr = contentsText;
            contentsText = existing.getResultTreeFrag(32, 0);
            handler = contentsText.getOutputDomBuilder();
            handler.startDocument();
            characters(BasisLibrary.substring_afterF(BasisLibrary.stringF(existingTree, node, existing), "@"), handler);
            handler.endDocument();
            DOM contentsName = contentsText;
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            // For an attribute select, usename is the owning path's ephoxid followed by @ and the
            // attribute name. Example: "title/@lang" produces a value-of with select
            // "title/@ephoxid" followed by the text @lang.
            characters(new StringBuffer().append(contentsAttr.getStringValue()).append("@ephoxid").toString(), newHandler);
            output.addAttribute("select", newHandler.getValue());
            output.endElement("xsl:value-of");
            output.characters("@");
            characters(contentsName.getStringValue(), output);
            output.endElement("xsl:when");
            output.startElement("xsl:otherwise");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.startElement("xsl:choose");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.startElement("xsl:when");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            // For any other select, the name is name() of the selection. When that name is empty,
            // the name of the context node's parent is used instead, and that parent is taken
            // relative to the context node, not to the selection.
            newHandler.characters("name(");
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            newHandler.characters(") = \"\"");
            output.addAttribute("test", newHandler.getValue());
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("select", "name(parent::node())");
            output.endElement("xsl:value-of");
            output.endElement("xsl:when");
            output.startElement("xsl:otherwise");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            newHandler.characters("name(");
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            newHandler.characters(")");
            output.addAttribute("select", newHandler.getValue());
            output.endElement("xsl:value-of");
            output.endElement("xsl:otherwise");
            output.endElement("xsl:choose");
            output.endElement("xsl:otherwise");
            output.endElement("xsl:choose");
            output.endElement("xsl:variable");
            // useid tries four cases in order: an attribute select, a named selection that carries
            // its own ephoxid, a named selection without one, and anything else.
            output.startElement("xsl:variable");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("name", "useid");
            output.startElement("xsl:choose");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.startElement("xsl:when");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            newHandler.characters("contains('");
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            newHandler.characters("', '@')");
            output.addAttribute("test", newHandler.getValue());
            // The first useid case rebuilds the same before-@ and after-@ pieces as usename, so
            // both variables agree for attribute selects.
            contentsText = existing.getResultTreeFrag(32, 0);
            handler = contentsText.getOutputDomBuilder();
            handler.startDocument();
            if (BasisLibrary.stringF(existingTree, node, existing).indexOf("/") >= 0)
                characters(BasisLibrary.substring_beforeF(BasisLibrary.stringF(existingTree, node, existing), "@"), handler);
            else
                characters(BasisLibrary.substring_beforeF(BasisLibrary.stringF(existingTree, node, existing), "@"), handler);
            handler.endDocument();
            contentsAttr = contentsText;
            contentsText = existing.getResultTreeFrag(32, 0);
            handler = contentsText.getOutputDomBuilder();
            handler.startDocument();
            characters(BasisLibrary.substring_afterF(BasisLibrary.stringF(existingTree, node, existing), "@"), handler);
            handler.endDocument();
            contentsName = contentsText;
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            characters(new StringBuffer().append(contentsAttr.getStringValue()).append("@ephoxid").toString(), newHandler);
            output.addAttribute("select", newHandler.getValue());
            output.endElement("xsl:value-of");
            output.characters("@");
            characters(contentsName.getStringValue(), output);
            output.endElement("xsl:when");
            output.startElement("xsl:when");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            // A non-empty local name together with an ephoxid on the selection gives that ephoxid
            // with #1 appended. Example: select "title" yields a value-of of title/@ephoxid
            // followed by #1.
            newHandler.characters("not(string-length(local-name(");
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            newHandler.characters(")) = 0) and ");
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            newHandler.characters("/@ephoxid");
            output.addAttribute("test", newHandler.getValue());
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            newHandler.characters("/@ephoxid");
            output.addAttribute("select", newHandler.getValue());
            output.endElement("xsl:value-of");
            output.characters("#1");
            output.endElement("xsl:when");
            output.startElement("xsl:when");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            // A named selection without an ephoxid borrows its parent's ephoxid, then appends @
            // and local-name(.), which is the local name of the context node, not of the
            // selection.
            newHandler.characters("not(string-length(local-name(");
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            newHandler.characters(")) = 0) and not(");
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            newHandler.characters("/@ephoxid)");
            output.addAttribute("test", newHandler.getValue());
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            newHandler.characters("/../@ephoxid");
            output.addAttribute("select", newHandler.getValue());
            output.endElement("xsl:value-of");
            output.characters("@");
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("select", "local-name(.)");
            output.endElement("xsl:value-of");
            output.endElement("xsl:when");
            // The fallback writes select/@ephoxid with #1 appended, the same form as the second
            // case.
            output.startElement("xsl:otherwise");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            newHandler.characters("/@ephoxid");
            output.addAttribute("select", newHandler.getValue());
            output.endElement("xsl:value-of");
            output.characters("#1");
            output.endElement("xsl:otherwise");
            output.endElement("xsl:choose");
            output.endElement("xsl:variable");
            // The start comment records useid, the editable flag and elementname from usename,
            // then the node's filtered attributes as name="value" lines. It pairs with the
            // endelement comment written after the marker.
            output.startElement("xsl:comment");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.characters("startelement isattribute=\"no\"\n\t\t\t\t\t\tephoxid=\"");
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("select", "$useid");
            output.endElement("xsl:value-of");
            output.characters("\"\n\t\t\t\t\t\tcontenteditable=\"true\" elementname=\"");
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("select", "$usename");
            output.endElement("xsl:value-of");
            output.characters("\"\n\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\n\t\t\t\t\t\t\n\t\t\t\t\t\t");
            // The attributes in this comment pass through EditLiveNamespaceFilter, while the list
            // passed as lorvoriaAttributes further down goes through EditLiveNamespaceNodeFilter,
            // a different filter class.
            DTMAxisIterator attrIterator = new ForwardPositionIterator(new CurrentNodeListIterator(existing.getAxisIterator(2), new EditLiveNamespaceFilter(), node, this)).setStartNode(node);
            int cachedPnode;
            while ((cachedPnode = attrIterator.next()) > 0)
            {
                characters(existing.getNodeNameX(cachedPnode), output);
                output.characters("=\"");
                existing.characters(cachedPnode, output);
                output.characters("\"\n\t\t\t\t\t\t");
            }

            output.endElement("xsl:comment");
            // Empty eljmarker marked contenteditable that declares the epxExt and lorvoria prefixes.
            // It sits between the start and end comments.
            output.startElement("eljmarker");
            output.namespaceAfterStartElement("epxExt", "http://xml.apache.org/xalan/java/com.lorvoria.editlive.java2.editor.xml.xpath.XPathExtensions");
            output.namespaceAfterStartElement("lorvoria", "http://www.lorvoria.com/product/editliveforxml/1.0");
            output.addAttribute("contenteditable", "true");
            output.endElement("eljmarker");
            output.startElement("xsl:comment");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.characters("endelement elementname=\"");
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("select", "$usename");
            output.endElement("xsl:value-of");
            output.characters("\"\n\t\t\t\t\t\t\t\tephoxid=\"");
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("select", "$useid");
            output.endElement("xsl:value-of");
            output.characters("\"\n\t\t\t\t");
            output.endElement("xsl:comment");
            output.endElement("xsl:when");
            output.startElement("xsl:otherwise");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            // For a non-empty selection the text is handled by the lorvoriaExtractText templates that
            // emitOutputTemplates writes.
            output.startElement("xsl:apply-templates");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            // The select text is used verbatim as the apply-templates select, so the produced
            // stylesheet walks exactly those nodes in the lorvoriaExtractText mode.
            newHandler = stringValueHandler;
            characters(BasisLibrary.stringF(existingTree, node, existing), newHandler);
            output.addAttribute("select", newHandler.getValue());
            output.addAttribute("mode", "lorvoriaExtractText");
            output.startElement("xsl:with-param");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("name", "lorvoriaAttributes");
            // The parameter holds the same name="value" line format as the comment above, and the
            // lorvoriaExtractText templates write $lorvoriaAttributes into their own start
            // comments.
            attrIterator = new ForwardPositionIterator(new CurrentNodeListIterator(existing.getAxisIterator(2), new EditLiveNamespaceNodeFilter(), node, this)).setStartNode(node);
            while ((cachedPnode = attrIterator.next()) > 0)
            {
                characters(existing.getNodeNameX(cachedPnode), output);
                output.characters("=\"");
                existing.characters(cachedPnode, output);
                output.characters("\"\n\t\t\t\t\t\t");
            }

            output.endElement("xsl:with-param");
            output.endElement("xsl:apply-templates");
            output.endElement("xsl:otherwise");
            output.endElement("xsl:choose");
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Copies the node shallowly with its attributes and namespace nodes. Inside it goes the node's
     * type-24 children, a starttemplate comment marked forEach, the children picked by type 1 and
     * EmptyAxisFilter run through processNodes, and a matching endtemplate comment. Both comments
     * carry the ephoxid and local name as the produced stylesheet evaluates them, plus the node's
     * attributes as localName="value" text.
     */
    public void emitForEachTemplate(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            String qName;
            // A null name means the copy started no element, and the whole body, both comments
            // included, is skipped.
            if ((qName = existing.shallowCopy(node, output)) != null)
            {
                int length = qName.length();
                DTMAxisIterator attrIterator = new ForwardPositionIterator(existing.getAxisIterator(2)).setStartNode(node);
                int attr;
                while ((attr = attrIterator.next()) > 0)
                {
                    String tmpQName;
                    if ((tmpQName = existing.shallowCopy(attr, output)) == null || tmpQName.length() == 0)
                        continue;
                    output.endElement(tmpQName);
                }

                attrIterator = new ForwardPositionIterator(existing.getAxisIterator(9)).setStartNode(node);
                while ((attr = attrIterator.next()) > 0)
                {
                    String tmpQName;
                    if ((tmpQName = existing.shallowCopy(attr, output)) == null || tmpQName.length() == 0)
                        continue;
                    output.endElement(tmpQName);
                }

                // These children are deep-copied right after the element's attributes and
                // namespaces, ahead of the comment and of all other content.
                existing.copy(existing.getTypedAxisIterator(3, 24).setStartNode(node), output);
                // The attribute text is built once into a fragment and written into both the start
                // and the end comment, so the two list the same attributes.
                DOM tagName = existing.getResultTreeFrag(32, 2);
                SerializationHandler handler = tagName.getOutputDomBuilder();
                handler.startDocument();
                attrIterator = new ForwardPositionIterator(existing.getAxisIterator(2)).setStartNode(node);
                while ((attr = attrIterator.next()) > 0)
                {
                    characters(BasisLibrary.getLocalName(existing.getNodeName(attr)), handler);
                    handler.characters("=\"");
                    existing.characters(attr, handler);
                    handler.characters("\"");
                    handler.characters(" ");
                }

                handler.endDocument();
                String[] empty = new String[0];
                DOM fragment = new DOMAdapter(tagName, empty, empty);
                output.startElement("xsl:comment");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.characters("starttemplate forEach=\"true\"\n\t\t\t\tephoxid=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "@ephoxid");
                output.endElement("xsl:value-of");
                output.characters("\"\n\t\t\t\telementname=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "local-name()");
                output.endElement("xsl:value-of");
                output.characters("\" ");
                characters(fragment.getStringValue(), output);
                output.endElement("xsl:comment");
                // The frame keeps any parameters added while the children are processed from
                // reaching this method's caller.
                pushParamFrame();
                processNodes(existing, new ForwardPositionIterator(new CurrentNodeListIterator(existing.getTypedAxisIterator(3, 1), new EmptyAxisFilter(), node, this)).setStartNode(node), output);
                popParamFrame();
                output.startElement("xsl:comment");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.characters("endtemplate forEach=\"true\" elementname=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "local-name()");
                output.endElement("xsl:value-of");
                output.characters("\" isTemplate=\"true\"\n\t\t\tephoxid=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "@ephoxid");
                output.endElement("xsl:value-of");
                output.characters("\" ");
                characters(fragment.getStringValue(), output);
                output.endElement("xsl:comment");
                // An empty name means no element was opened, so no end tag is written.
                if (length != 0)
                    output.endElement(qName);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Writes a useid variable, then a startcopyof comment, a deep copy of the node and an
     * endcopyof comment, both comments carrying $useid. The id depends on the text of the node's
     * type-17 attribute. With an @, the id is the owning path's ephoxid plus the attribute name;
     * with only a slash, it is the ephoxid at that path. Otherwise the context node's ephoxid is
     * used.
     */
    public void emitUseIdVariable(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            output.startElement("xsl:variable");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("name", "useid");
            output.startElement("xsl:choose");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.startElement("xsl:when");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            StringValueHandler newHandler = stringValueHandler;
            newHandler.characters("contains('");
            // The attribute's text is written into the test as a string literal, so whether the
            // produced test is true is fixed when this method runs.
            existing.characters(existing.getTypedAxisIterator(2, 17).setStartNode(node).next(), newHandler);
            newHandler.characters("', '@')");
            output.addAttribute("test", newHandler.getValue());
            DOM contentsText = existing.getResultTreeFrag(32, 0);
            SerializationHandler handler = contentsText.getOutputDomBuilder();
            handler.startDocument();
            int nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next();
            // With a slash present, the owning path is the text before "/@"; without one, it is
            // ".", the context node. Example: "title/@lang" gives "title" and "@lang" gives ".";
            // either is followed by "/@ephoxid" below.
            if ((nid >= 0 ? existing.getStringValueX(nid) : "").indexOf("/") >= 0)
            {
                nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next();
                characters(BasisLibrary.substring_beforeF(nid >= 0 ? existing.getStringValueX(nid) : "", "/@"), handler);
            }
            else
                handler.characters(".");
            handler.endDocument();
            DOM contentsAttr = contentsText;
            contentsText = existing.getResultTreeFrag(32, 0);
            handler = contentsText.getOutputDomBuilder();
            handler.startDocument();
            nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next();
            // The name part is everything after the first @. Example: "title/@lang" gives "lang",
            // so the produced value is title/@ephoxid followed by @lang.
            characters(BasisLibrary.substring_afterF(nid >= 0 ? existing.getStringValueX(nid) : "", "@"), handler);
            handler.endDocument();
            DOM contentsName = contentsText;
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            characters(new StringBuffer().append(contentsAttr.getStringValue()).append("/@ephoxid").toString(), newHandler);
            output.addAttribute("select", newHandler.getValue());
            output.endElement("xsl:value-of");
            output.characters("@");
            characters(contentsName.getStringValue(), output);
            output.endElement("xsl:when");
            output.startElement("xsl:when");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            newHandler.characters("contains('");
            existing.characters(existing.getTypedAxisIterator(2, 17).setStartNode(node).next(), newHandler);
            newHandler.characters("', '/')");
            output.addAttribute("test", newHandler.getValue());
            // The slash case rebuilds the text step by step: emitPathSegments writes each
            // slash-separated step into this fragment, followed by a space.
            DOM contentsRes = existing.getResultTreeFrag(32, 1);
            SerializationHandler oid = contentsRes.getOutputDomBuilder();
            oid.startDocument();
            // The path is pushed in a fresh frame so that emitPathSegments reads it through
            // addParameter. Popping afterwards removes it again.
            pushParamFrame();
            addParameter("path", existing.getTypedAxisIterator(2, 17).setStartNode(node), false);
            emitPathSegments(existing, iterator, oid, node);
            popParamFrame();
            oid.endDocument();
            String[] empty = new String[0];
            DOM _pathres = new DOMAdapter(contentsRes, empty, empty);
            String path = BasisLibrary.substring_beforeF(new StringBuffer().append(BasisLibrary.translateF(_pathres.getStringValue(), " ", "/")).append("*").toString(), "*");
            // This value-of has no prefix but declares the XSL namespace as the default, so the
            // produced stylesheet still reads it as an XSL instruction.
            output.startElement("value-of");
            output.namespaceAfterStartElement("", xslNsDom.getStringValue());
            newHandler = stringValueHandler;
            characters(path, newHandler);
            newHandler.characters("@ephoxid");
            output.addAttribute("select", newHandler.getValue());
            output.endElement("value-of");
            output.endElement("xsl:when");
            // Text with neither @ nor a slash uses the context node's own ephoxid.
            output.startElement("xsl:otherwise");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("select", "@ephoxid");
            output.endElement("xsl:value-of");
            output.endElement("xsl:otherwise");
            output.endElement("xsl:choose");
            output.endElement("xsl:variable");
            output.startElement("xsl:comment");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.characters("startcopyof isattribute=\"no\"\n\t\t\t\t\t\t\t\tephoxid=\"");
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("select", "$useid");
            output.endElement("xsl:value-of");
            output.characters("\"\n\t\t\t\t\t\t\t\tcontenteditable=\"true\"\n\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\n\t\t\t\t\t\t");
            // The attributes written into the start comment pass through
            // EditLiveNamespaceAttrFilter first.
            DTMAxisIterator attrIterator = new ForwardPositionIterator(new CurrentNodeListIterator(existing.getAxisIterator(2), new EditLiveNamespaceAttrFilter(), node, this)).setStartNode(node);
            int cachedPnode;
            while ((cachedPnode = attrIterator.next()) > 0)
            {
                characters(existing.getNodeNameX(cachedPnode), output);
                output.characters("=\"");
                existing.characters(cachedPnode, output);
                output.characters("\"\n\t\t\t\t\t\t");
            }

            output.endElement("xsl:comment");
            // copy writes the node together with its whole subtree, unlike the shallow copies used
            // elsewhere, so nothing inside it is annotated.
            existing.copy(node, output);
            output.startElement("xsl:comment");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.characters("endcopyof isattribute=\"no\"\n\t\t\t\t\t\t\t\t\t\tephoxid=\"");
            output.startElement("xsl:value-of");
            output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
            output.addAttribute("select", "$useid");
            output.endElement("xsl:value-of");
            output.characters("\"\n\t\t\t\t\t\t\t\t\t\tcontenteditable=\"true\"\n\t\t\t\t");
            output.endElement("xsl:comment");
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Writes the pushed path one slash-separated step at a time, each followed by a space, by
     * recursing on the text after the first slash. Example: "a/b/c" writes "a ", "b " and "c "
     * across three calls, and an empty path writes a single space.
     */
    public void emitPathSegments(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            // With the default flag set, this returns the path the caller pushed, or "" if none
            // was pushed.
            Object existingTree = addParameter("path", "", true);
            // Appending a slash before cutting lets the last step come out whole: "c" becomes "c/"
            // and yields "c". A leading slash yields an empty first step, so "/a" writes " " and
            // then "a ".
            String xpath = BasisLibrary.substring_beforeF(new StringBuffer().append(BasisLibrary.stringF(existingTree, node, existing)).append("/").toString(), "/");
            String remainder = BasisLibrary.substring_afterF(BasisLibrary.stringF(existingTree, node, existing), "/");
            characters(xpath, output);
            output.characters(" ");
            // Recursion ends when nothing follows the first slash, so a path ending in a slash,
            // such as "a/", stops after writing "a ".
            if (remainder.length() != 0)
            {
                // Each level pushes its remainder in a new frame, so the inner call's addParameter
                // sees the shorter path, and pops it before returning.
                pushParamFrame();
                addParameter("path", remainder, false);
                emitPathSegments(existing, iterator, output, node);
                popParamFrame();
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Copies the element and some of its typed children, then appends the declarations the
     * annotated stylesheet needs. These are xhtml output, a rule that suppresses ephoxid
     * attributes, and the lorvoriaExtractText templates that wrap text and attributes in marker
     * comments. The element's other children, all but xsl:import, come last.
     */
    public void emitOutputTemplates(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            String qName;
            // All the generated declarations go inside the shallow copy, so a null name from
            // shallowCopy writes none of them.
            if ((qName = existing.shallowCopy(node, output)) != null)
            {
                int length = qName.length();
                DTMAxisIterator attrIterator = new ForwardPositionIterator(existing.getAxisIterator(2)).setStartNode(node);
                int attr;
                while ((attr = attrIterator.next()) > 0)
                {
                    String tmpQName;
                    if ((tmpQName = existing.shallowCopy(attr, output)) == null || tmpQName.length() == 0)
                        continue;
                    output.endElement(tmpQName);
                }

                attrIterator = new ForwardPositionIterator(existing.getAxisIterator(9)).setStartNode(node);
                while ((attr = attrIterator.next()) > 0)
                {
                    String tmpQName;
                    if ((tmpQName = existing.shallowCopy(attr, output)) == null || tmpQName.length() == 0)
                        continue;
                    output.endElement(tmpQName);
                }

                // Deep copies of these children come right after the element's own attributes and
                // namespaces, ahead of the generated declarations.
                existing.copy(existing.getTypedAxisIterator(3, 15).setStartNode(node), output);
                output.startElement("xsl:output");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("method", "xhtml");
                output.endElement("xsl:output");
                output.startElement("xsl:template");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                // An empty template at priority 9999 outranks any other rule for ephoxid
                // attributes, so applying templates to them produces nothing.
                output.addAttribute("match", "@ephoxid");
                output.addAttribute("priority", "9999");
                output.endElement("xsl:template");
                output.startElement("xsl:template");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                // Element rule for the mode. It passes lorvoriaAttributes down to the element's
                // children, with isNodeValue set to false.
                output.addAttribute("match", "*");
                output.addAttribute("mode", "lorvoriaExtractText");
                output.startElement("xsl:param");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("name", "lorvoriaAttributes");
                output.endElement("xsl:param");
                output.startElement("xsl:apply-templates");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                // text()|node() selects every child once, since the union holds no duplicates. The
                // children receive isNodeValue false and the lorvoriaAttributes text unchanged.
                output.addAttribute("select", "text()|node()");
                output.addAttribute("mode", "lorvoriaExtractText");
                output.startElement("xsl:with-param");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("name", "isNodeValue");
                output.characters("false");
                output.endElement("xsl:with-param");
                output.startElement("xsl:with-param");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("name", "lorvoriaAttributes");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "$lorvoriaAttributes");
                output.endElement("xsl:value-of");
                output.endElement("xsl:with-param");
                output.endElement("xsl:apply-templates");
                output.endElement("xsl:template");
                output.startElement("xsl:template");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                // Text rule of the mode, which brackets the text with startelement and endelement
                // comments. elementname falls back to the parent's name because name(.) of a text
                // node is empty.
                output.addAttribute("match", "text()");
                output.addAttribute("mode", "lorvoriaExtractText");
                output.startElement("xsl:param");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("name", "isNodeValue");
                output.characters("false");
                output.endElement("xsl:param");
                output.startElement("xsl:param");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("name", "lorvoriaAttributes");
                output.endElement("xsl:param");
                output.startElement("xsl:comment");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.characters("startelement isattribute=\"no\"\n\t\t\t\t\t\telementname=\"");
                output.startElement("xsl:choose");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.startElement("xsl:when");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("test", "name(.) = \"\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "name(parent::node())");
                output.endElement("xsl:value-of");
                output.endElement("xsl:when");
                output.startElement("xsl:otherwise");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "name(.)");
                output.endElement("xsl:value-of");
                output.endElement("xsl:otherwise");
                output.endElement("xsl:choose");
                output.characters("\"\n\t\t\t\t\t\tephoxid=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                // The text's id is the parent element's ephoxid, then #, then xsl:number's default
                // count for this node among like siblings. Example: the second text child of an
                // element whose ephoxid is e5 gets e5#2.
                output.addAttribute("select", "parent::*/@ephoxid");
                output.endElement("xsl:value-of");
                output.characters("#");
                output.startElement("xsl:number");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.endElement("xsl:number");
                output.characters("\"\n\t\t\t\t\t\tcontenteditable=\"true\"\n\t\t\t\t\t\tisText=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "$isNodeValue");
                output.endElement("xsl:value-of");
                output.characters("\"\n\t\t\t\t\t\t\n\t\t\t\t\t\t\n\t\t\t\t\t\t");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "$lorvoriaAttributes");
                output.endElement("xsl:value-of");
                output.endElement("xsl:comment");
                // The text is bound to textContent and then written, so the output between the two
                // comments is the node's string value.
                output.startElement("xsl:variable");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("name", "textContent");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", ".");
                output.endElement("xsl:value-of");
                output.endElement("xsl:variable");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "$textContent");
                output.endElement("xsl:value-of");
                output.startElement("xsl:comment");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                // The end comment repeats the elementname choice and id of the start comment, so
                // both ends of a text carry the same id.
                output.characters("endelement elementname=\"");
                output.startElement("xsl:choose");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.startElement("xsl:when");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("test", "name(.) = \"\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "name(parent::node())");
                output.endElement("xsl:value-of");
                output.endElement("xsl:when");
                output.startElement("xsl:otherwise");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "name(.)");
                output.endElement("xsl:value-of");
                output.endElement("xsl:otherwise");
                output.endElement("xsl:choose");
                output.characters("\"\n\t\t\t\t\t\tephoxid=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "parent::*/@ephoxid");
                output.endElement("xsl:value-of");
                output.characters("#");
                output.startElement("xsl:number");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.endElement("xsl:number");
                output.characters("\"\n\t\t\t\t");
                output.endElement("xsl:comment");
                output.endElement("xsl:template");
                output.startElement("xsl:template");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                // Attribute rule: the id is the parent's ephoxid, @ and the attribute name, and
                // elementname is @ plus the name. Example: lang on an element with ephoxid e5
                // gives ephoxid e5@lang and elementname @lang; isText is always false here.
                output.addAttribute("match", "@*");
                output.addAttribute("mode", "lorvoriaExtractText");
                output.startElement("xsl:param");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("name", "lorvoriaAttributes");
                output.endElement("xsl:param");
                output.startElement("xsl:comment");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.characters("startelement isattribute=\"yes\"\n\t\t\t\t\t\tephoxid=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "parent::*/@ephoxid");
                output.endElement("xsl:value-of");
                output.characters("@");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "name()");
                output.endElement("xsl:value-of");
                output.characters("\" contenteditable=\"true\"\n\t\t\t\t\t\tisText=\"false\" elementname=\"@");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "name(.)");
                output.endElement("xsl:value-of");
                output.characters("\"\n\t\t\t\t\t\t\t\n\t\t\t\t\t\t\n\t\t\t\t\t\t");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "$lorvoriaAttributes");
                output.endElement("xsl:value-of");
                output.endElement("xsl:comment");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", ".");
                output.endElement("xsl:value-of");
                output.startElement("xsl:comment");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.characters("endelement\n\t\t\t\t\telementname=\"@");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "name(.)");
                output.endElement("xsl:value-of");
                output.characters("\"\n\t\t\t\t\tephoxid=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "parent::*/@ephoxid");
                output.endElement("xsl:value-of");
                output.characters("@");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "name()");
                output.endElement("xsl:value-of");
                output.characters("\"\n\t\t\t\t\t");
                output.endElement("xsl:comment");
                output.endElement("xsl:template");
                output.startElement("xsl:template");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                // At priority -100 this loses to the text, element and attribute rules of the
                // mode, so it catches what they leave, such as comments and processing
                // instructions, and wraps their value in non-editable markers.
                output.addAttribute("match", "node()|processing-instruction()|comment()");
                output.addAttribute("priority", "-100");
                output.addAttribute("mode", "lorvoriaExtractText");
                output.startElement("xsl:comment");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.characters("startelement contenteditable=\"false\"");
                output.endElement("xsl:comment");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", ".");
                output.endElement("xsl:value-of");
                output.startElement("xsl:comment");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.characters("endelement");
                output.endElement("xsl:comment");
                output.endElement("xsl:template");
                output.startElement("xsl:template");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                // Priority -1000 makes this the last resort outside the mode. Text, elements and
                // attributes with no other rule are handed to lorvoriaExtractText, with the
                // attributes passed on.
                output.addAttribute("match", "text()|*|@*");
                output.addAttribute("priority", "-1000");
                output.startElement("xsl:param");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("name", "lorvoriaAttributes");
                output.endElement("xsl:param");
                output.startElement("xsl:apply-templates");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", ".");
                output.addAttribute("mode", "lorvoriaExtractText");
                output.startElement("xsl:with-param");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("name", "lorvoriaAttributes");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "$lorvoriaAttributes");
                output.endElement("xsl:value-of");
                output.endElement("xsl:with-param");
                output.endElement("xsl:apply-templates");
                output.endElement("xsl:template");
                // The frame wraps only the child processing, so parameters added by the emitters
                // below are dropped before the element is closed.
                pushParamFrame();
                // The element's own children, but for the xsl:import ones copied above, follow the
                // generated templates.
                processNodes(existing, new ForwardPositionIterator(new CurrentNodeListIterator(existing.getTypedAxisIterator(3, 1), new EmptyAxisAttrFilter(), node, this)).setStartNode(node), output);
                popParamFrame();
                if (length != 0)
                    output.endElement(qName);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Replaces the node with an empty eljbutton element in no namespace. Its namespaces attribute
     * lists every in-scope prefix as prefix=uri followed by a bar and a line break. The node's own
     * attributes and namespace nodes are then copied onto it, and the node's children are not
     * written.
     */
    public void emitButton(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            output.startElement("eljbutton");
            // Declaring the empty default namespace keeps eljbutton out of any default namespace
            // already in scope in the output.
            output.namespaceAfterStartElement("", new StringBuffer().toString());
            StringValueHandler newHandler = stringValueHandler;
            DTMAxisIterator nsIterator = new ForwardPositionIterator(existing.getAxisIterator(9)).setStartNode(node);
            int ns;
            while ((ns = nsIterator.next()) > 0)
            {
                characters(existing.getNodeNameX(ns), newHandler);
                newHandler.characters("=");
                existing.characters(ns, newHandler);
                newHandler.characters("|\n\t\t\t\t");
            }

            output.addAttribute("namespaces", newHandler.getValue());
            // Each attribute and then each namespace node is copied onto the open eljbutton. A
            // copy that returns a null or empty name needs no closing call.
            DTMAxisIterator attrIterator = new ForwardPositionIterator(existing.getAxisIterator(2)).setStartNode(node);
            int cachedPnode;
            while ((cachedPnode = attrIterator.next()) > 0)
            {
                String qName;
                if ((qName = existing.shallowCopy(cachedPnode, output)) == null || qName.length() == 0)
                    continue;
                output.endElement(qName);
            }

            nsIterator = new ForwardPositionIterator(existing.getAxisIterator(9)).setStartNode(node);
            while ((cachedPnode = nsIterator.next()) > 0)
            {
                String qName;
                if ((qName = existing.shallowCopy(cachedPnode, output)) == null || qName.length() == 0)
                    continue;
                output.endElement(qName);
            }

            output.endElement("eljbutton");
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Copies the node shallowly with its attributes and namespaces, then adds inside it, in order:
     * its type-21 children as empty copies, a templateUseID variable, a starttemplate comment, the
     * children chosen by ParamNameFilter run through processNodes, and an endtemplate comment.
     * Both comments carry $templateUseID, the local name and the node's attributes as
     * localName="value" text.
     */
    public void emitTemplateCase(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            String qName;
            if ((qName = existing.shallowCopy(node, output)) != null)
            {
                int length = qName.length();
                DTMAxisIterator attrIterator = new ForwardPositionIterator(existing.getAxisIterator(2)).setStartNode(node);
                int attr;
                while ((attr = attrIterator.next()) > 0)
                {
                    String tmpQName;
                    if ((tmpQName = existing.shallowCopy(attr, output)) == null || tmpQName.length() == 0)
                        continue;
                    output.endElement(tmpQName);
                }

                attrIterator = new ForwardPositionIterator(existing.getAxisIterator(9)).setStartNode(node);
                while ((attr = attrIterator.next()) > 0)
                {
                    String tmpQName;
                    if ((tmpQName = existing.shallowCopy(attr, output)) == null || tmpQName.length() == 0)
                        continue;
                    output.endElement(tmpQName);
                }

                // These children are copied without their content: each is opened, given its own
                // attributes and namespace nodes, and closed at once.
                DTMAxisIterator apply = new ForwardPositionIterator(existing.getTypedAxisIterator(3, 21)).setStartNode(node);
                int cachedPnode;
                while ((cachedPnode = apply.next()) > 0)
                {
                    String tmpQName;
                    if ((tmpQName = existing.shallowCopy(cachedPnode, output)) == null)
                        continue;
                    int tmpLength = tmpQName.length();
                    DTMAxisIterator childAttrs = new ForwardPositionIterator(existing.getAxisIterator(2)).setStartNode(cachedPnode);
                    int attrName;
                    while ((attrName = childAttrs.next()) > 0)
                    {
                        String attrQName;
                        if ((attrQName = existing.shallowCopy(attrName, output)) == null || attrQName.length() == 0)
                            continue;
                        output.endElement(attrQName);
                    }

                    childAttrs = new ForwardPositionIterator(existing.getAxisIterator(9)).setStartNode(cachedPnode);
                    while ((attrName = childAttrs.next()) > 0)
                    {
                        String attrQName;
                        if ((attrQName = existing.shallowCopy(attrName, output)) == null || attrQName.length() == 0)
                            continue;
                        output.endElement(attrQName);
                    }

                    if (tmpLength != 0)
                        output.endElement(tmpQName);
                }

                DOM attrs = existing.getResultTreeFrag(32, 2);
                SerializationHandler handler = attrs.getOutputDomBuilder();
                handler.startDocument();
                attrIterator = new ForwardPositionIterator(existing.getAxisIterator(2)).setStartNode(node);
                while ((attr = attrIterator.next()) > 0)
                {
                    characters(BasisLibrary.getLocalName(existing.getNodeName(attr)), handler);
                    handler.characters("=\"");
                    existing.characters(attr, handler);
                    handler.characters("\"");
                    handler.characters(" ");
                }

                handler.endDocument();
                String[] empty = new String[0];
                DOM fragment = new DOMAdapter(attrs, empty, empty);
                output.startElement("xsl:variable");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("name", "templateUseID");
                output.startElement("xsl:choose");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.startElement("xsl:when");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                StringValueHandler newHandler = stringValueHandler;
                newHandler.characters("contains('");
                // The text of the type-22 attribute goes into the test as a string literal, so the
                // produced test is true exactly when that text contains @.
                existing.characters(existing.getTypedAxisIterator(2, 22).setStartNode(node).next(), newHandler);
                newHandler.characters("', '@')");
                output.addAttribute("test", newHandler.getValue());
                DOM contentsText = existing.getResultTreeFrag(32, 0);
                SerializationHandler handler_1 = contentsText.getOutputDomBuilder();
                handler_1.startDocument();
                int nid = existing.getTypedAxisIterator(2, 22).setStartNode(node).next();
                // For that case the id is the parent's ephoxid, then @, then the text after the
                // first @. Example: text "@href" gives ../@ephoxid followed by @href.
                characters(BasisLibrary.substring_afterF(nid >= 0 ? existing.getStringValueX(nid) : "", "@"), handler_1);
                handler_1.endDocument();
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "../@ephoxid");
                output.endElement("xsl:value-of");
                output.characters("@");
                characters(contentsText.getStringValue(), output);
                output.endElement("xsl:when");
                output.startElement("xsl:when");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                // Otherwise, a context node with a local name uses its own ephoxid.
                output.addAttribute("test", "not(string-length(local-name()) = 0)");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "@ephoxid");
                output.endElement("xsl:value-of");
                output.endElement("xsl:when");
                output.startElement("xsl:otherwise");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                newHandler = stringValueHandler;
                // The last case appends /attribute::ephoxid to the attribute text and #1 after the
                // result. Example: text "/" gives a select of //attribute::ephoxid followed by #1.
                existing.characters(existing.getTypedAxisIterator(2, 22).setStartNode(node).next(), newHandler);
                newHandler.characters("/attribute::ephoxid");
                output.addAttribute("select", newHandler.getValue());
                output.endElement("xsl:value-of");
                output.characters("#1");
                output.endElement("xsl:otherwise");
                output.endElement("xsl:choose");
                output.endElement("xsl:variable");
                output.startElement("xsl:comment");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.characters("starttemplate\n\t\t\t\tephoxid=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "$templateUseID");
                output.endElement("xsl:value-of");
                output.characters("\"\n\t\t\t\telementname=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "local-name()");
                output.endElement("xsl:value-of");
                output.characters("\"  ");
                characters(fragment.getStringValue(), output);
                output.endElement("xsl:comment");
                pushParamFrame();
                // Parameters added while the chosen children are processed stay inside this frame.
                processNodes(existing, new ForwardPositionIterator(new CurrentNodeListIterator(existing.getTypedAxisIterator(3, 1), new ParamNameFilter(), node, this)).setStartNode(node), output);
                popParamFrame();
                output.startElement("xsl:comment");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.characters("endtemplate elementname=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "local-name()");
                output.endElement("xsl:value-of");
                output.characters("\" isTemplate=\"true\"\n\t\t\tephoxid=\"");
                output.startElement("xsl:value-of");
                output.namespaceAfterStartElement("xsl", xslNsDom.getStringValue());
                output.addAttribute("select", "$templateUseID");
                output.endElement("xsl:value-of");
                output.characters("\" \n\t\t\t");
                characters(fragment.getStringValue(), output);
                output.endElement("xsl:comment");
                if (length != 0)
                    output.endElement(qName);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Copies an element with its attributes and namespace nodes and processes its children. The
     * exception is a head element in no namespace or the XHTML namespace: it is copied with its
     * whole subtree through copyChildNodes and gets no annotation inside.
     */
    public void emitElement(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            if (existing.getNodeNameX(node).equals("head") && ((existing.getNamespaceName(node).equals("")) || (existing.getNamespaceName(node).equals(xhtmlNsDom.getStringValue()))))
            {
                pushParamFrame();
                // A singleton iterator over the head node makes copyChildNodes copy head itself,
                // not only its children.
                copyChildNodes(existing, new SingletonIterator(node).setStartNode(node), output);
                popParamFrame();
            }
            else
            {
                String qName;
                if ((qName = existing.shallowCopy(node, output)) != null)
                {
                    int length = qName.length();
                    DTMAxisIterator attrIterator = new ForwardPositionIterator(existing.getAxisIterator(2)).setStartNode(node);
                    int attr;
                    while ((attr = attrIterator.next()) > 0)
                    {
                        String tmpQName;
                        if ((tmpQName = existing.shallowCopy(attr, output)) == null || tmpQName.length() == 0)
                            continue;
                        output.endElement(tmpQName);
                    }

                    attrIterator = new ForwardPositionIterator(existing.getAxisIterator(9)).setStartNode(node);
                    while ((attr = attrIterator.next()) > 0)
                    {
                        String tmpQName;
                        if ((tmpQName = existing.shallowCopy(attr, output)) == null || tmpQName.length() == 0)
                            continue;
                        output.endElement(tmpQName);
                    }

                    pushParamFrame();
                    // Children go back through processNodes, so instructions nested anywhere
                    // inside an ordinary element are still rewritten.
                    processNodes(existing, existing.getChildren(node), output);
                    popParamFrame();
                    if (length != 0)
                        output.endElement(qName);
                }
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Decides how a node with a select text is rendered. A computed expression becomes an
     * eljmarker holding a copy of the node, a select containing $ is copied unchanged, and any
     * other select goes to emitNameAndIdVariables with the select pushed as a parameter.
     */
    public void emitExpression(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            // next() is negative when the attribute is missing. The text is then treated as empty,
            // which matches none of the operator tests.
            int nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next();
            // a select holding an operator or function call is treated as a computed XPath expression
            if ((nid >= 0 ? existing.getStringValueX(nid) : "").indexOf(" * ") >= 0
                || ((nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next()) >= 0 ? existing.getStringValueX(nid) : "").indexOf(" div ") >= 0
                || ((nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next()) >= 0 ? existing.getStringValueX(nid) : "").indexOf(" mod ") >= 0
                || ((nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next()) >= 0 ? existing.getStringValueX(nid) : "").indexOf("+") >= 0
                || ((nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next()) >= 0 ? existing.getStringValueX(nid) : "").indexOf(" - ") >= 0
                || ((nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next()) >= 0 ? existing.getStringValueX(nid) : "").indexOf("(") >= 0
                || ((nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next()) >= 0 ? existing.getStringValueX(nid) : "").indexOf(" and ") >= 0
                || ((nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next()) >= 0 ? existing.getStringValueX(nid) : "").indexOf(" or ") >= 0
                || ((nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next()) >= 0 ? existing.getStringValueX(nid) : "").indexOf("=") >= 0)
            {
                // Both compare calls must also succeed before the marker is written. When either
                // fails, control falls through to the $ test below, as for a plain select.
                if (BasisLibrary.compare(existing.getTypedAxisIterator(2, 17).setStartNode(node), "node()", 1, existing)
                    && BasisLibrary.compare(existing.getTypedAxisIterator(2, 17).setStartNode(node), "text()", 1, existing))
                {
                    // The marker records type xpath, the select text, and the in-scope namespaces
                    // as prefix=uri entries each followed by a bar and a line break, and it wraps
                    // a deep copy of the node.
                    output.startElement("eljmarker");
                    output.namespaceAfterStartElement("", new StringBuffer().toString());
                    output.addAttribute("type", "xpath");
                    StringValueHandler newHandler = stringValueHandler;
                    existing.characters(existing.getTypedAxisIterator(2, 17).setStartNode(node).next(), newHandler);
                    output.addAttribute("select", newHandler.getValue());
                    newHandler = stringValueHandler;
                    DTMAxisIterator nsIterator = new ForwardPositionIterator(existing.getAxisIterator(9)).setStartNode(node);
                    int ns;
                    while ((ns = nsIterator.next()) > 0)
                    {
                        characters(existing.getNodeNameX(ns), newHandler);
                        newHandler.characters("=");
                        existing.characters(ns, newHandler);
                        newHandler.characters("|\n\t\t\t\t\t\t");
                    }

                    output.addAttribute("namespaces", newHandler.getValue());
                    existing.copy(node, output);
                    output.endElement("eljmarker");
                    // Returning here keeps the paths below from writing the node a second time.
                    return;
                }
            }
            nid = existing.getTypedAxisIterator(2, 17).setStartNode(node).next();
            // Example: "$total" is copied as it stands; "title" has no $ and no operator and goes
            // to emitNameAndIdVariables; "price * qty" takes the marker branch above when both
            // compare checks pass.
            if ((nid >= 0 ? existing.getStringValueX(nid) : "").indexOf("$") >= 0)
                existing.copy(node, output);
            else
            {
                // The select is pushed in a fresh frame so that emitNameAndIdVariables reads it
                // through addParameter. Popping removes it before the next node is handled.
                pushParamFrame();
                addParameter("select", existing.getTypedAxisIterator(2, 17).setStartNode(node), false);
                emitNameAndIdVariables(existing, iterator, output, node);
                popParamFrame();
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Processes the node's children in a new parameter frame. It is used for types 0 and 9, so
     * those nodes write nothing of their own.
     */
    public void processChildren(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            pushParamFrame();
            processNodes(existing, existing.getChildren(node), output);
            popParamFrame();
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Sends each node of the iterator to the emitter for its expanded type ID. Text-like types are
     * written as character data, and a type with no case writes nothing, its subtree included.
     */
    public final void processNodes(DOM existing, DTMAxisIterator iterator, SerializationHandler output)
        throws TransletException
    {
        int node;
        // Stops at the first negative node number, which is the iterator's end value.
        while ((node = iterator.next()) >= 0)
            switch (existing.getExpandedTypeID(node))
            {
            case 0:
            case 9:
                processChildren(existing, iterator, output, node);
                break;

            case 1:
            case 15:
            case 21:
            case 24:
                int cacheNode = node;
                if (16 == existing.getExpandedTypeID(cacheNode) || 14 == existing.getExpandedTypeID(cacheNode))
                {
                    processNodes(existing, existing.getChildren(node), output);
                    break;
                }
                emitElement(existing, iterator, output, node);
                break;

            case 2:
            case 3:
            case 17:
            case 22:
                // These types write only their text value, with no element or comment around it.
                existing.characters(node, output);
                break;

            case 16:
                emitExpression(existing, iterator, output, node);
                break;

            case 18:
                emitUseIdVariable(existing, iterator, output, node);
                break;

            case 19:
                emitApplyComment(existing, iterator, output, node);
                break;

            case 20:
                emitTemplateCase(existing, iterator, output, node);
                break;

            case 23:
                emitForEachTemplate(existing, iterator, output, node);
                break;

            case 14:
                emitOutputTemplates(existing, iterator, output, node);
                break;

            case 25:
                emitButton(existing, iterator, output, node);
                break;
            }
    }

    /**
     * Starts a shallow copy of the node and ends it at once when a non-empty name comes back, so
     * no attributes or content are written. copyChildNodes uses it for type-3 nodes.
     */
    public void closeShallowCopy(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            String qName;
            if ((qName = existing.shallowCopy(node, output)) != null && qName.length() != 0)
                output.endElement(qName);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Copies an element with its attributes and namespace nodes, then its children through
     * copyChildNodes. The whole subtree is reproduced without any of the annotation that
     * processNodes adds.
     */
    public void copyElementWithChildren(DOM existing, DTMAxisIterator iterator, SerializationHandler output, int node)
    {
        try
        {
            String qName;
            if ((qName = existing.shallowCopy(node, output)) != null)
            {
                int length = qName.length();
                DTMAxisIterator attrIterator = new ForwardPositionIterator(existing.getAxisIterator(2)).setStartNode(node);
                int attr;
                while ((attr = attrIterator.next()) > 0)
                {
                    String tmpQName;
                    if ((tmpQName = existing.shallowCopy(attr, output)) == null || tmpQName.length() == 0)
                        continue;
                    output.endElement(tmpQName);
                }

                attrIterator = new ForwardPositionIterator(existing.getAxisIterator(9)).setStartNode(node);
                while ((attr = attrIterator.next()) > 0)
                {
                    String tmpQName;
                    if ((tmpQName = existing.shallowCopy(attr, output)) == null || tmpQName.length() == 0)
                        continue;
                    output.endElement(tmpQName);
                }

                pushParamFrame();
                // Children go to copyChildNodes rather than processNodes, so nothing below this
                // element is rewritten.
                copyChildNodes(existing, existing.getChildren(node), output);
                popParamFrame();
                if (length != 0)
                    output.endElement(qName);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Plain-copy counterpart of processNodes, covering the same set of type IDs. Every element
     * type, the instruction types included, is copied through copyElementWithChildren instead of
     * being rewritten. Types 0 and 9 recurse into their children directly, without a parameter
     * frame.
     */
    public final void copyChildNodes(DOM existing, DTMAxisIterator iterator, SerializationHandler output)
        throws TransletException
    {
        int node;
        while ((node = iterator.next()) >= 0)
            switch (existing.getExpandedTypeID(node))
            {
            case 0:
            case 9:
                copyChildNodes(existing, existing.getChildren(node), output);
                break;

            case 2:
            case 17:
            case 22:
                existing.characters(node, output);
                break;

            case 3:
                // Type 3 goes through closeShallowCopy here, whereas processNodes writes it as
                // character data.
                closeShallowCopy(existing, iterator, output, node);
                break;

            case 1:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
                copyElementWithChildren(existing, iterator, output, node);
                break;
            }
    }

    /**
     * Registers the names this code recognises: nine in the XSL namespace, two attribute names and
     * one in the lorvoria namespace. The DOM adapter built by makeDOMAdapter maps these positions
     * to the type IDs tested in processNodes and copyChildNodes, so reordering the entries changes
     * which method handles which node.
     */
    public EditLiveXmlTranslet()
    {
        namesArray = new String[] {
            "http://www.w3.org/1999/XSL/Transform:stylesheet", "http://www.w3.org/1999/XSL/Transform:import", "http://www.w3.org/1999/XSL/Transform:value-of", "@select", "http://www.w3.org/1999/XSL/Transform:copy-of", "http://www.w3.org/1999/XSL/Transform:apply-templates", "http://www.w3.org/1999/XSL/Transform:template", "http://www.w3.org/1999/XSL/Transform:param", "@match", "http://www.w3.org/1999/XSL/Transform:for-each", 
            "http://www.w3.org/1999/XSL/Transform:sort", "http://www.lorvoria.com/product/editliveforxml/1.0:button"
        };
        // No namespace prefixes are registered, so the adapter receives an empty namespace table.
        namespaceArray = new String[0];
    }

    // Lets serializer exceptions pass through methods that declare none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the original throwable, checked or not,
        // propagates unchanged. The RuntimeException return type exists only so call sites can
        // write throw rethrow(thrown); the method never returns normally.
        throw (T) thrown;
    }
}
