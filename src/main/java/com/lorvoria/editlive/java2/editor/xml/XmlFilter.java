/*
 * Converts a schema-validated XML document into an editable HTML view, and applies edits from that
 * view back to the XML. applyTransform loads the schemas named by the handler into a shared
 * grammar pool and builds the DOM, either by passing the source through a stamping translet or by
 * creating a root element with schema defaults. transformDocument then indexes every node by a
 * string id, runs the user's XSLT (compiled once per argument array), and hands the result to
 * injectMarkers. injectMarkers turns comment directives into editable attributes, field widgets,
 * add and remove buttons and XHTML containers. Edits and schema queries later find nodes through
 * the id index and walk a node's ancestors against the grammar pool, so the index must be rebuilt
 * whenever the document is replaced.
 */
package com.lorvoria.editlive.java2.editor.xml;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.WeakValueMap;
import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.editor.parser.TemplateDirective;
import com.lorvoria.editlive.java2.editor.xml.ui.FieldUI;
import com.lorvoria.editlive.java2.editor.xml.validation.ElementNfa;
import com.lorvoria.editlive.java2.editor.xml.validation.XmlErrorHandler;
import com.lorvoria.editlive.java2.editor.xml.xpath.XPathManager;
import com.lorvoria.editlive.java2.http.HttpLoader;
import com.lorvoria.editlive.languages.Languages;
import org.apache.xalan.processor.TransformerFactoryImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.security.PrivilegedActionException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.WeakHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom3.DOMConfiguration;
import org.apache.xerces.impl.Constants;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.impl.xs.psvi.StringList;
import org.apache.xerces.impl.xs.psvi.XSAttributeDeclaration;
import org.apache.xerces.impl.xs.psvi.XSAttributeUse;
import org.apache.xerces.impl.xs.psvi.XSComplexTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSElementDeclaration;
import org.apache.xerces.impl.xs.psvi.XSModel;
import org.apache.xerces.impl.xs.psvi.XSModelGroup;
import org.apache.xerces.impl.xs.psvi.XSObject;
import org.apache.xerces.impl.xs.psvi.XSObjectList;
import org.apache.xerces.impl.xs.psvi.XSParticle;
import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSTerm;
import org.apache.xerces.impl.xs.psvi.XSTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSWildcard;
import org.apache.xerces.parsers.DOMParserImpl;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.util.XMLResourceIdentifierImpl;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xml.serialize.DOMSerializerImpl;
import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.a.n;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMParser;
import org.xml.sax.SAXException;

/**
 * Holds one editor's XML state: the document, its id index, the grammar pool and the caches, all
 * per instance except the transformer factory. That factory is static, and each constructor points
 * its URI resolver at its own schema resolver, so the most recently built instance's resolver
 * serves every instance.
 */
public class XmlFilter {
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.XMLFilter");

    // Compiled transformers keyed by the stylesheet arguments
    private Map templateCache = new HashMap();

    private n outputConfig = new n();
    /**
     * Created by the first constructor call and reused by every later instance and by
     * transformDocument, getXmlString and writeTo.
     */
    private static TransformerFactory transformerFactory;
    /**
     * The XML being edited. applyTransform and setDocument replace it, and every id in nodeIndex
     * refers into it.
     */
    private DocumentImpl document;
    /**
     * Maps the string ids built by getNodeId to nodes. It starts as a WeakValueMap, and indexNodes
     * swaps in a plain HashMap each time the document is indexed.
     */
    private Map nodeIndex = new WeakValueMap();
    private EditorCommandHandler commandHandler;
    /**
     * One pool shared by the validating parser, the schema loader in applyTransform and the
     * document configuration. Every declaration and particle lookup reads grammars from it by
     * target namespace.
     */
    private XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl();
    private XmlErrorHandler errorHandler;
    private CachedEntityResolver schemaResolver;
    /**
     * Only ever increases, and nextId skips values whose id is already indexed, so ids are not
     * reused within one instance.
     */
    private int idCounter = 0;
    private XsltcTransformer transformer;

    private XPathManager updateHelper = new XPathManager(this);

    /**
     * Filled lazily by getSchemaLocation. A null result is not remembered, so the lookup runs
     * again on each call until the handler provides a title or fragments.
     */
    private String schemaLocation;
    /**
     * The encoding that getSourceXml writes with. applyTransform resets it on each call.
     */
    private String encoding = "UTF-8";

    /**
     * Keys are listeners and values are interned ids. Because it is a WeakHashMap, a listener that
     * nothing else references drops out without removeListener being called.
     */
    private Map listeners = new WeakHashMap();
    private final SymbolTable symbolTable = new SymbolTable();
    /**
     * Validating parser used only by setXhtmlContent to parse incoming XHTML strings.
     */
    private DOMParser parser = null;

    /**
     * The schemaResolver must exist before getSchemaLocation runs, because that call caches
     * fragment schemas in it. The parser is fully configured before it is stored, and the translet
     * transformer is created last.
     */
    public XmlFilter(EditorCommandHandler commandHandler) throws TransformerConfigurationException, ParserConfigurationException, PrivilegedActionException, SAXException {
        // These are JVM-wide system properties, so every later JAXP or Xerces lookup in the
        // process sees these implementations, not just this instance.
        System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration", "org.apache.xerces.parsers.XML11Configuration");
        System.setProperty("javax.xml.parsers.SAXParserFactory", "org.apache.xerces.jaxp.SAXParserFactoryImpl");
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
        if (transformerFactory == null) transformerFactory = new TransformerFactoryImpl();
        this.commandHandler = commandHandler;
        // String.valueOf turns a null page URL into the text "null" rather than failing here.
        schemaResolver = new CachedEntityResolver(String.valueOf(this.commandHandler.getPageUrl()));
        transformerFactory.setURIResolver(schemaResolver);
        errorHandler = new XmlErrorHandler(this.commandHandler);

        DOMParser domParser = new DOMParserImpl(symbolTable, grammarPool);
        domParser.getConfig().setParameter("http://xml.org/sax/features/validation",Boolean.TRUE);
        domParser.getConfig().setParameter("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);
        domParser.getConfig().setParameter("http://apache.org/xml/features/validation/schema", Boolean.TRUE);
        domParser.getConfig().setParameter("http://apache.org/xml/features/dom/include-ignorable-whitespace", Boolean.FALSE);
        domParser.getConfig().setParameter("namespaces", Boolean.TRUE);
        // The parser gets its own XmlErrorHandler built without a command handler, separate from
        // the errorHandler field that configureDocument installs on the document.
        domParser.getConfig().setParameter("error-handler", new XmlErrorHandler(null));
        domParser.getConfig().setParameter("entity-resolver", schemaResolver);
        domParser.getConfig().setParameter("validate", Boolean.TRUE);
        domParser.getConfig().setParameter("schema-type", Constants.NS_XMLSCHEMA);
        String schemaLoc = getSchemaLocation();

        if (schemaLoc != null) {
            // The same whitespace-separated list that applyTransform tokenizes, so the parser
            // validates against exactly the schemas loaded into the pool.
            domParser.getConfig().setParameter("schema-location", schemaLoc);
        } else {
            log.warn("No schema has been specified.");
        }

        this.parser = domParser;

        configureSerializer();
        transformer = new XsltcTransformer();
    }

    private String getSchemaLocation() {
        String documentTitle;
        if (schemaLocation == null) {
            documentTitle = commandHandler.getDocumentTitle();
            List fragments = commandHandler.getFragments();
            if (fragments != null && fragments.size() > 0) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < fragments.size(); i++) {
                    // Each name is preceded by a space, and the leading one is removed by trim
                    // below.
                    buffer.append(" ");
                    String fragmentName = "elx://schema/" + i;
                    buffer.append(fragmentName);
                    schemaResolver.addToCache(fragmentName, (String) fragments.get(i));
                }

                if (documentTitle != null) {
                    buffer.append(" ");
                    buffer.append(documentTitle);
                }

                documentTitle = buffer.toString().trim();
            }

            log.debug("SchemaLoc: " + documentTitle);
            schemaLocation = documentTitle;
        }

