package com.lorvoria.editlive.java2.editor.xml.xpath;

import com.lorvoria.editlive.common.MapValueUtils;
import com.lorvoria.editlive.java2.editor.LorvoriaHTMLDocument;
import com.lorvoria.editlive.java2.editor.parser.CustomTag;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.languages.Languages;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.XPathFunctionContext;
import org.jaxen.dom.DOMXPath;
import org.jaxen.expr.BinaryExpr;
import org.jaxen.expr.DefaultFilterExpr;
import org.jaxen.expr.Expr;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.PathExpr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Handles the binding of xpath expressions to corresponding elements and XML
 * nodes.
 *
 */
public class XPathManager
{
	/** Logger for this class. */
	private final static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.xml.xpath.XPathManager");

	/**
	 * Tag for elements that display the result of an xpath bound through bindElement.
	 */
	public static final HTML.Tag xpathTag = CustomTag.forName("xpath", false);

    /** the xml source filter for this view. */
    private XmlFilter xmlSource;

    /** map of compiled expressions to display elements. */
    private Map expressionsByElement = new HashMap();

    /** Cache of compiled expressions by select and namespace string. */
    private Map compiledCache = new HashMap();

    /** map of display elements to xml nodes. */
    private Map elementsByNode = new HashMap();

    /** map of xpaths to corresponding display elements. */
    private Map elementsByPath = new HashMap();

    /**
     * Creates an XPathManager for the specified filter.
     *
     * @param xmlFilter the filter for this XPathManager.
     */
    public XPathManager(XmlFilter xmlFilter)
    {
        // Registers on the global jaxen function context under no namespace, so format-number
        // becomes available unprefixed to every expression using that context. Each new manager
        // registers it again.
        this.xmlSource = xmlFilter;

        // Register any custom function for use in all xpaths
        ((SimpleFunctionContext) XPathFunctionContext.getInstance()
           ).registerFunction(null, "format-number", new FormatNumberFunction());
    }

    /**
     * Adds the specified element to the mapping used for keeping track of
     * elements that need their values update.
     *
     * @param element element to update.
     */
    public void bindElement(Element element)
    {
        // Elements without both select and namespaces attributes are never bound. An empty
        // namespaces string still counts as present.
        AttributeSet as = element.getAttributes();
        if (as != null)
        {
            String select = (String)as.getAttribute("select");
            String namespaces = (String) as.getAttribute("namespaces");
            String id = (String) as.getAttribute("ephoxid");

            if (select != null && namespaces != null)
            {
                try
                {
                    // compile the xpath expression
                    ExposedXPath xpath = compileExpression(select, namespaces);
                    // Compiled expressions are cached, so elements with the same select and
                    // namespaces share one xpath object. elementsByPath therefore collects every
                    // element using it.
                    expressionsByElement.put(element, xpath);

                    // bind all the expressions and source nodes for the xpath
                    bindExpressions(xpath, id);

                    MapValueUtils.addToSet(xpath, element, elementsByPath);
                }
                catch (JaxenException e)
                {
                    // an invalid expression is only logged
                    log.debug("Invalid expression: " + select, e);
                }
            }
        }
    }

    /**
     * Associates all location paths found in the xpath with the specified xml
     * node.
     *
     * @param xpath expression to break up.
     * @param id id to associated expressions with.
     */
    private void bindExpressions(ExposedXPath xpath, String id) throws JaxenException
    {
        List locationPaths = new LinkedList();
        // Each location path is evaluated from the element's own node. Every node it selects is
        // keyed to the xpath, so a change to any of them triggers re-evaluation in updateForNode.
        collectLocationPaths(xpath.getRootExpr(), locationPaths);
        Node node = xmlSource.getNode(id);
        for (Iterator it = locationPaths.iterator(); it.hasNext();)
        {
            Expr expr = (Expr)it.next();
            Object obj = expr.evaluate(xpath.getContext(node));
            if (obj instanceof Collection)
            {
                Collection c = (Collection)obj;
                for (Iterator nIt = c.iterator(); nIt.hasNext();)
                {
                    MapValueUtils.addToList(nIt.next(), xpath, elementsByNode);
                }
            }
            else
            {
                MapValueUtils.addToList(obj, xpath, elementsByNode);
            }
        }
    }

