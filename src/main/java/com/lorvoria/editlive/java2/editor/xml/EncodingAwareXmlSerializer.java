/*
 * Extends the Xerces XMLSerializer so that text passed to printEscaped is written as decimal
 * character references wherever outputFormat's encoding cannot represent a character, and always
 * for character 160. When built with useBase false, serializeElement is replaced by its own
 * routine. That routine closes any open parent tag and prints the start tag. In namespace mode it
 * also fixes element and attribute prefixes through fNSBinder, the scope chain, and
 * fLocalNSBinder, the declarations on the current tag. Finally it recurses into children or ends
 * with "/>". The preserveSpace field carries xml:space results into the children's element state.
 */
package com.lorvoria.editlive.java2.editor.xml;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.util.XMLChar;
import org.apache.xerces.util.XMLSymbols;
import org.apache.xerces.xni.NamespaceContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EncodingAwareXmlSerializer extends org.apache.xml.serialize.XMLSerializer {

    private final static Log log = LogFactory.getLog("com.lorvoria.designer.layout.LorvoriaXMLSerializer");

    /**
     * Kept for the encoding check, the default preserve-space setting and the CDATA and
     * non-escaping element lookups.
     */
    private org.apache.xml.serialize.OutputFormat outputFormat;
    /**
     * Reset from the parent state for each element, then changed by an xml:space attribute; passed
     * to enterElementState for the children.
     */
    private boolean preserveSpace = true;
    /**
     * When true, serializeElement hands every element to the inherited Xerces implementation.
     */
    private boolean useBaseSerializer = true;

    public EncodingAwareXmlSerializer(org.apache.xml.serialize.OutputFormat outputFormat, boolean useBase)
    {
        super(outputFormat);
        this.outputFormat = outputFormat;
        useBaseSerializer = useBase;
    }

    /**
     * Walks text char by char: a char XMLChar rejects is treated as the first of a pair and handed
     * with the next char to surrogates; writable chars go through printXMLChar, others are printed
     * directly as a decimal reference.
     */
    protected void printEscaped(String text) throws IOException {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            // character is a supplemental character
            if (!XMLChar.isValid(ch)) {
                // Consumes the following char as the pair's second half, so the loop skips it.
                i++;
                if (i < length) {
                    surrogates(ch, text.charAt(i));
                }
                else {
                    // A rejected char in last position has no partner, so it is reported through
                    // fatalError.
                    String msg = "The character '"+(char)ch+"' is an invalid XML character";
                    fatalError(msg);
                }
                continue;
            }
            // character is in the normal range
            if (isWritableChar(ch)) {
                printXMLChar(ch, false);
            }
            // character is out of the normal range
            else {
                // Example: char 233 under an encoding lacking it is written as "&#233;".
                StringBuffer sb = new StringBuffer();
                sb.append("&#");
                sb.append(Integer.toString(ch));
                sb.append(';');
                String charref = sb.toString();
                _printer.printText(charref);
            }

        }
    }

    /**
     * Round-trips the char through outputFormat's encoding and calls it writable only if it comes
     * back unchanged; e.g. char 8364 under ISO-8859-1 encodes to the replacement '?', so it
     * becomes "&#8364;". Any exception, such as an unknown or null encoding name, is logged and
     * counts as unwritable.
     */
    private boolean isWritableChar(int character)
    {
    	// Char 160 always becomes a reference, "&#160;", whatever the encoding.
    	if (character == 160)
    	{
    		return false;
    	}

    	try
    	{
    		String encoding = outputFormat.getEncoding();
    		byte[] converted = String.valueOf(((char)character)).getBytes(encoding);
    		return new String(converted, encoding).charAt(0) == (char)character;
    	}catch(Exception ex)
    	{
    		log.error("Failed to determine if character is supported.  Assuming unsupported.",ex);
    	}

    	return false;
    }




    /**
     * When not delegating, it closes the parent's open start tag or CDATA section and prints the
     * start tag and attributes in plain or namespace mode. It then either pushes an element state
     * and serializes the children before endElementIO, or closes the tag as "/>". The f-prefixed
     * fields are inherited from the Xerces serializer.
     */
    protected void serializeElement(Element elem) throws IOException
    {
        if (useBaseSerializer)
        {
            super.serializeElement(elem);
            return;
        }

        // With fNamespaces set, namespace scopes are tracked and popped again below on both the child and
        // empty branches.
        boolean useStartElement = fNamespaces;

        if (useStartElement) {
            // fLocalNSBinder records only what is declared on this start tag, so it starts empty;
            // fNSBinder opens a scope over the parent's bindings.
            fLocalNSBinder.reset();
            fNSBinder.pushContext();
        }

        // Get element name
        String tagName = elem.getTagName();

        // The enclosing element's state, or the document state at the root; its flags are read and
        // updated below.
        org.apache.xml.serialize.ElementState state = getElementState();
        // Do not indent in the middle of non-structured content.
        if (isDocumentState()) {
            // startDocument runs once, for the first element written at document level.
            if (!_started) {
                startDocument(tagName);
            }
        }
        else {
            // The parent's start tag stays open while it has no content, so '>' closes it before
            // this child is written.
            if (state.empty) {
                _printer.printText('>');
            }
            if (state.inCData) {
                _printer.printText("]]>");
                state.inCData = false;
            }
            // New line only when indenting, the parent does not preserve space, and the previous
            // output was a start tag, element or comment.
            if (_indenting && !state.preserveSpace && (state.empty  || state.afterElement || state.afterComment)) {
                _printer.breakLine();
            }
        }

        // Start from the parent's setting; an xml:space attribute below can change it for this
        // element's children.
        preserveSpace = state.preserveSpace;

        // ----------------
        // Check elem for attributes and process namespace stuff first.

        int index = 0;
        int length = 0;
        NamedNodeMap attrMap = null;

        // Without attributes attrMap stays null and length 0, so the loops below never touch it.
        if (elem.hasAttributes())
        {
            attrMap = elem.getAttributes();
            length = attrMap.getLength();
        }

        // ----------------
        // Print element name and attributes (if any)

        if (!useStartElement)
        {
            // If not namespace-aware, just print element name and append attrs
            Attr attr;
            String attrName;
            String attrValue;
            _printer.printText('<');
            _printer.printText(tagName);
            _printer.indent();

            for (index = 0; index < length; ++index)
            {
                attr = (Attr)attrMap.item(index);
                attrName = attr.getName();
                attrValue = attr.getValue();

                // A null value is treated as empty so the equals calls and printEscaped below do
                // not fail.
                if (attrValue == null)
                {
                    attrValue = "";
                }

                // Attributes not given in the document are left out of the output, but the
                // xml:space check below still runs for them.
                if (attr.getSpecified())
                {
                    _printer.printSpace();
                    _printer.printText(attrName);
                    _printer.printText("=\"");
                    printEscaped(attrValue);
                    _printer.printText('"');
                }

                // Handle xml:space
                if (attrName.equals("xml:space")) {
                    // Only the exact value "preserve" turns preservation on; any other value falls
                    // back to outputFormat's default.
                    if (attrValue.equals("preserve"))
                    {
                        preserveSpace = true;
                    }
                    else
                    {
                        preserveSpace = outputFormat.getPreserveSpace();
                    }
                }

            }
        }
        else
        {
            // Namespace-aware: register the namespace declarations first

            for (index = 0; index < length; ++index)
            {
                // First pass prints nothing: it records the element's xmlns declarations in
                // fNSBinder, so the element prefix check below already sees them.
                final Attr attr = (Attr) attrMap.item(index);

                String attrNS   = attr.getNamespaceURI();

                if (attrNS != null && attrNS.equals(NamespaceContext.XMLNS_URI))
                {
                    String value = attr.getNodeValue();
                    if (value == null) {
                        value = XMLSymbols.EMPTY_STRING;
                    }

                    // a namespace decl attribute

                    if (value.equals(NamespaceContext.XMLNS_URI))
                    {
                        // A declaration whose value is the xmlns namespace itself is reported, if
                        // an error handler exists, and skipped; a false return from handleError
                        // stops the run with a RuntimeException.
                        if (fDOMErrorHandler != null)
                        {
                            String msg = "No prefix other than 'xmlns' can be bound to 'http://www.w3.org/2000/xmlns/' namespace name";
                            modifyDOMError(msg, (short) 1, attr);

                            if (!fDOMErrorHandler.handleError(fDOMError))
                                throw new RuntimeException("Stopped at user request");

                        }

                        continue;

                    }

                    // this is a namespace declaration
                    String prefix = attr.getPrefix();
                    // Prefix and URI checks below use ==, so both sides must come from
                    // fSymbolTable.addSymbol.
                    prefix = (prefix == null || prefix.length() == 0) ? XMLSymbols.EMPTY_STRING : fSymbolTable.addSymbol(prefix);
                    String localpart = fSymbolTable.addSymbol(attr.getLocalName());

                    // xmlns:p="U" binds p, the local part, and is ignored when U is empty; a plain
                    // xmlns="U" binds the default prefix below, even to the empty string.
                    if (prefix == XMLSymbols.PREFIX_XMLNS)
                    {
                        // this is a namespace decl attribute
                        String uri = fSymbolTable.addSymbol(value);
                        if (uri.length() != 0)
                        {
                            fNSBinder.declarePrefix(localpart, uri);
                        }
                    }
                    else
                    {
                        value = fSymbolTable.addSymbol(value);
                        fNSBinder.declarePrefix(XMLSymbols.EMPTY_STRING, value);
                    }
                } // if attribute is xmlns
            } // for each attribute



            // now process element itself
            String qName      = elem.getNamespaceURI();
            String prefix     = elem.getPrefix();


            // An element with an empty namespace URI but a non-empty prefix, e.g. prefix "a" with
            // URI "", is printed by local name and its prefix dropped, so it is then handled as
            // the empty prefix.
            if (qName != null &&
                    prefix != null &&
                    qName.length() == 0 &&
                    prefix.length() != 0)
            {
                prefix = null;// clean it

                _printer.printText('<');
                _printer.printText(elem.getLocalName());
                _printer.indent();

            }
            else
            {
                _printer.printText('<');
                _printer.printText(tagName);
                _printer.indent();
            }

            // If the prefix is not already bound to the element's URI in scope, the declaration is
            // written here and recorded in both binders: <p:a> in U with p unbound gets
            // xmlns:p="U", but an xmlns:p="U" on the same element, bound in the first pass, means
            // nothing is written here.
            if (qName != null)
            {
                // check if element prefix is bound to another URI
                qName = fSymbolTable.addSymbol(qName); // interned string
                if (prefix == null || prefix.length() == 0)
                {
                    prefix = XMLSymbols.EMPTY_STRING;
                }
                else
                {
                    prefix = fSymbolTable.addSymbol(prefix);
                }


                // perhaps this prefix indeed is bound to another URI?
                String uri = fNSBinder.getURI(prefix);
                if (uri != qName)
                {
                    writeNamespaceDecl(prefix, qName);
                    fLocalNSBinder.declarePrefix(prefix, qName);
                    fNSBinder.declarePrefix(prefix, qName);
                }
            }
            else if (elem.getLocalName() == null)
            {

                // no uri && local name == null for element: a DOM Level 1 node
                if (fDOMErrorHandler != null)
                {

                    // An element with no namespace and no local name is reported to the error
                    // handler, if any, and printed with no namespace fixup.
                    String name = elem.getNodeName();

                    String msg = "DOM Level 1 Node: " + name;
                    modifyDOMError(msg, (short) 1, elem);

                    if (!fDOMErrorHandler.handleError(fDOMError))
                        throw new RuntimeException("Process stoped at user request");

                }


            }
            else
            {
                // elements in null namespace
                // if element has non-null namespace prefix previously bound to another uri
                // we have to rebind that prefix to null uri

                // look for "" maping: if bound - rebind
                String uri = fNSBinder.getURI(XMLSymbols.EMPTY_STRING);

                // A non-empty default namespace from an ancestor is undone: under xmlns="U" a
                // no-namespace child gets xmlns="" and the empty binding is recorded.
                if (uri != null && uri.length() > 0)
                {
                    writeNamespaceDecl(XMLSymbols.EMPTY_STRING, XMLSymbols.EMPTY_STRING);
                    fLocalNSBinder.declarePrefix(XMLSymbols.EMPTY_STRING, XMLSymbols.EMPTY_STRING);
                    fNSBinder.declarePrefix(XMLSymbols.EMPTY_STRING, XMLSymbols.EMPTY_STRING);
                }
            }



            // Iterate through element's attributes and process each
            for (index = 0; index < length; ++index)
            {
                // Second pass prints the attributes, checking fLocalNSBinder so a declaration
                // already written on this tag by the fixups above is not written twice.
                Attr attr = (Attr) attrMap.item(index);
                String value = attr.getValue();
                String name  = attr.getNodeName();
                String attrNS   = attr.getNamespaceURI();

                if (attrNS != null)
                {
                    // An empty attribute URI counts as no namespace, and the attribute is printed
                    // by its local name.
                    if (attrNS.length() == 0)
                    {
                        // attribute in default (null) namespace
                        attrNS = null;
                        name = attr.getLocalName();
                    }

                }

                if (value == null) {
                    value = XMLSymbols.EMPTY_STRING;
                }

                // map the attribute namespace
                if (attrNS != null)
                {
                    prefix = attr.getPrefix();
                    prefix = (prefix == null) ?
                            XMLSymbols.EMPTY_STRING : fSymbolTable.addSymbol(prefix);
                    String localpart = fSymbolTable.addSymbol(attr.getLocalName());

                    // namespace declaration attribute
                    if (attrNS.equals(NamespaceContext.XMLNS_URI))
                    {
                        String declPrefix = attr.getPrefix();
                        declPrefix = (declPrefix == null || declPrefix.length() == 0) ?
                                XMLSymbols.EMPTY_STRING : fSymbolTable.addSymbol(declPrefix);
                        String declLocal = fSymbolTable.addSymbol(attr.getLocalName());
                        // A prefixed declaration is written only if its value is non-empty and the
                        // prefix was not declared on this tag; in the <p:a> example above
                        // xmlns:p="U" is written here, since the element fixup skipped it.
                        if (declPrefix == XMLSymbols.PREFIX_XMLNS)
                        {
                            String boundUri = fLocalNSBinder.getURI(declLocal);
                            String declValue = fSymbolTable.addSymbol(value);
                            if (declValue.length() != 0 && boundUri == null)
                            {
                                writeNamespaceDecl(declLocal, declValue);
                                fLocalNSBinder.declarePrefix(declLocal, declValue);
                            }
                        }
                        else
                        {
                            fNSBinder.getURI(XMLSymbols.EMPTY_STRING);
                            String boundUri = fLocalNSBinder.getURI(XMLSymbols.EMPTY_STRING);
                            String declValue = fSymbolTable.addSymbol(value);
                            // A default declaration is dropped when the default prefix was already
                            // written on this tag, e.g. the xmlns="" added for a no-namespace
                            // element.
                            if (boundUri == null)
                            {
                                writeNamespaceDecl(XMLSymbols.EMPTY_STRING, declValue);
                            }
                        }
                        continue;
                    }

                    // does attribute namespace equal prefix bound to this namespace?
                    attrNS = fSymbolTable.addSymbol(attrNS);
                    // A new prefix is needed when the attribute has none or its prefix maps to
                    // another URI in scope; a non-empty prefix already bound to the URI is reused
                    // first, e.g. an unprefixed attribute in U prints as q:local when q is bound
                    // to U.
                    String inScopeNamespaceAttrPrefix = fNSBinder.getURI(prefix);
                    //                              is there a conflict for this prefix?
                    if (prefix == XMLSymbols.EMPTY_STRING ||
                            inScopeNamespaceAttrPrefix != attrNS)
                    {
                        name = attr.getNodeName();
                        String inScopePrefix = fNSBinder.getPrefix(attrNS);
                        if (inScopePrefix != null && inScopePrefix != XMLSymbols.EMPTY_STRING)
                        {
                            // namespace found; choose this prefix instead
                            name = inScopePrefix + ':' + localpart;
                        }
                        else
                        {
                            // With no prefix, or one already declared on this tag, NS1, NS2 and so
                            // on are tried in order; if NS1 is declared here the attribute prints
                            // as NS2:local. Otherwise the attribute keeps its own prefix.
                            if (prefix == XMLSymbols.EMPTY_STRING ||
                                    fLocalNSBinder.getURI(prefix) != null)
                            {
                                // find a prefix following the pattern "NS" + index

                                int counter = 1;
                                prefix = fSymbolTable.addSymbol("NS" + counter++);

                                // while the prefix clashes, try another prefix
                                while (fLocalNSBinder.getURI(prefix) != null)
                                {
                                    prefix = fSymbolTable.addSymbol("NS" + counter++);
                                }
                                name = prefix + ':' + localpart;
                            }

                            writeNamespaceDecl(prefix, attrNS);

                            // add the prefix binding to our scope
                            value = fSymbolTable.addSymbol(value);
                            // fLocalNSBinder marks the prefix as declared on this tag so later
                            // attributes pick another; fNSBinder maps it to the attribute's
                            // namespace for descendants.
                            fLocalNSBinder.declarePrefix(prefix, value);
                            fNSBinder.declarePrefix(prefix, attrNS);
                        }
                    }
                    writeAttribute(name, value == null ? XMLSymbols.EMPTY_STRING : value, attr.getSpecified());
                }
                else // if the attribute is in no namespace
                {
                    // An attribute without a local name is reported to the error handler, if any,
                    // and still written unless the handler stops the run.
                    if (attr.getLocalName() == null)
                    {
                        if (fDOMErrorHandler != null)
                        {
                            String msg = "DOM Level 1 Node: " + name;
                            modifyDOMError(msg, (short) 1, attr);

                            if (!fDOMErrorHandler.handleError(fDOMError))
                                throw new RuntimeException("Stopped at user request");
                        }
                        writeAttribute(name, value, attr.getSpecified());
                    }
                    else
                    {
                        //this is the case for all non-Namespace document
                        writeAttribute(name, value, attr.getSpecified());
                    }
                }
            } // for attributes
        }
        // ----------------
        // Recurse on child content

        if (elem.hasChildNodes())
        {
            // Children see this element's state, with the preserveSpace worked out above and CDATA
            // and non-escaping flags looked up by tag name.
            state = enterElementState(null, null, tagName, preserveSpace);
            //Check if should indent for children nodes
            state.doCData = outputFormat.isCDataElement(tagName);
            state.unescaped = outputFormat.isNonEscapingElement(tagName);

            for (Node child = elem.getFirstChild(); child != null;
                 child = child.getNextSibling())
            {
                serializeNode(child);
            }

            if (useStartElement)
            {
                // Popped after all children, before endElementIO writes the end tag.
                fNSBinder.popContext();
            }

            endElementIO(null, null, tagName);
        }
        else
        {

            {
                if (useStartElement)
                {
                    fNSBinder.popContext();
                }
            }
            // No children: the start tag ends as "/>" and the parent state is marked so a
            // following sibling can start on a new line.
            _printer.unindent();
            _printer.printText("/>");
            // we printed an empty element tag;
            // Indenting children is not an issue.
            state.afterElement = true;
            state.afterComment = false;
            state.empty = false;
            if (isDocumentState()) {
                // An empty root element is flushed at once.
                _printer.flush();
            }
        }

        // ----------------
    }

    /**
     * Prints name="value" when the attribute was specified, or when a features map exists and its
     * discard-default-content entry is false; with fFeatures null, unspecified attributes are not
     * printed. xml:space sets preserveSpace either way.
     */
    private void writeAttribute(String name, String value, boolean isSpecified) throws IOException {

        if (isSpecified || (fFeatures != null &&
                    !(Boolean)fFeatures.get("discard-default-content")))
        {
            _printer.printSpace();
            _printer.printText(name);
            _printer.printText("=\"");
            printEscaped(value);
            _printer.printText('"');
        }

        if (name.equals("xml:space")) {

            if (value.equals("preserve"))
            {
                preserveSpace = true;
            }
            else
            {
                preserveSpace = outputFormat.getPreserveSpace();
            }

        }
    }

    /**
     * The empty prefix, matched by identity with the interned symbol, gives xmlns="U"; any other
     * gives xmlns:prefix="U", e.g. ("NS1", U) prints xmlns:NS1="U".
     */
    private void writeNamespaceDecl(String prefix, String namespace) throws IOException{
        _printer.printSpace();
        if (prefix == XMLSymbols.EMPTY_STRING) {
            _printer.printText(XMLSymbols.PREFIX_XMLNS);
            _printer.printText("=\"");
            printEscaped(namespace);
            _printer.printText('"');
        }
        else {
            _printer.printText("xmlns:" + prefix + "=\"");
            printEscaped(namespace);
            _printer.printText('"');
        }
    }
}