        return schemaLocation;
    }

    protected void configureSerializer() {
        outputConfig.f(false);
        outputConfig.r(true);
        outputConfig.try__2(true);
        outputConfig.a(new PrintWriter(new ByteArrayOutputStream()));
    }

    /**
     * Loads the schemas and builds a fresh DOM from the given XML source, or
     * a default root node when the source is empty, then transforms the DOM
     * for editing.
     *
     * @param source The XML source
     * @return The result of the transformation.
     * @throws Exception
     */
    public String applyTransform(String source) throws Exception {
        // Null and the empty string both count as empty and lead to a generated root element
        // instead of parsing.
        boolean emptySource = source == null || source.equals("");

        // A new loader is made on each call, but the grammars it loads go into the shared pool, so
        // grammars loaded by earlier calls stay available.
        XMLSchemaLoader loader = new XMLSchemaLoader();
        loader.setEntityResolver(schemaResolver);
        loader.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool);

        if (getSchemaLocation() != null) {
            StringTokenizer tokenizer = new StringTokenizer(getSchemaLocation());
            while (tokenizer.hasMoreTokens()) {
                String location = tokenizer.nextToken();
                // All four identifier fields carry the same location string. A location the
                // resolver cannot supply returns null and is skipped without an error.
                XMLInputSource schemaSource = schemaResolver.resolveEntity(new XMLResourceIdentifierImpl(location, location, location, location));
                if (schemaSource != null) {
                    // resolve the schema's own references against its location while loading it
                    String previousBase = schemaResolver.getBaseUrl();
                    // Resolves the location against the page URL, so that includes and imports
                    // inside the schema resolve relative to the schema itself. The previous base
                    // is put back right after loading.
                    schemaResolver.setBaseUrl(URLUtils.resolveUrl(commandHandler.getPageUrl().toString(), location));
                    loader.loadGrammar(schemaSource);
                    schemaResolver.setBaseUrl(previousBase);
                }
            }
        }

        if (emptySource) {
            // Only this branch clears the index explicitly. Both branches end in
            // transformDocument, whose indexNodes call replaces the map anyway.
            nodeIndex.clear();
            log.debug("Creating root node.");
            // The encoding comes from the handler's getLanguageCode, and defaults to UTF-8 when
            // that is null.
            encoding = commandHandler.getLanguageCode();
            if (encoding == null) {
                encoding = "UTF-8";
            }

            document = new DocumentImpl();
            // The new document must be configured before nodes are created in it.
            // normalizeDocument configures it again later.
            configureDocument();

            createRootNode();
        } else {
            encoding = commandHandler.getLanguageCode();
            // When the handler gives no encoding, the encoding declared in the source's own XML
            // declaration is used.
            if (encoding == null) encoding = EditorCommandHandler.getEncodingFromXml(source);
            document = new DocumentImpl();
            configureDocument();
            // The source text is run through XmlStampingTranslet, with the new document as the
            // output tree.
            transformer.transformToDocument(source, new XmlStampingTranslet(), document);
            log.debug("Transform 1 Complete.");
        }

        commandHandler.sendStatusEvent(10);
        // Both branches finish here, so the result is always the marked-up HTML built from the new
        // document.
        return transformDocument();
    }

    /**
     * User args are read by position. Index 2 must be a Boolean; when it is true, index 1 is a URL
     * to download, and when it is false and index 1 is a String, that string is URL-decoded as
     * inline XSLT. Any other combination, or a failed download, leaves the stylesheet null and
     * ends in IllegalStateException.
     */
    protected String getStylesheet() {
        String stylesheet = null;
        if (commandHandler.getUserArgs() != null) {
            if (((Boolean) commandHandler.getUserArgs()[2]).booleanValue()) {
                try {
                    String xslUrl = commandHandler.getUserArgs()[1].toString();
                    // A value with no colon is treated as relative and resolved against the page
                    // URL; anything with a scheme, such as http:, is used as it stands.
                    if (xslUrl.indexOf(":") < 0) {
                        xslUrl = URLUtils.resolveUrl(commandHandler.getPageUrl().toString(), xslUrl);
                    }
                    HttpLoader loader = new HttpLoader(commandHandler.getStateHolder(), new URL(xslUrl));
                    loader.start();
                    byte[] bytes = loader.getBytes();
                    // The bytes are first decoded with the platform default only to read the
                    // declared encoding, then decoded again in that encoding.
                    String xslEncoding = EditorCommandHandler.getEncodingFromXml(new String(bytes));
                    stylesheet = new String(bytes, xslEncoding);
                } catch (Exception e) {
                    log.fatal("Failed to download XSLT.", e);
                }
            } else if (commandHandler.getUserArgs()[1] instanceof String) {
                stylesheet = URLUtils.decodeUrl((String) commandHandler.getUserArgs()[1]);
            }
        }

        if (stylesheet == null) {
            log.fatal("No XSL Stylesheet provided.  Please ensure you have set an XSLT.");
            throw new IllegalStateException("No stylesheet provided.");
        }
        return stylesheet;
    }

    /**
     * Transforms the DOM into a WYSIWYG document.  This method should be called
     * once the DOM has already been created.
     *
     * @return The result of the transformation.
     * @throws Exception
     */
    public String transformDocument() throws Exception {
        // Indexing must come first, because injectMarkers and the field builders find source nodes
        // by id.
        indexNodes();
        // The key is the user-args array itself. Java arrays use identity equals and hashCode, so
        // a new array with the same contents compiles the stylesheet again.
        Transformer xslTransformer = (Transformer) templateCache.get(commandHandler.getUserArgs());
        if (xslTransformer == null) {
            String stylesheet = getStylesheet();
            commandHandler.sendStatusEvent(5);
            DocumentImpl es = new DocumentImpl();
            // The stylesheet is not compiled as it stands. It is first passed through the
            // stylesheet translet into a DOM, and that DOM is what gets compiled and cached.
            transformer.transformToDocument(stylesheet, new EditLiveXmlTranslet(), es);
            log.debug("Transform 2 complete.");
            commandHandler.sendStatusEvent(10);
            xslTransformer = transformerFactory.newTemplates(new DOMSource(es)).newTransformer();
            templateCache.put(commandHandler.getUserArgs(), xslTransformer);
        }

        DOMResult result = new DOMResult();
        // The output is a separate DOM, and the source document is only read here.
        xslTransformer.transform(new DOMSource(document), result);
        log.debug("Transform 3 complete.");
        commandHandler.sendStatusEvent(10);
        // Normalization runs on the source document, not on the transformed result, and uses the
        // validation settings from configureDocument.
        normalizeDocument();
        commandHandler.sendStatusEvent(2);
        String docText  = injectMarkers((DocumentImpl) result.getNode());
        commandHandler.sendStatusEvent(5);
        log.debug("Finished applying markers.");
        return docText;
    }

    /**
     * An attribute named by the id but absent from the document is created empty on its owner
     * element and indexed, so later lookups of the id find it. For example, "lorvoriaID2@lang"
     * adds lang to the element lorvoriaID2. Text markers need no node here.
     */
    private void addAbsentAttribute(String id) {
        // Only ids containing "@" are handled. A "#" text id that is missing from the index leads
        // to no node being created here.
        if (getNode(id) == null && id.indexOf("@") >= 0) {
            Element ea = getElement(id);
            if (ea != null) {
                if (log.isDebugEnabled()) log.debug("Appending attribute: " + id + " to " + ea);
                // The attribute name is everything after the first "@", created with no namespace
                // and an empty value.
                Attr textNode = document.createAttributeNS(null, id.substring(id.indexOf("@") + 1));
                ea.setAttributeNodeNS(textNode);
                registerNode(textNode);
            }
        }
    }

    /**
     * Works only on direct children of the root element. It finds head by local name, inserting a
     * new head as the first child if there is none. It then either rewrites the content of the
     * first Content-Type meta to UTF-8 or appends a new one. Any exception, such as a document
     * with no root element, is logged and leaves the output unchanged.
     */
    private void setMetaCharset(Document es) {
        try {
            Element docElement = es.getDocumentElement();
            NodeList children = docElement.getChildNodes();
            Element headNode = null;
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if ("head".equals(child.getLocalName())) {
                    headNode = (Element) child;
                    break;
                }
            }

            if (headNode == null) {
                headNode = es.createElementNS(null, "head");
                Node beforeNode = null;
                if (children.getLength() > 0) {
                    beforeNode = children.item(0);
                }
                // insertBefore with a null reference appends, so a root with no children gets head
                // as its only child.
                docElement.insertBefore(headNode, beforeNode);
            }

            // ensure meta charset exists
            NodeList metaNodes = headNode.getChildNodes();
            boolean metaExists = false;
            for (int j = 0; j < metaNodes.getLength(); j++) {
                Node child = metaNodes.item(j);
                if ("meta".equals(child.getLocalName())) {
                    // only the Content-Type meta is changed, other meta tags are left alone
                    Element metaElem = (Element) child;
                    String equiv = metaElem.getAttribute("http-equiv");
                    if ("Content-Type".equalsIgnoreCase(equiv)) {
                        // The charset is always written as UTF-8, whatever the encoding field
                        // holds.
                        metaElem.setAttribute("content", "text/html; charset=UTF-8");
                        log.debug("Set meta: " + metaElem.getAttribute("content"));
                        metaExists = true;
                        break;
                    }
                }
            }

            if (!metaExists) {
                Element metaNode = es.createElementNS(null, "meta");
                metaNode.setAttribute("http-equiv", "Content-Type");
                metaNode.setAttribute("content", "text/html; charset=UTF-8");
                log.debug("Added meta.");
                headNode.appendChild(metaNode);
            }

        } catch (Exception e) {
            log.error("Failed to set charset.", e);
        }
    }

    /**
     * Walks the transformed DOM depth first in document order, using nodeList as a work stack. ts
     * is a stack of open directives, with the innermost at index 0. In normal mode, elements and
     * text under a directive receive its id and become editable or become fields. Once a directive
     * marks XHTML content, xhtmlContainerId is set, and later nodes are moved into a
     * contenteditable div until a directive shows the walk has left that content.
     */
    private String injectMarkers(DocumentImpl xml) {
        setMetaCharset(xml);
        List ts = new LinkedList();

        List nodeList = new LinkedList();
        nodeList.add(xml);

        // Set at the first body element and never cleared, so text fields are only created for
        // text that comes after it in the walk.
        boolean inBody = false;
        String xhtmlContainerId = null;
        Element xhtmlContainer = null;

        // The source-document node whose XHTML content is being captured. Reaching a directive
        // whose node is not inside it ends capture.
        Node xhtmlNode = null;
        Object xhtmlTd = null;
        Node node = null;
        while (nodeList.size() > 0) {

            // Holds the node handled in the previous iteration, which the XHTML entry branch
            // pushes back to be captured.
            Node parentNode = node;
            node = (Node) nodeList.remove(0);

            // Capture mode. Here children are not pushed onto the stack; each captured node moves
            // into the div together with its whole subtree.
            if (xhtmlContainerId != null) {
                // The div is created lazily, just before the first captured node, and is placed
                // ahead of that node in the same parent.
                if (xhtmlContainer == null) {
                    xhtmlContainer = xml.createElement("div");
                    String lorvoriaId = xhtmlContainerId;
                    // Ids with "#" name a text node as "elementId#n". The container is keyed on
                    // the element part, so "lorvoriaID4#1" gives "lorvoriaID4".
                    if (lorvoriaId.indexOf("#") >= 0) {
                        lorvoriaId = lorvoriaId.substring(0, lorvoriaId.indexOf("#"));
                    }
                    xhtmlContainer.setAttribute("ephoxid", lorvoriaId);
                    xhtmlContainer.setAttribute("contenteditable", String.valueOf(true));
                    xhtmlContainer.setAttribute("isText", String.valueOf(false));
                    xhtmlContainer.setAttribute("style", "border: 1 gray solid; align: left;");
                    xhtmlContainer.setAttribute("isxhtml", "true");
                    node.getParentNode().insertBefore(xhtmlContainer, node);
                }

                if (node.getNodeType() == Node.COMMENT_NODE) {
                    TemplateDirective td = new TemplateDirective(node);
                    String lorvoriaId = td.getLorvoriaId();
                    boolean textNode = false;
                    if (lorvoriaId.indexOf("#") >= 0) {
                        textNode = true;
                        lorvoriaId = lorvoriaId.substring(0, lorvoriaId.indexOf("#"));
                    }

                    boolean save = false;
                    Node nd = getNode(lorvoriaId);
                    if (nd != null) {
                        // The container's own end marker ends capture. The comment is pushed back
                        // so that normal mode also handles it and pops ts.
                        if (!textNode && lorvoriaId.equals(xhtmlContainerId) && !td.isStart()) {
                            log.debug("End xhtml marker found.");
                            save = true;
                            nodeList.add(0, node); // processed again once outside the xhtml section
                        } else if (!td.isStart()) {
                            Node parent = nd.getParentNode();
                            if (parent != null && parent.getAttributes() != null) {
                                Node lorvoriaIdNode = parent.getAttributes().getNamedItem("ephoxid");
                                if (lorvoriaIdNode != null && xhtmlContainerId.equals(lorvoriaIdNode.getNodeValue())) {
                                    Node nextSibling = nd.getNextSibling();
                                    while (nextSibling != null && nextSibling.getNodeType() != Node.ELEMENT_NODE) {
                                        nextSibling = nextSibling.getNextSibling();
                                    }
                                    if (nextSibling == null) {
                                        log.debug("Exit XHTML, no more children.");
                                        nodeList.add(0, node); // processed again once outside the xhtml section
                                        save = true;
                                    }
                                }
                            }
                        }
                    }

                    if (!save) {
                        // Climbs from the directive's node toward the root. Reaching null means
                        // the node lies outside xhtmlNode, so capture ends.
                        while (nd != null && !nd.equals(xhtmlNode)) { nd = nd.getParentNode(); }
                        if (nd == null) {
                            log.debug("Exit XHTML, no longer inside xhtmlContainer: " + xhtmlNode);
                            save = true;
                        }
                    }

                    if (save) {
                        log.debug("Exited XHTML Section: " + xhtmlContainerId);
                        // A container that captured nothing receives a single space, so the div is
                        // never output empty.
                        if (xhtmlContainer.getChildNodes().getLength() == 0) {
                            xhtmlContainer.appendChild(xml.createTextNode(" "));
                        }
                        xhtmlContainer = null;
                        xhtmlContainerId = null;
                    }

                    // Every comment met in capture mode is removed from the output, whether or not
                    // it ends capture.
                    node.getParentNode().removeChild(node);

                    if (td.isStart()) {
                        ts.add(0, td);
                    }
                } else {
                    // Comments nested inside a captured node are stripped before it moves, because
                    // its subtree is never walked.
                    removeComments(node);
                    node.getParentNode().removeChild(node);
                    xhtmlContainer.appendChild(node);
                }
            } else {

                NodeList children = node.getChildNodes();
                // Pushing the children in reverse order at the front makes them come off the stack
                // in document order, before the node's later siblings.
                for (int i = children.getLength() - 1; i >= 0; i--) {
                    nodeList.add(0, children.item(i));
                }

                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        Element element = (Element) node;

                        if (element.getNodeName().equalsIgnoreCase("body")) {
                            inBody = true;
                        }

                        // An element inside an open directive takes its id, name and flags from
                        // the innermost one.
                        if (ts.size() > 0) {
                            TemplateDirective td = (TemplateDirective) ts.get(0);

                            // An eljmarker placeholder stands for a field. FieldUI supplies the
                            // real node, and when that node is not an Element, no attributes are
                            // set and the case ends.
                            if (element.getNodeName().equalsIgnoreCase("eljmarker")) {
                                // Without a created field element the marker attributes are not set
                                Node fieldNode = FieldUI.createFieldNode(getTypeDefinition(td.getLorvoriaId()), node, td.getLorvoriaId(), td);
                                if (fieldNode instanceof Element) {
                                    element = (Element) fieldNode;
                                } else {
                                    break;
                                }
                            }

                            element.setAttribute("ephoxid", td.getLorvoriaId());
                            element.setAttribute("elementname", td.getElementName());
                            element.setAttribute("contenteditable", String.valueOf(td.isContentEditable()));
                            element.setAttribute("isText", String.valueOf(td.isTextNode()));
                        } else {
                            // Elements outside every directive are marked non-editable, so only
                            // directive content can be edited.
                            element.setAttribute("contenteditable", "false");
                        }
                        break;
                    case Node.TEXT_NODE:
                        // Only text after body and under a non-template directive becomes a field.
                        // addAbsentAttribute runs first, so an attribute id that is not in the
                        // document yet gets its node before the field is built.
                        if (ts.size() > 0 && inBody) {
                        TemplateDirective td = (TemplateDirective) ts.get(0);

                            if (!td.isTemplate()) {
                                addAbsentAttribute(td.getLorvoriaId());
                                FieldUI.createFieldNode(getTypeDefinition(td.getLorvoriaId()), node, td.getLorvoriaId(), td);
                            }
                        }
                        break;
                    case Node.COMMENT_NODE:
                        // Comments that are not directives are left in the output and change no
                        // state.
                        TemplateDirective td = new TemplateDirective(node);
                        if (td.isDirective()) {

                            // A named directive with an empty id takes the id of the source
                            // document's root element, when that root has a non-empty id.
                            if (td.getElementName() != null &&
                                    td.getLorvoriaId().equals("") &&
                                    document != null &&
                                    document.getDocumentElement() != null &&
                                    !document.getDocumentElement().getAttributeNS(null, "ephoxid").equals("")) {
                                td.setLorvoriaId(document.getDocumentElement().getAttributeNS(null, "ephoxid"));
                            }

                            if (td.isElementTag()) {
                                Node nd = getNode(td.getLorvoriaId());
                                if (nd != null) {
                                    // An id naming text resolves to its parent element. If the
                                    // text node is detached, its index entry is dropped, and break
                                    // leaves the switch before the directive is pushed.
                                    if (nd.getNodeType() == Node.TEXT_NODE) {
                                        nd = nd.getParentNode();
                                        if (nd == null) {
                                            nodeIndex.remove(td.getLorvoriaId());
                                            break;
                                        }
                                    }

                                    // The directive's node is in the XHTML namespace, so its
                                    // parent becomes the container. The comment is removed and the
                                    // previously handled node is pushed back to be captured first.
                                    // That node's children are taken off the stack because they
                                    // move with it, and break skips pushing the directive.
                                    if (nd.getNamespaceURI() != null && nd.getNamespaceURI().equals("http://www.w3.org/1999/xhtml")) {
                                        xhtmlContainerId = ((Element) nd.getParentNode()).getAttribute("ephoxid");
                                        xhtmlNode = nd.getParentNode();
                                        node.getParentNode().removeChild(node);
                                        nodeList.add(0, parentNode);

                                        NodeList parentKids = parentNode.getChildNodes();
                                        for (int m = 0; m < parentKids.getLength(); m++) {
                                            nodeList.remove(parentKids.item(m));
                                        }
                                        log.debug("0 Entered XHTML section.");
                                        break;
                                    } else if (isXhtmlContainer(td.getLorvoriaId())) {
                                        if (td.isStart()) {
                                            xhtmlContainerId = td.getLorvoriaId();
                                            if (xhtmlContainerId.indexOf("#") >= 0) {
                                                xhtmlContainerId = xhtmlContainerId.substring(0, xhtmlContainerId.indexOf("#"));
                                            }
                                            xhtmlNode = nd;
                                            if (log.isDebugEnabled()) log.debug("1 Entered XHTML section: " + xhtmlContainerId);
                                        }
                                    }
                                } else {
                                    log.debug("Failed to find node for: " + td.getLorvoriaId());
                                }
                            } else if (td.isCopyOf() && td.isStart()) {
                                Node nd = getNode(td.getLorvoriaId());
                                if (nd != null) {
                                    if (nd instanceof Element) {
                                        if (nd.getNamespaceURI() != null && nd.getNamespaceURI().equals("http://www.w3.org/1999/xhtml")) {
                                            xhtmlContainerId = ((Element) nd.getParentNode()).getAttribute("ephoxid");
                                            xhtmlNode = nd.getParentNode();
                                            if (log.isDebugEnabled()) log.debug("2 Entered XHTML section: " + xhtmlContainerId);
                                        } else if (("xhtml".equals(td.getAttribute("displayas"))) || isXhtmlContainer(((Element) nd).getAttribute("ephoxid"))) {
                                            xhtmlContainerId = ((Element) nd).getAttribute("ephoxid");
                                            if (xhtmlContainerId.indexOf("#") >= 0) {
                                                xhtmlContainerId = xhtmlContainerId.substring(0, xhtmlContainerId.indexOf("#"));
                                            }
                                            xhtmlNode = nd;
                                            if (log.isDebugEnabled()) log.debug("3 Entered XHTML section: " + xhtmlContainerId);
                                        } else {
                                            if (log.isDebugEnabled()) log.debug("Node is not xhtml: " + nd);
                                        }
                                    } else {
                                        if (log.isDebugEnabled()) log.debug("Node is not an element: " + nd);
                                    }
                                } else {
                                    if (log.isDebugEnabled()) log.debug("Failed to find node: " + td.getLorvoriaId());
                                }
                            } else if (td.isApply() && td.isStart()) {
                                // Optional content that was not applied gets an add button at its
                                // start marker.
                                addOptionalButton(xml, node, td);
                            } else if (td.isTemplate() && !td.isStart()) {
                                // Add and remove buttons for repeated content go at the template's
                                // end marker, after the last generated node.
                                addOccurrenceButtons(xml, node, td);
                            }

                            // Start markers push onto ts and end markers pop it. The size check
                            // keeps an unmatched end marker from failing on an empty stack.
                            if (td.isStart()) {
                                ts.add(0, td);

                                if (!td.isTemplate()) {
                                    String lorvoriaId = td.getLorvoriaId();

                                    if (lorvoriaId.indexOf("#") >= 0 && !td.isTextNode()) {
                                        lorvoriaId = lorvoriaId.substring(0, lorvoriaId.indexOf("#"));
                                    }
                                }
                            } else {
                                if (ts.size() > 0) {
                                    ts.remove(0);
                                }
                            }
                        }
                        break;
                }
            }
        }

        // The document is serialized without an XML declaration; see serialize.
        return serialize(xml);
    }

    /**
     * The remove button appears while more than minOccurs instances exist, and the add button
     * while fewer than maxOccurs exist. For example, min 1, max unbounded (Integer.MAX_VALUE) and
     * 2 instances give both buttons, while min 1 and 1 instance gives only the add button. An
     * attribute counts as 1 and has a max of 1, so it can only get a remove button, and only when
     * it is optional.
     */
    private void addOccurrenceButtons(Document xml, Node node, TemplateDirective td) {
        if ("false".equals(td.getAttribute("autoaddbuttons"))) {
            return;
        }
        String lorvoriaId = td.getLorvoriaId();
        Node target = getNode(lorvoriaId);
        if (target == null) {
            return;
        }
        // Text ids stand for their element, so limits and counts are taken for the parent.
        if (target.getNodeType() == Node.TEXT_NODE) {
            target = target.getParentNode();
        }
        String addId;
        String addAction;
        if (target instanceof Attr) {
            // Adding an attribute is an action on its owner element, so the add button carries the
            // owner's id instead of the attribute id.
            addId = ((Attr) target).getOwnerElement().getAttribute("ephoxid");
            addAction = "xmlAddAttribute";
        } else {
            addId = lorvoriaId;
            addAction = "xmlInsertAfter";
        }
        int[] limits = getOccurrenceLimits(target);
        if (limits == null) {
            log.debug("Failed to find min and max occurrance limits.");
            return;
        }
        int maxCount = limits[1];
        int minCount = limits[0];
        int occurrences = countOccurrences(target);
        if (minCount < occurrences) {
            Element removeButton = xml.createElement("eljbutton");
            removeButton.setAttribute("ephoxid", lorvoriaId);
            removeButton.setAttribute("action", "xmlRemove");
            removeButton.setAttribute("min", "0");
            removeButton.setAttribute("text", "");
            insertButton(removeButton, node);
        }
        if (maxCount > occurrences) {
            Element addButton = xml.createElement("eljbutton");
            addButton.setAttribute("ephoxid", addId);
            addButton.setAttribute("action", addAction);
            // The label comes from Languages, with the target's local name as the argument.
            addButton.setAttribute("text", Languages.getString(1020, target.getLocalName()));
            StringBuffer buffer = new StringBuffer();
            // The value holds the namespace URI, not a prefix, joined to the local name by a
            // colon, for example urn:x:item.
            if (target.getNamespaceURI() != null) {
                buffer.append(target.getNamespaceURI());
                buffer.append(":");
            }
            buffer.append(target.getLocalName());
            addButton.setAttribute("value", buffer.toString());
            insertButton(addButton, node);
        }
    }

    /**
     * Returns {min, max}, or null when no declaration or particle can be found. An attribute's min
     * is 0 or 1 depending on whether it is required, and its max is always 1. An attribute that is
     * missing from its type's attribute uses keeps the starting {1, 1}. For elements, the bounds
     * come from the particle in the parent's content model, with unbounded mapped to
     * Integer.MAX_VALUE.
     */
    public int[] getOccurrenceLimits(Node node) {

        int min = 1, max = 1;
        if (node instanceof Attr) {
            XSElementDeclaration typeDefinition = getElementDeclaration(((Attr) node).getOwnerElement());
            if (typeDefinition == null) {
                log.debug("Failed to find declaration for element.");
                return null;
            }
            XSTypeDefinition type = typeDefinition.getTypeDefinition();
            if (type instanceof XSComplexTypeDefinition) {
                XSComplexTypeDefinition ctd = (XSComplexTypeDefinition) type;
                XSObjectList attribs = ctd.getAttributeUses();
                for (int i = 0; i < attribs.getLength(); i++) {
                    XSAttributeUse au = (XSAttributeUse) attribs.item(i);
                    XSAttributeDeclaration ad = au.getAttrDeclaration();
                    // A match needs the same local name, and either no namespace on both sides or
                    // equal namespace URIs.
                    if (ad.getName().equals(node.getLocalName()) && (ad.getNamespace() == null && node.getNamespaceURI() == null || (ad.getNamespace() != null && ad.getNamespace().equals(node.getNamespaceURI())))) {
                        if (au.getRequired()) {
                            min = 1;
                        } else {
                            min = 0;
                        }
                        // Attributes can only appear once
                        max = 1;
                        break;
                    }
                }
            }
        } else {
            // The document's root element has no enclosing particle, so findParticle returns null
            // for it and no limits are reported.
            XSParticle particle = findParticle(node);

            if (particle == null) {
                return null;
            } else {
                min = particle.getMinOccurs();
                if (particle.getMaxOccursUnbounded()) {
                    max = Integer.MAX_VALUE;
                } else {
                    max = particle.getMaxOccurs();
                }
            }
        }
        return new int[]{min, max};
    }

    /**
     * Counts every node in the document that has the same path of local names and namespaces, not
     * only the siblings of this node. For /ns0:book/ns0:chapter, chapters in all books are
     * counted. Text resolves to its parent and attributes always count as 1. A null node gives 0,
     * and an XPath error gives 1.
     */
    public static int countOccurrences(Node node) {
        if (node == null) {
            log.error("Attempted to count occurrances of null.");
            return 0;
        }
        if (node.getNodeType() == Node.TEXT_NODE) node = node.getParentNode();
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) return 1;

        // Build an xpath from the root through the local names of the ancestors
        List ancestors = new LinkedList();
        Node current = node;
        while (current != null && !(current instanceof Document)) {
            ancestors.add(0, current);
            current = current.getParentNode();
        }
        int cns = 0;
        // Each distinct namespace URI gets a generated prefix ns0, ns1 and so on, bound to that
        // URI on the XPath before it is evaluated.
        Map nsPrefs = new HashMap();
        StringBuffer xpath = new StringBuffer();
        for (Iterator iterator = ancestors.iterator(); iterator.hasNext();) {
            Node ancestor = (Node) iterator.next();
            if (ancestor.getNodeType() == Node.TEXT_NODE) continue;
            xpath.append("/");
            if (ancestor.getNamespaceURI() != null) {
                String nsid = (String) nsPrefs.get(ancestor.getNamespaceURI());
                if (nsid == null) {
                    nsid = "ns" + cns;
                    nsPrefs.put(ancestor.getNamespaceURI(), nsid);
                    cns++;
                }
                xpath.append(nsid);
                xpath.append(":");
            }
            xpath.append(ancestor.getLocalName());
        }
        try {
            DOMXPath xp = new DOMXPath(xpath.toString());
            for (Iterator iteratorxx = nsPrefs.keySet().iterator(); iteratorxx.hasNext();) {
                String s = (String) iteratorxx.next();
                xp.addNamespace((String) nsPrefs.get(s), s);
            }
            List result = xp.selectNodes(node.getOwnerDocument());
            return result.size();
        } catch (JaxenException e) {
            log.error("Failed to count instances of node.", e);
            return 1;
        }
    }

    /**
     * Acts only when the apply directive has applied="false". select is split at its last "/" into
     * a parent path and a final step. For example, select "a/b:c" with namespaces "b=urn:x" gives
     * the path "a" and the value "urn:x:c", labelled with tag c. A select with no "/" uses "/" as
     * the path.
     */
    private void addOptionalButton(Document xml, Node node, TemplateDirective td) {
        if (!"false".equals(td.getAttribute("autoaddbuttons"))) {
            if ("false".equals(td.getAttribute("applied"))) {
                Element optionalButton;
                String matchesBeforeNS = td.getAttribute("select");
                String xpath = "/";
                if (matchesBeforeNS.indexOf("/") >= 0) {
                    xpath = matchesBeforeNS.substring(0, matchesBeforeNS.lastIndexOf("/"));
                    matchesBeforeNS = matchesBeforeNS.substring(matchesBeforeNS.lastIndexOf("/") + 1);
                }

                String nsref = null;
                String tag = matchesBeforeNS;
                String namespaces = td.getAttribute("namespaces");
                if (matchesBeforeNS.indexOf(":") >= 0) {
                    if (namespaces != null) {
                        // namespaces is a list of prefix=uri pairs separated by "|". If a prefix
                        // appears more than once, the last pair wins.
                        StringTokenizer tokenizer = new StringTokenizer(namespaces, "|");
                        String prefix = matchesBeforeNS.substring(0, matchesBeforeNS.indexOf(":"));
                        String lookingFor = prefix + "=";
                        while (tokenizer.hasMoreElements()) {
                            String nsf = tokenizer.nextToken().trim();
                            if (nsf.startsWith(lookingFor)) {
                                nsref = nsf.substring(nsf.indexOf("=") + 1);
                            }
                        }
                        if (nsref != null) {
                            tag = matchesBeforeNS.substring(matchesBeforeNS.indexOf(":") + 1);
                            matchesBeforeNS = nsref + ":" + tag;
                        } else {
                            log.error("Undeclared namespace, " + prefix + ", in value: " + matchesBeforeNS);
                        }
                    } else {
                        log.error("Undeclared namespace in: " + matchesBeforeNS);
                    }
                }

                String lorvoriaId = td.getLorvoriaId();

                try {
                    // The parent path is evaluated from the directive's node, or from the document
                    // when that id is not indexed. The first element it selects supplies the
                    // button's id; otherwise the directive's own id is kept.
                    DOMXPath xp = XPathManager.createXPath(xpath, namespaces);

                    Node context = getNode(td.getLorvoriaId());
                    if (context == null) context = this.getDocument();
                    Collection selected = (Collection) xp.evaluate(context);
                    if (selected.size() > 0) {
                        Object oo = selected.iterator().next();
                        if (oo instanceof Element) {
                            Element sel = (Element) oo;
                            lorvoriaId = sel.getAttributeNS(null, "ephoxid");
                        }
                    } else {
                        if (log.isDebugEnabled()) log.debug("Failed to find: " + xpath);
                    }
                } catch (JaxenException e) {
                    log.error("Failed to find parent node of optional element.", e);
                }

                // Figure out if we should insert an attribute or element
                String action = "xmlInsertAtCurrent";
                // A final step with "@" adds an attribute to the selected element, and any other
                // step inserts an element at the current position.
                if (matchesBeforeNS.indexOf("@") >= 0) {
                    action = "xmlAddAttribute";
                } else if (matchesBeforeNS.indexOf("#") >= 0) {
                    // no button for text
                    return;
                }
                optionalButton = xml.createElement("eljbutton");
                optionalButton.setAttribute("ephoxid", lorvoriaId);
                optionalButton.setAttribute("action", action);
                optionalButton.setAttribute("value", matchesBeforeNS);
                optionalButton.setAttribute("text", Languages.getString(1020, tag));
                insertButton(optionalButton, node);
            }
        }
    }

    /**
     * Where the button goes depends on the anchor. For li, it goes after the li's last child. For
     * p, it goes after the last non-comment child, unless that child is a button with a different
     * id, in which case it goes after the p itself. For tr, it goes after a button that ends the
     * last td, or else into a new td appended to the row. Any other anchor gets the button right
     * after it.
     */
    private void insertButton(Element optionalButton, Node node) {
        // Place the button after the last content of an li, p or tr
        if (node == null) {
            log.error("Could not insert button as position was null.");
            return;
        }
        // A comment anchor is moved back to the nearest earlier non-comment sibling before its
        // name is checked.
        node = skipComments(node);
        Node newParent = null;
        if ("li".equals(node.getNodeName())) {
            NodeList children = node.getChildNodes();

            if (children.getLength() > 0) {
                node = children.item(children.getLength() - 1);
            }
        } else if ("p".equals(node.getNodeName())) {
            NodeList children = node.getChildNodes();

            if (children.getLength() > 0) {
                Node nd = skipComments(children.item(children.getLength() - 1));
                boolean match = true;
                if ("eljbutton".equals(nd.getNodeName())) {
                    Element prevButton = (Element) nd;
                    if (!optionalButton.getAttribute("ephoxid").equals(prevButton.getAttribute("ephoxid"))) {
                        match = false;
                    }
                }
                if (match) {
                    node = nd;
                }
            }
        } else if ("tr".equals(node.getNodeName())) {
            NodeList children = node.getChildNodes();
            if (children.getLength() > 0) {
                Node nd = children.item(children.getLength() - 1);
                // back up untill we find a <td>
                while (nd != null && !"td".equals(nd.getNodeName())) {
                    nd = nd.getPreviousSibling();
                }

                // A row with no td at all leaves node as the tr, so the button ends up after the
                // row.
                if (nd != null) {
                    NodeList gc = nd.getChildNodes();
                    if (gc.getLength() > 0) {
                        nd = skipComments(gc.item(gc.getLength() - 1));
                        if (!"eljbutton".equals(nd.getNodeName())) {
                            Node c = node.getOwnerDocument().createElement("td");
                            node.insertBefore(c, null);
                            newParent = c;
                            node = null;
                        } else {
                            node = nd;
                        }
                    } else {
                        Node c = node.getOwnerDocument().createElement("td");
                        node.insertBefore(c, null);
                        newParent = c;
                        node = null;
                    }
                }
            }
        }

        node = skipComments(node);
        if (node != null) {
            // insertBefore with a null next sibling appends, so an anchor that is a last child
            // still works.
            node.getParentNode().insertBefore(optionalButton, node.getNextSibling());
            // Separate from a preceding button: a line break for the same action, otherwise a space
            if ("eljbutton".equals(node.getNodeName())) {
                Element previousButton = (Element) node;

                if (optionalButton.getAttribute("action").equals(previousButton.getAttribute("action"))) {
                    Element br = node.getOwnerDocument().createElement("br");
                    node.getParentNode().insertBefore(br, node.getNextSibling());
                } else {
                    Text nbsp = node.getOwnerDocument().createTextNode(" ");
                    node.getParentNode().insertBefore(nbsp, node.getNextSibling());
                }
            }
        } else {
            // Only reached for a new td, which is the one case that sets node to null.
            newParent.insertBefore(optionalButton, null);
        }
    }

    /**
     * Moves back over comment siblings to the nearest non-comment node. If only comments come
     * before it, the original node is returned unchanged, so the result is never null for a
     * non-null input.
     */
    private Node skipComments(Node node) {
        Node nd = node;
        while (nd != null && nd.getNodeType() == Node.COMMENT_NODE) {
            nd = nd.getPreviousSibling();
        }
        if (nd == null) nd = node;

        return nd;
    }

    /**
     * True only when the element's complex type has a model group containing exactly one particle,
     * whose wildcard is not the any-namespace kind and whose namespace list includes the XHTML
     * namespace. An id without an element declaration gives false.
     */
    protected boolean isXhtmlContainer(String lorvoriaId) {
        boolean isContainer = false;
        XSElementDeclaration decl = null;
        XSObject xsObject = getXsObject(lorvoriaId);
        if (xsObject instanceof XSElementDeclaration) {
            decl = (XSElementDeclaration) xsObject;
            XSTypeDefinition type = decl.getTypeDefinition();
            // 13: complex type
            if (type.getTypeCategory() == 13) {
                XSComplexTypeDefinition complexType = (XSComplexTypeDefinition) type;
                if (complexType.getParticle() != null && (complexType.getParticle().getTerm() instanceof XSModelGroup)) {
                    XSModelGroup group = (XSModelGroup) complexType.getParticle().getTerm();
                    if (group != null && group.getParticles() != null && group.getParticles().getLength() == 1 && ((XSParticle) group.getParticles().item(0)).getTerm() instanceof XSWildcard) {
                        XSWildcard wildCard = (XSWildcard) ((XSParticle) group.getParticles().item(0)).getTerm();
                        // 1: any namespace
                        if (wildCard != null && wildCard.getConstraintType() != 1) {
                            StringList uriList = wildCard.getNsConstraintList();
                            if (uriList != null) {
                                for (int i = 0; i < uriList.getLength(); i++) {
                                    String uri = uriList.item(i);
                                    if (uri != null && uri.equals("http://www.w3.org/1999/xhtml")) {
                                        isContainer = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return isContainer;
    }

    protected void removeComments(Node node) {
        NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if (child.getNodeType() == Node.COMMENT_NODE) {
                node.removeChild(child);
                // The child list is live, so removing a child shifts the rest left. Stepping i
                // back keeps the next child from being skipped.
                i--;
            } else {
                removeComments(child);
            }
        }
    }

    /**
     * For a text id this is the parent element's type, because getXsObject maps text to the
     * element declaration. Unknown ids give null.
     */
    public XSTypeDefinition getTypeDefinition(String lorvoriaId) {
        XSTypeDefinition decl = null;
        XSObject obj = getXsObject(lorvoriaId);

        if (obj != null) {
            if (obj instanceof XSAttributeDeclaration) {
                decl = ((XSAttributeDeclaration) obj).getTypeDefinition();
            } else if (obj instanceof XSElementDeclaration) {
                decl = ((XSElementDeclaration) obj).getTypeDefinition();
            }
        }

        return decl;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * These settings make the document's own normalizeDocument validate against the shared pool
     * and report to errorHandler. Whenever the document object is replaced, they must be set
     * again.
     */
    protected void configureDocument() {
        DOMConfiguration docConfig = (DOMConfiguration) document.getConfig();
        docConfig.setParameter("validate", Boolean.TRUE);
        docConfig.setParameter("error-handler", errorHandler);
        docConfig.setParameter("entity-resolver", schemaResolver);
        docConfig.setParameter("schema-type", Constants.NS_XMLSCHEMA);
        docConfig.setParameter("http://apache.org/xml/properties/internal/grammar-pool", grammarPool);
        if (getSchemaLocation() != null) {
            docConfig.setParameter("schema-location", getSchemaLocation());
        }
    }

    /**
     * Rebuilds the index from scratch in a new HashMap. Elements and text are handled depth first,
     * while attributes are added to the end of the stack and handled after the rest of the tree.
     * The order has no effect on keys, because an attribute's id comes from its owner's id. Nodes
     * with a null id, such as the document and comments, all share the single null key, and each
     * one replaces the last.
     */
    protected void indexNodes() {
        Document xml = getDocument();

        nodeIndex = new HashMap();

        List nodeList = new LinkedList();
        nodeList.add(xml);
        while (nodeList.size() > 0) {
            Node node = (Node) nodeList.remove(0);
            registerNode(node);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap attrList = ((Element) node).getAttributes();

                // Re-create attributes that have lost their owner element
                for (int i = 0; i < attrList.getLength(); i++) {
                    Attr attrib = (Attr) attrList.item(i);
                    if (attrib.getOwnerElement() == null) {
                        // Replaces such an attribute with a copy that has the same namespace,
                        // local name and value, attached to this element, so that its id can be
                        // formed from the owner.
                        Attr na = (Attr) document.createAttributeNS(attrib.getNamespaceURI(), attrib.getLocalName());
                        ((Element) node).setAttributeNodeNS(na);
                        na.setValue(attrib.getValue());
                        attrib = na;
                    }
                    nodeList.add(attrib);
                }
            }

            NodeList children = node.getChildNodes();
            for (int i = children.getLength() - 1; i >= 0; i--) {
                Node child = children.item(i);
                if (child != null) {
                    nodeList.add(0, children.item(i));
                }
            }
        }
    }

    /**
     * The key comes from the node's current position and id attribute, so a later node with the
     * same id replaces the earlier entry.
     */
    public void registerNode(Node node) {
        nodeIndex.put(getNodeId(node), node);
    }

    /**
     * Used when getNodeId cannot give the intended key yet, such as an attribute that is not
     * attached to its element.
     */
    public void registerNodeAs(Node node, String id) {
        nodeIndex.put(id, node);
    }

    /**
     * Id schemes: an element uses its own ephoxid; an attribute uses "owner@name"; an attribute's
     * text uses "owner@name#1". Other text uses "parent#n", where n is the 1-based position among
     * all children, elements included; for example, the text after one child element of lorvoriaID3
     * is "lorvoriaID3#2". The id is null for orphan attributes, for text under an element with no or
     * an empty id, and for other node types.
     */
    public static String getNodeId(Node node) {
        String id = null;
        if (node == null) {
            id = null;
        } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            Attr attr = (Attr) node;

            if (attr.getOwnerElement() == null) {
                // Orphan attribute
                if (log.isDebugEnabled()) log.debug("1 Detected orphan attribute: " + attr);
                id = null;
            } else {

                // An owner without the id attribute gives an id that starts with "@". The
                // qualified name is used, so an attribute xml:lang gives "lorvoriaID2@xml:lang".
                id = attr.getOwnerElement().getAttribute("ephoxid") + "@" + attr.getName();
            }
        } else if (node.getParentNode() != null && node.getParentNode().getNodeType() == Node.ATTRIBUTE_NODE) {
            Attr attr = (Attr) node.getParentNode();

            if (attr.getOwnerElement() == null) {
                // Orphan attribute
                if (log.isDebugEnabled()) log.debug("2 Detected orphan attribute: " + attr);
                id = null;
            } else {
                id = attr.getOwnerElement().getAttribute("ephoxid") + "@" + attr.getName() + "#1";
            }
        } else if (node.getNodeType() == Node.TEXT_NODE) {
            Text txt = (Text) node;
            Node parent = txt.getParentNode();
            if (parent != null) {
                String parentId = getNodeId(txt.getParentNode());

                if (parentId != null && !parentId.equals("")) {
                    // Both comments and elements count toward the position, so inserting any
                    // earlier child changes the ids of the text nodes that follow.
                    id = parentId + "#" + (indexOfChild(txt) + 1);
                }
            }
        } else if (node.getNodeType() == Node.ELEMENT_NODE) {
            Attr attr = ((Element) node).getAttributeNode("ephoxid");

            if (attr != null) {
                id = attr.getNodeValue();
            }
        }
        return id;
    }

    /**
     * Compares by identity and returns the 0-based position, or -1 if the node is not among its
     * parent's children. The node must have a parent.
     */
    public static int indexOfChild(Node node) {
        NodeList siblings = node.getParentNode().getChildNodes();
        int index = -1;
        for (int i = 0; i < siblings.getLength(); i++) {
            if (siblings.item(i) == node) {
                index = i;
                break;
            }
        }
        return index;
    }

    public Node getNode(String id) {
        Node node = (Node) nodeIndex.get(id);
        // Fallback for unindexed text ids. The part before "#1" must name an Element, so an
        // attribute text id such as "x@lang#1" finds an Attr here and the result stays null.
        if (node == null && id != null && id.indexOf("#1") >= 0) {
            Node parentNode = getNode(id.substring(0, id.indexOf("#1")));
            if (parentNode != null && (parentNode instanceof Element)) {
                NodeList children = parentNode.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    if (children.item(i) instanceof Text) {
                        node = children.item(i);
                        // whitespace between elements should never be considered text node
                        if (!node.getNodeValue().trim().equals("")) {
                            registerNode(node);
                        }
                        break;
                    }
                }
                // With no text child, an empty text node is appended and returned without being
                // registered, so the next lookup finds it again through this fallback.
                if (node == null) {
                    Document doc = parentNode.getOwnerDocument();
                    Node newTextNode = doc.createTextNode("");
                    ((Element) parentNode).appendChild(newTextNode);
                    node = newTextNode;
                }
                return node;
            }
        }

        return node;
    }

    /**
     * A text or attribute suffix is stripped first: "lorvoriaID2#1" and "lorvoriaID2@lang" both give the
     * element lorvoriaID2.
     */
    public Element getElement(String id) {
        if (id == null) return null;
        if (id.indexOf("#") >= 0) {
            id = id.substring(0, id.indexOf("#"));
        } else if (id.indexOf("@") >= 0) {
            id = id.substring(0, id.indexOf("@"));
        }
        return (Element) getNode(id);
    }

    /**
     * The live DOM is serialized to a string, then passed through XmlCopyTranslet in the current
     * encoding. Any failure is logged and returns null.
     */
    public String getSourceXml() {
        String sourceXML = null;

        try {
            sourceXML = transformer.transformToString(getXmlString(), new XmlCopyTranslet(), encoding);
        } catch (Exception e) {
            log.error("Failed to retrieve XML source from DOM.", e);
        }

        return sourceXML;
    }


    /**
     * An identity transform of the whole document. On failure it logs and returns the empty
     * string.
     */
    public String getXmlString() {
        try {
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(new DOMSource(document), result);
            return writer.toString();
        } catch (Exception e) {
            log.error("Failed to retrieve XML source.", e);
        }
        return "";
    }

    /**
     * Deep-imports only the root element, so comments, processing instructions and a doctype
     * outside the root are not copied.
     */
    public Document copyDocument() {
        if (document != null) {
            DocumentImpl copy = new DocumentImpl();
            copy.appendChild(copy.importNode(document.getDocumentElement(), true));
            return copy;
        }
        return null;
    }

    /**
     * The argument must be a DocumentImpl. The document is configured before the id index is
     * rebuilt, normalization runs after indexing, and the XPath helper is refreshed last against
     * the new nodes.
     */
    public void setDocument(Document document) {
        this.document = (DocumentImpl) document;
        configureDocument();
        indexNodes();
        normalizeDocument();
        getUpdateHelper().refreshAll();
    }

    /**
     * Non-elements and elements without a declaration give an empty set. Otherwise the candidates
     * come from the element's content model.
     */
    public Collection getAllowedChildren(Node element) {
        Collection allowed = new HashSet(0);
        if (!(element instanceof Element) || element == null) {
            return allowed;
        }
        Element e = (Element) element;
        // Check allowed children
        XSElementDeclaration decl = getElementDeclaration(e);
        if (decl != null) {
            allowed = ElementNfa.getInsertableElements(null, e, decl);
        } else {
            allowed = new HashSet(0);
        }

        return allowed;
    }

    /**
     * Returns the collection of possible siblings based on the node's parent
     * element.
     *
     * @param node The node to use when checking its parent element.
     * @return A collection of possible siblings.
     */
    public Collection getPossibleSiblings(Node node) {
        // Asks the parent's content model which elements may stand at this node's position.
        if (node == null) {
            return new HashSet(0);
        }

        return collectAllowed(node, node.getParentNode());
    }

    /**
     * A null node is allowed and passes through to ElementNfa. getPossibleNextSiblings passes null
     * when no element comes before the position. A non-element node, or a parent that is not an
     * Element such as the document, gives an empty set.
     */
    private Collection collectAllowed(Node node, Node parent) {
        if (((!(node instanceof Element)) && node != null) || !(parent instanceof Element)) {
            return new HashSet(1);
        }

        Element e = (Element) node;
        // Check allowed children
        XSElementDeclaration decl = getElementDeclaration(parent);
        if (decl == null) {
            if (log.isDebugEnabled()) {
                log.debug("Could not find declaration for parent.");
                log.debug("Element: " + node);
                log.debug("Parent: " + parent);
            }

            return new HashSet(1);
        } else {
            return ElementNfa.getInsertableElements(e, parent, decl);
        }
    }

    public Collection getPossibleNextSiblings(Node node) {
        if (node == null) {
            return new HashSet(0);
        }

        Collection valid;
        Node parent = node.getParentNode();
        Node previous = node.getPreviousSibling();

        // Text and comments are skipped, so the query is anchored on the nearest earlier element
        // sibling.
        while (previous != null && previous.getNodeType() != Node.ELEMENT_NODE) {
            previous = previous.getPreviousSibling();
        }

        valid = collectAllowed(previous, parent);

        return valid;
    }

    /**
     * When the parent has no declaration, every global element in the pool is offered. Otherwise
     * the result is what may follow the node, minus the node's own declaration.
     */
    public Collection getAllowedAfterRemoval(Node node) {
        if (node == null || !(node instanceof Element)) {
            return new HashSet(0);
        }

        Node parentNode = node.getParentNode();
        XSElementDeclaration pdecl = getElementDeclaration(parentNode);
        Collection allowed;

        if (pdecl == null) {
            log.debug("Could not find declaration for parent.");
            allowed = ElementNfa.getSchemaComponents(grammarPool);
        } else {
            allowed = ElementNfa.getInsertableElementsAfter((Element) node, parentNode, pdecl);
            XSElementDeclaration dec = getElementDeclaration(node);
            allowed.remove(dec);
        }
        return allowed;
    }

    /**
     * Returns a collection of XSAttributeDeclaration objects for the attributes
     * of the element's type that the element does not carry yet.
     */
    public Collection getMissingAttributes(Element newElement) {
        // Always returns a set and never null. A null or undeclared element, or one of simple
        // type, gives an empty set.
        Collection attributes = getAttributeUses(newElement);
        Collection missingAttribs = new HashSet();
        if (attributes != null && newElement != null) {
            for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
                XSAttributeUse use = (XSAttributeUse) iterator.next();
                missingAttribs.add(use.getAttrDeclaration());
            }

            NamedNodeMap existingAttribs = newElement.getAttributes();
            for (int i = 0; i < existingAttribs.getLength(); i++) {
                Attr existingAttrib = (Attr) existingAttribs.item(i);
                for (Iterator attItr = missingAttribs.iterator(); attItr.hasNext();) {
                    XSAttributeDeclaration decl = (XSAttributeDeclaration) attItr.next();
                    if (matchesAttribute(existingAttrib, decl)) {
                        missingAttribs.remove(decl);
                        // Leaving the iterator right after the remove matters, because stepping it
                        // again after removing from the HashSet would throw
                        // ConcurrentModificationException.
                        break;
                    }

                }
            }
        }

        return missingAttribs;
    }

    /**
     * Returns a HashSet of XSAttributeUse, which is empty for non-elements, undeclared elements
     * and simple types.
     */
    public Collection getAttributeUses(Node target) {
        Collection attributes = null;
        if (target instanceof Element) {
            Element element = (Element) target;
            XSElementDeclaration decl = getElementDeclaration(element);
            if (decl == null) {
                // Element not recognized in current schema scope
                attributes = new HashSet(1);
            } else {
                if (decl.getTypeDefinition() instanceof XSComplexTypeDefinition) {
                    XSComplexTypeDefinition tDef = (XSComplexTypeDefinition) decl.getTypeDefinition();
                    attributes = new HashSet();
                    XSObjectList attributeUses = tDef.getAttributeUses();
                    for (int i = 0; i < attributeUses.getLength(); i++) {
                        XSAttributeUse use = (XSAttributeUse) attributeUses.item(i);
                        attributes.add(use);
                    }
                } else {
                    // Attributes only offered for complex types
                    attributes = new HashSet(1);
                }
            }
        } else {
            // Node not an element
            attributes = new HashSet(1);

        }
        return attributes;
    }

    /**
     * Resolves an id to its schema component. Element and text ids give the element declaration,
     * since text maps to its parent's declaration. Attribute ids and attribute text ids give the
     * matching attribute declaration of the owner's complex type. Any missing step gives null.
     */
    public XSObject getXsObject(String lorvoriaId) {
        XSObject decl = null;
        Node nd = getNode(lorvoriaId);
        if (nd == null) return null;
        // Text inside an attribute stands for the attribute, so it is resolved as the Attr.
        if (nd instanceof Text && nd.getParentNode() instanceof Attr) {
            nd = nd.getParentNode();
        }
        if (nd == null) return null;
        XSElementDeclaration elementDecl = getElementDeclaration(nd);

        if (elementDecl == null) return null;

        if (nd instanceof Element || nd instanceof Text) {
            decl = elementDecl;
        } else if (nd instanceof Attr) {
            XSTypeDefinition type = elementDecl.getTypeDefinition();
            // 13: complex type
            if (type.getTypeCategory() == 13) {
                XSComplexTypeDefinition ctd = (XSComplexTypeDefinition) type;
                XSObjectList attribs = ctd.getAttributeUses();
                for (int i = 0; i < attribs.getLength(); i++) {
                    XSAttributeUse au = (XSAttributeUse) attribs.item(i);
                    XSAttributeDeclaration ad = au.getAttrDeclaration();

                    if (ad != null && ad.getName().equals(nd.getLocalName()) && ((nd.getNamespaceURI() == null && ad.getNamespace() == null) || (nd.getNamespaceURI() != null && nd.getNamespaceURI().equals(ad.getNamespace())))) {
                        decl = ad;
                        break;
                    }
                }
            }
        }

        return decl;
    }

    /**
     * True when both URIs are null or both are equal. Two null nodes count as different.
     */
    private boolean sameNamespace(Node node, Node parent) {

        if (node == null || parent == null) return false;

        if (node.getNamespaceURI() == null && parent.getNamespaceURI() == null) {
            return true;
        }
        if (node.getNamespaceURI() != null && node.getNamespaceURI().equals(parent.getNamespaceURI())) {
            return true;
        }

        return false;
    }

    /**
     * Resolves a node's declaration top down. The highest ancestor in the child's namespace is
     * looked up as a global element, and each deeper node is then found in the content model of
     * the declaration above it. For /a/b/c in one namespace, a is global, b is found in a's type
     * and c in b's type. A wildcard clears decl, so the next node is looked up globally again. A
     * child in a different namespace from its parent is looked up globally on its own.
     */
    public XSElementDeclaration getElementDeclaration(Node child) {
        XSElementDeclaration decl = null;

        // The document node, the root element's parent, has no declaration.
        if (child == null || child instanceof Document) {
            return null;
        }

        XSDDescription desc = new XSDDescription();

        List nodes = new LinkedList();

        if (child instanceof Text) {
            child = child.getParentNode();
            if (child == null) {
                return null;
            }
        }
        if (child instanceof Attr) {
            child = ((Attr) child).getOwnerElement();
        }

        Node parent = child.getParentNode();

        // start with the top level ancestor in the same namespace and work to the bottom
        while (parent != null && !(parent instanceof Document) && sameNamespace(parent, child)) {
            nodes.add(0, parent);
            parent = parent.getParentNode();
        }
        nodes.add(child);

        for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
            Node node = (Node) iterator.next();

            // A null namespace asks the pool for the no-namespace grammar.
            desc.setTargetNamespace(node.getNamespaceURI());

            XSGrammar grammar = (XSGrammar) grammarPool.getGrammar(desc);

            if (grammar == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to find XSD for namespace: " + node.getNamespaceURI());
                }

                return null;
            } else {
                XSModel xsModel = grammar.toXSModel();
                if (xsModel == null) {
                    log.debug("Model was null.");
                    return null;
                } else {
                    if (decl == null) {
                        // Ensure that we are searching for the correct global declaration
                        String ns = "";
                        if (node.getNamespaceURI() != null) {
                            ns = node.getNamespaceURI();
                        }
                        decl = xsModel.getElementDeclaration(node.getLocalName(), ns);
                    } else {
                        XSTypeDefinition typeDef = decl.getTypeDefinition();
                        // 13: complex type
                        if (typeDef.getTypeCategory() == 13) {
                            XSComplexTypeDefinition complexTypeDefinition = (XSComplexTypeDefinition) typeDef;

                            XSParticle particle = complexTypeDefinition.getParticle();

                            if (particle == null) {
                                log.debug("Particle is null.");
                                decl = null;
                            } else {
                                if (particle.getTerm() instanceof XSWildcard) {
                                    decl = null;
                                    // If the wildcard belongs to the child itself, the loop ends
                                    // with decl null and null is returned.
                                    continue;
                                }
                                decl = findElementDeclaration(node, particle);
                            }
                        } else {
                            // We expected to have a complex type definition
                            decl = null;
                        }
                    }

                    // If declaration is null then either
                    //  the particular type could not be found or
                    //  the type definition was not complex
                    if (decl == null) {
                        return null;
                    }
                }
            }
        }

        return decl;
    }

    /**
     * Walks from the root element down through every ancestor, in any namespace. When the walk
     * reaches the child, it returns the child's particle within its parent's content model, so the
     * root element yields null. A wildcard in an ancestor's content makes the next node be looked
     * up globally.
     */
    protected XSParticle findParticle(Node child) {
        if (child == null) {
            log.error("Attempted to find particle for null node.");
            return null;
        }
        XSParticle particle = null;
        XSDDescription desc = new XSDDescription();

        List nodes = new LinkedList();

        if (child instanceof Text) {
            // Text maps to its parent element and attributes to their owner, so limits always
            // describe an element.
            child = child.getParentNode();
        }
        if (child instanceof Attr) {
            child = ((Attr) child).getOwnerElement();
        }

        Node parent = child.getParentNode();

        // start with the top level element and work to the bottom
        while (parent != null && !(parent instanceof Document)) {
            nodes.add(0, parent);
            parent = parent.getParentNode();
        }
        nodes.add(child);

        XSElementDeclaration decl = null;
        for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
            Node node = (Node) iterator.next();
            desc.setTargetNamespace(node.getNamespaceURI());

            XSGrammar grammar = (XSGrammar) grammarPool.getGrammar(desc);

            if (grammar == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to find XSD for namespace: " + node.getNamespaceURI());
                }

                return null;
            } else {
                XSModel xsModel = grammar.toXSModel();
                if (xsModel == null) {
                    log.debug("Failed to convert grammar to model.");
                    return null;
                }
                if (decl == null) {

                    // Ensure that we are searching for the correct global declaration
                    String ns = "";
                    if (node.getNamespaceURI() != null) {
                        ns = node.getNamespaceURI();
                    }
                    decl = xsModel.getElementDeclaration(node.getLocalName(), ns);
                } else {
                    XSTypeDefinition typeDef = decl.getTypeDefinition();
                    // 13: complex type
                    if (typeDef.getTypeCategory() == 13) {
                        XSComplexTypeDefinition complexType = (XSComplexTypeDefinition) typeDef;

                        XSParticle part = complexType.getParticle();

                        if (part == null) {
                            decl = null;
                        } else {
                            if (part.getTerm() instanceof XSWildcard) {
                                decl = null;
                                continue;
                            }

                            if (node == child) {
                                XSParticle result = findParticleFor(child, part);
                                return result;
                            } else {
                                decl = findElementDeclaration(node, part);
                            }
                        }
                    } else {

                        // We expected to have a complex type definition
                        decl = null;
                    }
                }

                // If declaration is null then either
                //  the particular type could not be found or
                //  the type definition was not complex
                if (decl == null) {
                    return null;
                }
            }
        }

        return particle;
    }

    /**
     * Searches a model group depth first for the particle whose element declaration matches the
     * node. A wildcard particle counts as a match for any node. A particle whose term is itself an
     * element declaration gives null at this level, because only groups are searched.
     */
    private XSParticle findParticleFor(Node nd, XSParticle particle) {
        if (particle == null) {
            return null;
        }
        XSTerm term = particle.getTerm();
        if (term instanceof XSModelGroup) {
            XSModelGroup group = (XSModelGroup) term;
            XSObjectList particles = group.getParticles();
            for (int i = 0; i < particles.getLength(); i++) {
                XSParticle p = (XSParticle) particles.item(i);
                XSElementDeclaration res = findElementDeclaration(nd, p);
                if (res != null) {
                    if (matchesElement(nd, res)) {
                        return p;
                    }
                } else {
                    // A particle that is not a direct match may be a nested group, so it is
                    // searched in turn.
                    XSParticle possible = findParticleFor(nd, p);
                    if (possible != null) {
                        return possible;
                    }
                }
            }

            // individual particle not a match
            return null;
        } else if (term instanceof XSWildcard) {
            return particle;
        } else {
            return null;
        }
    }

    /**
     * Returns the declaration only when the particle's own term matches the node. For a group, the
     * matching inner particle is found first and its declaration returned, and a wildcard gives
     * null.
     */
    private XSElementDeclaration findElementDeclaration(Node node, XSParticle particle) {
        if (particle == null) {
            return null;
        }
        XSTerm term = particle.getTerm();
        if (term instanceof XSElementDeclaration) {
            XSElementDeclaration elementDecl = (XSElementDeclaration) term;

            if (matchesElement(node, elementDecl)) {
                return elementDecl;
            } else {
                return null;
            }
        } else if (term instanceof XSWildcard) {
            log.debug("Term is wildcard.");
            return null;
        } else {
            return findElementDeclaration(node, findParticleFor(node, particle));
        }
    }

    /**
     * Matching uses the local name and either no namespace on both sides or equal namespace URIs;
     * the prefix is ignored.
     */
    public static boolean matchesElement(Node node, XSElementDeclaration ed) {
        if (ed != null && node != null && ed.getName().equals(node.getLocalName()) && ((node.getNamespaceURI() == null && ed.getNamespace() == null) || (node.getNamespaceURI() != null && node.getNamespaceURI().equals(ed.getNamespace())))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean matchesAttribute(Node node, XSAttributeDeclaration ad) {
        if (ad != null && node != null && ad.getName().equals(node.getLocalName()) && ((node.getNamespaceURI() == null && ad.getNamespace() == null) || (node.getNamespaceURI() != null && node.getNamespaceURI().equals(ad.getNamespace())))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Configuration is applied again first so that the document's normalizeDocument validates with
     * the current pool and error handler. The handler receives a flag event before and after the
     * run.
     */
    public void normalizeDocument() {
        commandHandler.sendFlagEvent(214);
        configureDocument();
        document.normalizeDocument();
        commandHandler.sendFlagEvent(226);

    }

    /**
     * Creates a new Element using this document as a prototype.
     *
     * Registers the new node underneath the next available lorvoria id. The
     * element is briefly attached to the parent so that a time value can be
     * initialised, and is returned detached.
     *
     * @param namespaceUri The namespace URI to use for this element creation.
     * @param localName The local name of the new node.
     * @param parent The parent to create the new element under
     */
    public Element createElement(String namespaceUri, String localName, Node parent) {
        // When the parent is in the same namespace, its prefix is reused; for example, parent
        // x:book and name chapter give x:chapter. The element gets a fresh id and is registered.
        // It is attached only while setTimeValue looks up its declaration through its ancestors,
        // and is returned detached, so the caller must append it.
        if (parent.getNamespaceURI() != null && parent.getNamespaceURI().equals(namespaceUri)) {
            // use the same prefix as the parent
            String tagName = parent.getNodeName();
            if (tagName != null && tagName.indexOf(":") > 0) {
                localName = tagName.substring(0, tagName.indexOf(":") + 1) + localName;
            }
        }
        Element retval = document.createElementNS(namespaceUri, localName);
        retval.setAttributeNS(null, "ephoxid", nextId());
        registerNode(retval);

        parent.appendChild(retval);
        setTimeValue(retval);
        parent.removeChild(retval);
        return retval;
    }

    /**
     * Creates a new Attr using this document as a prototype.
     *
     * Creates the attribute with an empty default value.
     *
     * @param namespaceUri The namespace of the new attribute.
     * @param localName The name of the new attribute.
     * @param parent The element the attribute is created for
     */
    public Attr createAttribute(String namespaceUri, String localName, Node parent) {
        // Same prefix rule as createElement. The attribute is not attached, so getNodeId would
        // give null for it; it is therefore registered explicitly as parentId@name. For example,
        // parent lorvoriaID4 and name lang give "lorvoriaID4@lang". The caller attaches it.
        if (parent.getNamespaceURI() != null && parent.getNamespaceURI().equals(namespaceUri)) {
            // use the same prefix as the parent
            String tagName = parent.getNodeName();
            if (tagName != null && tagName.indexOf(":") > 0) {
                localName = tagName.substring(0, tagName.indexOf(":") + 1) + localName;
            }
        }
        Attr newNode = document.createAttributeNS(namespaceUri, localName);
        newNode.setNodeValue("");

        String parentId = XmlFilter.getNodeId(parent);
        registerNodeAs(newNode, parentId + "@" + newNode.getName());
        return newNode;
    }

    /**
     * Creates the new element with defaults for required attributes and child
     * elements.
     *
     * @param child
     */
    public void populateDefaults(Element child) {
        // Recurse for each required
        XSElementDeclaration decl = getElementDeclaration(child);
        // Fills a new element in place. It adds each attribute that is required or has a default
        // or fixed value, then appends and recursively fills each element that the schema
        // requires. The element must already be attached under its parent so that its declaration
        // can be found.
        List attUses = ElementNfa.getAttributeUses(decl);

        for (Iterator iterator = attUses.iterator(); iterator.hasNext();) {
            XSAttributeUse attributeUse = (XSAttributeUse) iterator.next();
            XSAttributeDeclaration d = attributeUse.getAttrDeclaration();

            // constraint types 1 and 2: default and fixed values
            if (attributeUse.getRequired() || ((attributeUse.getConstraintType() == 1 || attributeUse.getConstraintType() == 2) && attributeUse.getConstraintValue() != null)) {
                Attr newNode = createAttribute(d.getNamespace(), d.getName(), child);

                child.setAttributeNodeNS(newNode);
                // Once attached, the attribute is registered again under its positional id, which
                // gives the same key as createAttribute did.
                registerNode(newNode);
                // The time value is set first and a default or fixed value then overwrites it, so
                // a declared value takes precedence over the current time.
                setTimeValue(newNode);
                try {
                    if (attributeUse.getConstraintType() == 1 || attributeUse.getConstraintType() == 2) {
                        if (attributeUse.getConstraintValue() != null) {
                            newNode.setNodeValue(attributeUse.getConstraintValue());
                        }
                    }
                } catch (Exception ex) {
                    log.error("Failed to set default value.", ex);
                }
            }
        }

        List elDecls = ElementNfa.getRequiredElements(decl);
        for (Iterator iterator = elDecls.iterator(); iterator.hasNext();) {
            XSElementDeclaration xsElementDeclaration = (XSElementDeclaration) iterator.next();

            Element de = createElement(xsElementDeclaration.getNamespace(), xsElementDeclaration.getName(), child);
            child.appendChild(de);

            populateDefaults(de);
        }
    }

    /**
     * Applies only to simple types derived from xs:time. Elements get the time as a new text
     * child, and attributes get it as their value, for example 14:03:07.250Z. The node must be
     * indexed and attached so that its id resolves to a declaration. TimeZone.getTimeZone falls
     * back to GMT for an id it does not recognise, so the time is written in GMT.
     */
    private void setTimeValue(Node retval) {
        // time-typed values are initialised with the current time
        XSTypeDefinition def = getTypeDefinition(getNodeId(retval));
        if (def instanceof XSSimpleTypeDefinition && isDerivedFrom((XSSimpleTypeDefinition) def, "time")) {
            SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS'Z'");
            f.setTimeZone(TimeZone.getTimeZone("Z"));
            String nodeValue = f.format(new Date());
            if (retval instanceof Element) {
                Text n = retval.getOwnerDocument().createTextNode(nodeValue);
                retval.appendChild(n);
            } else {
                retval.setNodeValue(nodeValue);
            }
        }
    }

    /**
     * Creates the default root node based on the first root node in the
     * Schema document.
     *
     * Registers the root node in the node index.
     */
    protected void createRootNode() {
        // Uses the first global declaration that ElementNfa returns. The element is created with
        // the document as its parent, appended to the document, then filled. Without any
        // components, the document stays empty and only an error is logged.
        Collection comps = ElementNfa.getSchemaComponents(grammarPool);
        if (comps.size() > 0) {
            XSElementDeclaration decl = (XSElementDeclaration) comps.iterator().next();
            Element e = createElement(decl.getNamespace(), decl.getName(), document);

            document.appendChild(e);
            populateDefaults(e);
            if (log.isDebugEnabled()) {
                log.debug("Created root node: " + e);
            }
        } else {
            log.error("Could not find a valid root node.");
        }
    }

    /**
     * Ids already in the index are skipped, and the counter is never reset. For example, with the
     * counter at 3 and lorvoriaID3 indexed, this returns lorvoriaID4 and leaves the counter at 5.
     */
    public String nextId() {
        String id = "lorvoriaID" + idCounter;
        idCounter++;
        while (nodeIndex.containsKey(id)) {
            id = "lorvoriaID" + idCounter;
            idCounter++;
        }
        return id;
    }

    public void addListener(ActionListener al, String lorvoriaId) {
        // Each listener watches one id, and adding it again replaces that id. The id is interned
        // because fireNodeChanged compares ids by reference.
        listeners.put(al, lorvoriaId.intern());
    }

    public void removeListener(ActionListener al) {
        listeners.remove(al);
    }

    /**
     * One event object is created lazily and shared by all matching listeners. The identity test
     * only works because both sides are interned.
     */
    protected void fireNodeChanged(String nodeId) {
        nodeId = nodeId.intern();
        ActionEvent ae = null;
        for (Iterator iterator = listeners.keySet().iterator(); iterator.hasNext();) {
            ActionListener l = (ActionListener) iterator.next();
            String idRef = (String) listeners.get(l);
            if (idRef == nodeId) {
                if (ae == null) {
                    ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "nodeValueChanged");
                }
                l.actionPerformed(ae);
            }
        }
    }

    /**
     * A "#1" id whose node is missing or detached writes into the element's first child when that
     * child is text; otherwise a new text node is appended. An empty value on an existing text
     * node removes the node and its index entry. An attribute id whose attribute the document
     * lacks (its field came from an eljmarker, so injectMarkers made none) creates it. Listeners
     * for the id are notified only when a node was found or made.
     */
    public void setNodeValue(String nid, String value) {
        Node node = getNode(nid);
        // A detached node counts as missing, so text that an earlier edit removed can be recreated
        // under its element.
        if ((node == null || node.getParentNode() == null) && nid.indexOf("#1") >= 0) {
            Node parent = getNode(nid.substring(0, nid.indexOf("#1")));
            if (parent != null) {
                if (parent.getChildNodes().getLength() > 0 && parent.getChildNodes().item(0) instanceof Text) {
                    Text text = (Text) parent.getChildNodes().item(0);
                    text.setNodeValue(value);
                    registerNode(text);
                } else {
                    Text text = parent.getOwnerDocument().createTextNode(value);
                    parent.appendChild(text);
                    registerNode(text);
                }

                fireNodeChanged(nid);
            } else {
                if (log.isDebugEnabled()) log.debug("Could not find node to update: " + nid);
            }
        } else {
            if (node == null) {
                addAbsentAttribute(nid);
                node = getNode(nid);
            }
            if (node != null) {
                // Clearing a text node removes it from the tree and from the index, so the next
                // write goes through the "#1" branch above and recreates it.
                if (value.equals("") && node instanceof Text) {
                    node.getParentNode().removeChild(node);
                    nodeIndex.remove(nid);
                } else {
                    node.setNodeValue(value);
                }
                fireNodeChanged(nid);
            } else {

                if (log.isDebugEnabled()) log.debug("Could not find node to update: " + nid);
            }
        }
    }

    /**
     * The XHTML string is parsed with the validating parser and must have a body element as a
     * direct child of its root. The target's children are removed before body is looked for, so
     * input without a body leaves the target empty. Body's children are imported into the
     * document, and then the XPath helper and listeners are notified.
     */
    public void setXhtmlContent(String lorvoriaId, String xhtml) {
        DOMInputImpl input = new DOMInputImpl(null, null, null, new StringReader(xhtml), null);
        Document vanillaDoc = parser.parse(input);
        Element htmlEl = vanillaDoc.getDocumentElement();

        Element target = (Element) getNode(lorvoriaId);
        if (target != null) {
            while (target.getChildNodes().getLength() > 0) {
                target.removeChild(target.getFirstChild());
            }

            Node body = null;
            NodeList children = htmlEl.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if ("body".equalsIgnoreCase(children.item(i).getNodeName())) {
                    body = children.item(i);
                    break;
                }
            }

            if (body == null) {
                log.error("Could not find body to set XHTML from.");
                return;
            }
            NodeList kids = body.getChildNodes();

            for (int i = 0; i < kids.getLength(); i++) {
                Node node = kids.item(i);
                // Only the direct children of body lose these attributes; nested elements keep
                // theirs.
                if (node instanceof Element) {
                    Element xmlNode = (Element) node;
                    xmlNode.removeAttribute("xmlns");
                    xmlNode.removeAttribute("contenteditable");
                    xmlNode.removeAttribute("elementname");
                    xmlNode.removeAttribute("istext");
                    xmlNode.removeAttribute("xsi");
                }
                // importNode copies the node into this document, so the parsed document is left
                // unchanged.
                target.appendChild(document.importNode(node, true));
            }
            getUpdateHelper().updateForNode(target);
            fireNodeChanged(lorvoriaId);
        } else {
            log.error("Failed to update XHTML Content.  Could not find node: " + lorvoriaId);
        }
    }

    /**
     * Drops every cached resolver entry, grammar and compiled stylesheet, then normalizes again
     * with the emptied pool, so later lookups must load everything again.
     */
    public void flushCaches() {
        log.info("Flushing Entity Cache.  This is generally bad for performance.");
        schemaResolver.clearCache();
        grammarPool.clear();
        templateCache.clear();
        normalizeDocument();
    }

    public void refreshUpdater() {
        updateHelper.clearCaches();
    }

    /**
     * Checks against any derivation method in the XML Schema namespace; for example, a type that
     * restricts xs:time gives true for "time".
     */
    public static boolean isDerivedFrom(XSSimpleTypeDefinition type, String typeName) {
        // 31: any derivation method
        return type.derivedFrom("http://www.w3.org/2001/XMLSchema", typeName, (short) 31);
    }

    /**
     * Writes the document, transformed by the stylesheet, to the stream.
     *
     * @param out
     */
    public void writeTo(OutputStream out) throws TransformerConfigurationException, TransformerException {
        // Unlike transformDocument, the raw stylesheet is compiled on every call, with no translet
        // pre-pass and no caching.
        String stylesheet = getStylesheet();
        StreamSource ss = new StreamSource(new StringReader(stylesheet));
        Transformer translet = transformerFactory.newTemplates(ss).newTransformer();
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(out);
        translet.transform(source, result);
    }

    /**
     * A null node means the whole document. Output has no XML declaration and keeps default
     * content. Any Throwable is logged and gives the empty string.
     */
    public String serialize(Node node) {
        try {
            DOMSerializerImpl ser = new DOMSerializerImpl();
            ser.setParameter("discard-default-content", Boolean.FALSE);
            ser.setParameter("xml-declaration", Boolean.FALSE);
            if (node == null) node = this.document;
            return ser.writeToString(node);
        } catch (Throwable t) {
            log.error("Failed to serialize node.", t);
        }
        return "";
    }

    public XPathManager getUpdateHelper() {
        return updateHelper;
    }
}