    /**
     * Collects any location paths thare embedded and nested within the
     * given expr.
     *
     * @param expr expression to recurse.
     * @param paths the list of currently found paths.
     */
    private void collectLocationPaths(Expr expr, List paths)
    {
        // Recurses through binary, filter and function-call expressions. Literals, numbers and
        // other kinds add no node dependencies.
        if (expr instanceof BinaryExpr)
        {
            BinaryExpr bexpr = (BinaryExpr)expr;
            collectLocationPaths(bexpr.getLHS(), paths);
            collectLocationPaths(bexpr.getRHS(), paths);
        }
        else if (expr instanceof DefaultFilterExpr)
        {
            DefaultFilterExpr fexpr = (DefaultFilterExpr)expr;
            collectLocationPaths(fexpr.getExpr(), paths);
        }
        else if (expr instanceof FunctionCallExpr)
        {
            FunctionCallExpr fun = (FunctionCallExpr)expr;
            try
            {
                // getParameters is reached by reflection. If that fails, the function's arguments
                // are skipped and nodes they reference will not trigger updates.
                Method m = fun.getClass().getMethod("getParameters", null);
                m.setAccessible(true);
                List params = (List)m.invoke(fun, null);
                for (Iterator it = params.iterator(); it.hasNext();)
                {
                    Expr subExpr = (Expr)it.next();
                    collectLocationPaths(subExpr, paths);
                }
            }
            catch (Exception e)
            {
                log.error("Failed to determine parameters for function.", e);
            }
        }
        else if (expr instanceof LocationPath)
        {
            paths.add(expr);
        }
        else if (expr instanceof PathExpr)
        {
            // Only the location-path part of a PathExpr is collected.
            paths.add(((PathExpr)expr).getLocationPath());
        }
        else
        {
            //This is not considered an error as there are numerous kinds of expressions.  Simply ignore them.
            if( log.isDebugEnabled() ) {
                log.debug( "Ignored expression element: " + expr + "  Class: " + expr.getClass() );
            }
        }
    }

    /**
     * Compile the xpath statement as a jaxen xpath expression operating on the
     * xml document.  The any expressions are cached and keyed on the select
     * string and the namespaces string.
     *
     * @param select xpath select statement.
     * @param namespaces xpath namespace information.
     * @return ExposedXPath a compiled xpath expression.
     * @exception JaxenException if the expression is invalid.
     */
    private ExposedXPath compileExpression(String select, String namespaces) throws JaxenException
    {
        // Cache key is the select string followed directly by the namespaces string.
        ExposedXPath xpath = (ExposedXPath)compiledCache.get(select + namespaces);
        if (xpath == null)
        {
            xpath = (ExposedXPath) createXPath(select, namespaces);
            compiledCache.put(select + namespaces, xpath);
        }
        return xpath;
    }

    /**
     * Namespaces use the form "prefix=uri|prefix=uri". Only the first '=' splits a pair, so a uri
     * may contain '='. Pairs with no '=', a leading '=', or an empty prefix or uri after trimming
     * are skipped. "x = urn:a|y=urn:b" maps x to urn:a and y to urn:b.
     */
    public static DOMXPath createXPath(String select, String namespaces)
            throws JaxenException
    {
        DOMXPath xpath = new ExposedXPath(select);
        if (namespaces != null)
        {
            StringTokenizer map = new StringTokenizer(namespaces, "|");
            while (map.hasMoreTokens())
            {
                String pair = map.nextToken();
                if (pair.indexOf("=") > 0)
                {
                    String prefix =
                        pair.substring(0, pair.indexOf("=")).trim();
                    String uri =
                        pair.substring(pair.indexOf("=")+1).trim();

                    if (!(prefix.equals("") || uri.equals("")))
                    {
                        xpath.addNamespace(prefix.trim(), uri.trim());
                    }
                }
            }
        }
        return xpath;
    }

    /**
     * Clear all bindings between xpaths, elements and nodes.
     */
    public void clearCaches()
    {
        // compiledCache is kept, so compiled expressions are reused when elements are bound again.
        expressionsByElement.clear();
        elementsByPath.clear();
        elementsByNode.clear();
    }

    /**
     * Reevaluate all expressions and update the values for all bound elements.
     */
    public void refreshAll()
    {
        // iterate over a copy of the bound elements
        evaluateAndUpdate((DOMXPath)null, new ArrayList(expressionsByElement.keySet()));
    }

    /**
     * Update all elements that are bound to the given node.  This does so by
     * iterating through all expression references for the list of elements
     * that need to be updated when the specified node is changed.  Also
     * updates for all parents of the specified node.
     *
     * @param node the node that was changed.
     */
    public void updateForNode(Node node)
    {
        // Also ends the upward recursion at a node with no parent.
        if (node == null)
        {
            return;
        }

        Collection expressions = (Collection)elementsByNode.get(node);
        if (expressions != null)
        {
            for (Iterator it = expressions.iterator(); it.hasNext(); )
            {
                DOMXPath expr = (DOMXPath)it.next();
                Collection components = (Collection)elementsByPath.get(expr);
                if (components != null)
                {
                    List list = null;
                    // A non-list collection is copied into a list before evaluation.
                    if (components instanceof List)
                    {
                        list = (List)components;
                    }
                    else
                    {
                        list = new ArrayList(components);
                    }
                    evaluateAndUpdate(expr, list);
                }
            }
        }

        // now recurse up the tree to make sure that any expressions that
        // reference parent's nodes get updated too
        if (node.getParentNode() != null &&
            node.getParentNode().getNodeType() != Node.DOCUMENT_NODE)
        {
            // Ancestors up to, but not including, the document node are also processed. An xpath
            // bound to several of them is evaluated once per level.
            updateForNode(node.getParentNode());
        }
    }

    /**
     * Evaluate the values for the list of elements against the xml document
     * using the specified xpath expression.
     *
     * @param sourceXpath expression to evaluate.  If this parameter is null
     *                    then lookup the expression based on the elements id.
     * @param components elements to update.
     */
    private void evaluateAndUpdate(DOMXPath sourceXpath, Collection components)
    {
        for (Iterator it = components.iterator(); it.hasNext();)
        {
            String nodeId = null;
            Element e = (Element)it.next();

            AttributeSet as = e.getAttributes();
            if (as != null)
            {
                nodeId = (String)as.getAttribute("ephoxid");
            }
            else
            {
                nodeId = (String)e.getAttributes().getAttribute("ephoxid");
            }

            Node node = xmlSource.getNode(nodeId);

            DOMXPath xpath = sourceXpath;
            if (xpath == null)
            {
                xpath = (DOMXPath)expressionsByElement.get(e);
            }

            // Elements whose node or xpath cannot be found are skipped without logging.
            if (e != null && xpath != null && node != null)
            {
                try
                {
                    // Build a context from the xpath's namespace, function,
                    // variable contexts and navigator.
                    Context context = new Context(
                        new ContextSupport(xpath.getNamespaceContext(),
                                           xpath.getFunctionContext(),
                                           xpath.getVariableContext(),
                                           xpath.getNavigator()));

                    // Figure out its position within its peer group.
                    NodeList siblings = node.getParentNode().getChildNodes();
                    // position() counts only non-text siblings and is 1-based. For siblings [text,
                    // a, text, b], node b gets position 2. If the node is not found among them,
                    // the position stays 1.
                    List siblingsExcludingText = new ArrayList(siblings.getLength());

                    int pos = 0, elementPosition = 1; //xpaths positions are 1 based
                    for (int i = 0; i < siblings.getLength(); i++)
                    {
                        Node sibling = siblings.item(i);
                        //Exclude text nodes from this list
                        if (!(sibling instanceof Text))
                        {
                            siblingsExcludingText.add(sibling);
                            pos++;
                            if (sibling == node)
                            {
                                elementPosition = pos;
                            }
                        }
                    }

                    // The node alone is the context node: paths, "." and name() read the first
                    // node of the set. The peer group gives only its position.
                    context.setNodeSet(Collections.singletonList(node));
                    context.setPosition(elementPosition);

                    Object newValue = xpath.evaluate(context);
                    if (newValue == null)
                    {
                        // A null result is shown as a string from the language resources.
                        newValue = Languages.getString(68);
                    }

                    // Temporarily make the document editable while the value is replaced
                    LorvoriaHTMLDocument doc = (LorvoriaHTMLDocument) (e.getDocument());
                    // The document's editable flag is restored after the attribute replacement.
                    boolean isEdit = doc.isEditable();
                    doc.setEditable(true);

                    MutableAttributeSet mas = new SimpleAttributeSet();
                    // The result is stored as text in the VALUE attribute, replacing any previous
                    // VALUE on the element.
                    mas.addAttribute(HTML.Attribute.VALUE, String.valueOf(newValue));
                    List removeAttr = new ArrayList(1);
                    removeAttr.add(HTML.Attribute.VALUE);
                    doc.replaceElementAttributes(e, mas, removeAttr);

                    doc.setEditable(isEdit);
                }
                catch (JaxenException es)
                {
                    log.error("Failed to evaluate expression.", es);
                }
            }
        }
    }

    /**
     * Exposes expression's protected getContext method.
     */
    private static class ExposedXPath extends DOMXPath
    {
        public ExposedXPath(String xpathExpr) throws JaxenException
        {
            super(xpathExpr);
        }

        /**
         * Widened to public so bindExpressions can build an evaluation context for a given node.
         */
        public Context getContext(Object o)
        {
            return super.getContext(o);
        }
    }
}
