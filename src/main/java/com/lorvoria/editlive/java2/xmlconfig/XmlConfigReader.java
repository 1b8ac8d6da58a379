package com.lorvoria.editlive.java2.xmlconfig;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.a.n;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class to be used to read the xml config file and look up its
 * elements, attributes and text by dotted paths.
 */
class XmlConfigReader
{
    /**
     * Set once by findRoot. Every path lookup starts from this node, so the first path token names
     * a child of the root element.
     */
    Node rootNode;
    boolean rootFound = false;
           
    private Log log = LogFactory.getLog("com.lorvoria.editlive.java2.xml.XMLReader");

    // Cached class whose static fields "TextEvent.X" values name: the event constants of EditorEvent.
    static Class textEventClass;
     
    /**
     * Creates a new instance of XmlConfigReader from the xml document held in a String.
     */
    public XmlConfigReader(String inXMLConfig)
    {
        n xalanXmlOutputConfig = new n();

        xalanXmlOutputConfig.f(true);
        xalanXmlOutputConfig.r(true);
        xalanXmlOutputConfig.s(true);

        //calculate encoding to use: taken from the xml declaration if present,
        //otherwise the java default file.encoding
        String encoding = System.getProperty("file.encoding");
        String xmlstr = inXMLConfig;
        
        // Only the first "<?"..."?>" block is examined. For <?xml version="1.0" encoding="UTF-8"?>
        // the steps give encoding="UTF-8", then ="UTF-8", then UTF-8 taken from between the two
        // double quotes.
        if (xmlstr.indexOf("<?") >= 0)
        {
            if (xmlstr.indexOf("?>", xmlstr.indexOf("<?")) >= 0)
            {                
                String processing_instruction = xmlstr.substring(xmlstr.indexOf("<?"), xmlstr.indexOf("?>", xmlstr.indexOf("<?")));

                if (processing_instruction.indexOf("encoding") >= 0)
                {
                    String encoding_str = processing_instruction.substring(processing_instruction.indexOf("encoding"));
                                        
                    if (encoding_str.indexOf("=") >= 0)
                    {
                        encoding = encoding_str.substring(encoding_str.indexOf("="));
                        
                        if (encoding.indexOf("\"") >= 0)
                        {
                            if (encoding.indexOf("\"", encoding.indexOf("\"") + 1) >= 0)
                            {
                                encoding = encoding.substring(encoding.indexOf("\"") + 1, encoding.indexOf("\"", encoding.indexOf("\"") + 1));
                            }
                        }
                    }
                }
            }
        }
        
        // The file.encoding property may be unset, so encoding can be null here.
        if (encoding != null)
            xalanXmlOutputConfig.try_(encoding);
        
        ByteArrayInputStream in;
        // The string is turned back into bytes with the charset named in its own declaration, so
        // the bytes agree with that declaration.
        try
        {
            in = new ByteArrayInputStream(inXMLConfig.getBytes(encoding));
        }
        catch (UnsupportedEncodingException doesntHappen)
        {
            log.warn("Config file uses unsupported encoding: " + encoding);
            in = new ByteArrayInputStream(inXMLConfig.getBytes());            
        }
        catch (java.lang.NullPointerException npe)
        {
            in = new ByteArrayInputStream(inXMLConfig.getBytes());            
        }
                       
        HashMap entres = new HashMap();
        
        Document document;
        document = xalanXmlOutputConfig.a(in, null, entres);
        
        findRoot(document);
    }
    
    /**
     * Creates a new instance of XmlConfigReader. Use this variant if you 
     * already have the Document.
     */    
    public XmlConfigReader(Document document)
    {
        findRoot(document);
    }    

    /** 
     * each of the constructors calls this function with the document
     * to find the rootNode
     */
    private void findRoot(Document document)
    {
        // Every top-level child is checked with no early exit, so when several match, the last one
        // becomes the root. Names are compared ignoring case.
        if(document.hasChildNodes())
        {
            NodeList children = document.getChildNodes();
            for(int i = 0; i < children.getLength(); ++i)
            {
                Node node = children.item(i);
                if((node.getNodeName() != null) &&
                   ((node.getNodeName().equalsIgnoreCase("editliveforjava")) ||
                    (node.getNodeName().equalsIgnoreCase("editliveforxml")) ||
                    (node.getNodeName().equalsIgnoreCase("visualdesigner")) ||
                    (node.getNodeName().equalsIgnoreCase("editlive"))))
                {
                    rootNode = node;
                    rootFound = true;
                }
            }
        }

        // Both constructors fail here when no known root element exists. A caller never obtains an
        // instance whose rootNode is null.
        if(!rootFound)
        {
            throw new IllegalArgumentException("Invalid xml configuration file.");
        }
    }

    /**
     * Returns the value of "attributeLocation": Note that "attributeLocation" is of the format:
     * "applet.ui.applicationMenu.MenuItem.text"
     * etc. So in effect, the function navigates to the right point in the tree and
     * retrieves the attribute of the current node. Note that the node tags are separated from
     * each other by "." and the last token names the attribute of the node reached.
     * i.e.
     *
     * <applet>
     *      <ui>
     *          <workspace>
     *              <editingArea text="" blah="" blah2="">
     *
     * as the string is parsed, we know that the editingArea node is being referenced and from then
     * it can pick out the attributes from the editingArea node.
     *
     * If "applet.ui.workspace.editingArea.text" is looked up on the above XML code,
     * the function would return the String: "".
     *
     * If attributeLocation refers to a nonexistent node or node attribute of the XML
     * document then a String of length 0 is returned.
     */
    public String getAttributeValue(String attributeLocation)
    {
        // Every token but the last names a child element, and the last token names an attribute.
        // For "ui.workspace.editingArea.text" the text attribute of the first editingArea under
        // workspace under ui is returned. Any miss gives "".
        String retVal = new String();
        boolean elementFound = false;  // set once a node on the path has been matched
        Node current = rootNode;
        StringTokenizer attributeTree = new StringTokenizer(attributeLocation, ".");
        // A one-token path never enters this loop and leaves elementFound false, so "" is
        // returned. Attributes of the root element itself cannot be read this way.
        while(current.hasChildNodes() && (attributeTree.countTokens() > 1))
        {
            String target = attributeTree.nextToken();
            NodeList children = current.getChildNodes();
            for(int i = 0; i < children.getLength(); ++i)
            {
              current = children.item(i);
              // Text and comment nodes have names such as "#text", so they never match an ordinary
              // token. The first matching sibling wins.
              if( current.getNodeName().equalsIgnoreCase(target) )
              {
                // matched a node
                elementFound = true;
                break;
              }
              
              // drop out at end of children
              if (i + 1 == children.getLength())
              {
                // not found
                return new String();
              }
            }
        } // end while

        // if there is one token left then the last token refers to the desired attribute
        if(attributeTree.countTokens() == 1 && elementFound == true)
        {
            NamedNodeMap attributeMap = current.getAttributes();
            if(attributeMap != null)
            {
              String target = attributeTree.nextToken();
              Node currentAttribute = null;
              for(int i = 0; i < attributeMap.getLength(); ++i)
              {
                currentAttribute = attributeMap.item(i);
                // if we find the one we are looking for
                if(currentAttribute.getNodeName().equalsIgnoreCase(target))
                {
                  retVal = currentAttribute.getNodeValue();
                  return retVal;              // ****QUICK EXIT****
                }
                currentAttribute = null; 
              }
            }
        }

        return retVal;
    }

    /**
     * returns a vector with all of children of xmlLocation in it
     */
    public Vector getChildElements(String xmlLocation)
    {
        // Each Hashtable in the result maps "XMLID" to the child's tag name and each attribute
        // name to its value. Only element children are included, in document order. A path that
        // cannot be followed gives an empty Vector.
        Vector childElementInfo = new Vector();
        boolean containingNodeFound = false;
        boolean elementFound = false;
        Node current = rootNode;
        StringTokenizer attributeTree = new StringTokenizer(xmlLocation, ".");
        while(current.hasChildNodes() && (attributeTree.countTokens() >= 1))
        {
            String target = attributeTree.nextToken();
            NodeList children = current.getChildNodes();
            for(int i = 0; i < children.getLength(); ++i)
            {
                current = children.item(i);
                if( current.getNodeName().equalsIgnoreCase(target) )
                {
                    // found the target node
                    if (attributeTree.countTokens() <= 1)
                    {
                        containingNodeFound = true;
                    }
                    
                    break;
                }
                
                // drop out if at list end
                if (i + 1 == children.getLength())
                {
                    // not found
                    return new Vector();
                }
            }
        }

        if (containingNodeFound)
        {
            NodeList children = current.getChildNodes();
            for(int i = 0; i < children.getLength(); ++i)
            {
                Hashtable childNodeInfo = new Hashtable();
                Node currentChild = children.item(i);

                if (currentChild.getNodeType() == Node.ELEMENT_NODE)
                {
                    // An attribute literally named XMLID is put after this, so it overwrites the
                    // tag name.
                    childNodeInfo.put("XMLID", currentChild.getNodeName());

                    // if this element has attributes then fill in the information
                    NamedNodeMap childNodeAttributeMap = currentChild.getAttributes();
                    if(childNodeAttributeMap != null)
                    {
                        for(int j = 0; j < childNodeAttributeMap.getLength(); ++j)
                        {
                            Node currentAttribute = childNodeAttributeMap.item(j);
                            
                            // if the value starts with "TextEvent", then
                            // substitute the numeric value in place of the
                            // constants
                            if ( currentAttribute.getNodeValue().startsWith("TextEvent.") )
                            {
                                try
                                {
                                    // A value such as "TextEvent.FOO" becomes the string form of
                                    // the static field FOO of EditorEvent (EVENT_TYPE_40 gives "40").
                                    String nodeValue =
                                        currentAttribute.getNodeValue().substring(
                                            currentAttribute.getNodeValue().indexOf('.')+1);
                                    // The class is cached in a static field without locking. Two
                                    // threads racing here only repeat the same lookup.
                                    if ( textEventClass == null )
                                        textEventClass = XmlConfigReader.classForName("com.lorvoria.editlive.common.EditorEvent");
                                    Field attributeField = textEventClass.getDeclaredField(nodeValue);
                                    childNodeInfo.put(currentAttribute.getNodeName(),
                                        attributeField.get(null).toString());
                                }
                                catch (Exception e)
                                {
                                    this.log.error("Unable to parse TextEvent: ", e);
                                    childNodeInfo.put(currentAttribute.getNodeName(),
                                        currentAttribute.getNodeValue());
                                }
                            }
                            else
                            {
                                childNodeInfo.put(currentAttribute.getNodeName(),
                                    currentAttribute.getNodeValue());
                            }
                        }
                    }

                    // add this bad boy to the vector
                    childElementInfo.add(childNodeInfo);
                }
            }
        }

        return childElementInfo;
    }

    /**
     * returns a vector with all of children of xmlLocation in it. The element at
     * xmlLocation is chosen by the value of its "name" attribute.
     */
    public Vector getChildElementsByName(String xmlLocation, String name)
    {
        // Tokens before the last match a child by tag name or by its "name" attribute, ignoring
        // case. The node for the last token must also have a name attribute equal to name,
        // ignoring case. Otherwise later siblings are tried, and if none qualifies an empty Vector
        // is returned.
        Vector childElementInfo = new Vector();
        boolean containingNodeFound = false;
        boolean elementFound = false;
        boolean nameFound = false; // used to check if name trying to find is found

        Node current = rootNode;
        StringTokenizer attributeTree = new StringTokenizer(xmlLocation, ".");
        while(current.hasChildNodes() && (attributeTree.countTokens() >= 1))
        {
            String target = attributeTree.nextToken();
            NodeList children = current.getChildNodes();
            for(int i = 0; i < children.getLength(); ++i)
            {
              current = children.item(i);

              if (current.getNodeType() == Node.ELEMENT_NODE)
              {
                // Element nodes always have a non-null attribute map in DOM, so the map is used
                // directly.
                Node nameNode = current.getAttributes().getNamedItem("name");
                String nameInput = (nameNode != null) ? nameNode.getNodeValue() : "";
                if( current.getNodeName().equalsIgnoreCase(target) ||
                    (nameInput.equalsIgnoreCase(target)) )
                {
                  // found the target node
                  if (attributeTree.countTokens() == 0)
                  {
                    // this node has name 'name'
                    NamedNodeMap nodeMap = current.getAttributes();
                    if (nodeMap != null)
                    {

                      for (int j = 0; j < nodeMap.getLength(); ++j)
                      {
                        Node currentNode = nodeMap.item(j);
                        if ((currentNode.getNodeName() != null) &&
                           (currentNode.getNodeName().equalsIgnoreCase("name")) &&
                           (currentNode.getNodeValue() != null) &&
                           (name.equalsIgnoreCase(currentNode.getNodeValue())))
                        {
                           containingNodeFound = true;
                           nameFound = true;
                           break;
                        }
                      }
                    }
                  }
                  else
                  {
                    // intermediate node on the path - descend into it
                    break;
                  }

                  if (nameFound)
                  {
                    // we've found the node we want - drop out
                    break;
                  }
                } // if
              } // if
            }// for
        }// end loop

        if (containingNodeFound)
        {
          NodeList children = current.getChildNodes();
          for(int i = 0; i < children.getLength(); ++i)
          {
              Hashtable childNodeInfo = new Hashtable();
              Node currentChild = children.item(i);
              if (currentChild.getNodeType() == Node.ELEMENT_NODE)
              {
                  childNodeInfo.put("XMLID", currentChild.getNodeName());

                  // if this element has attributes then fill in the information
                  NamedNodeMap childNodeAttributeMap = currentChild.getAttributes();
                  if(childNodeAttributeMap != null)
                  {
                      for(int j = 0; j < childNodeAttributeMap.getLength(); ++j)
                      {
                          Node currentAttribute = childNodeAttributeMap.item(j);
                      
                          // if the value starts with "TextEvent", then
                          // substitute the numeric value in place of the
                          // constants
                          if ( currentAttribute.getNodeValue().startsWith("TextEvent.") )
                          {
                              try
                              {
                                  String nodeValue =
                                      currentAttribute.getNodeValue().substring(
                                          currentAttribute.getNodeValue().indexOf('.')+1);
                                  if ( textEventClass == null )
                                      textEventClass = XmlConfigReader.classForName("com.lorvoria.editlive.common.EditorEvent");
                                  Field attributeField = textEventClass.getDeclaredField(nodeValue);
                                  childNodeInfo.put(currentAttribute.getNodeName(),
                                      attributeField.get(null).toString());
                              }
                              catch (Exception e)
                              {
                                  this.log.error("Unable to parse TextEvent: ", e);
                                  childNodeInfo.put(currentAttribute.getNodeName(),
                                      currentAttribute.getNodeValue());
                              }
                          }
                          else
                          {
                              childNodeInfo.put(currentAttribute.getNodeName(),
                                  currentAttribute.getNodeValue());
                          }
                      }
                  }

                  // add this bad boy to the vector
                  childElementInfo.add(childNodeInfo);
              }
          }
        }

        return childElementInfo;
    }

    public Node findNode(String xmlLocation)
    {
      // Returns the first node matching each path token by tag name, ignoring case, or null when
      // the last token is never matched.
      Node current = rootNode;
      StringTokenizer attributeTree = new StringTokenizer(xmlLocation, ".");
      while(current.hasChildNodes() && (attributeTree.countTokens() >= 1))
      {
        String target = attributeTree.nextToken();
        NodeList children = current.getChildNodes();
        for(int i = 0; i < children.getLength(); ++i)
        {
          current = children.item(i);
          if( current.getNodeName().equalsIgnoreCase(target) )
          {
            if (attributeTree.countTokens() != 0)
            {
              // intermediate node on the path - descend into it
              break;
            }
            return current;
          }
        }
      }

      return null;
    }

    /**
     * Follows the same path rules as getChildElementsByName. Returns the matched node only when
     * its name attribute equals elementName, otherwise null.
     */
    public Node findNodeByName(String xmlLocation, String elementName)
    {
      boolean nameFound = false;

      Node current = rootNode;
      StringTokenizer attributeTree = new StringTokenizer(xmlLocation, ".");
        while(current.hasChildNodes() && (attributeTree.countTokens() >= 1))
        {
            String target = attributeTree.nextToken();
            NodeList children = current.getChildNodes();
            for(int i = 0; i < children.getLength(); ++i)
            {
              current = children.item(i);

              if (current.getNodeType() == Node.ELEMENT_NODE)
              {
                Node nameNode = null;
  
                // guard against nodes without attributes
                if (current.getAttributes() != null)
                {
                  nameNode = current.getAttributes().getNamedItem("name");
                }
                String name = (nameNode != null) ? nameNode.getNodeValue() : new String();

                if( current.getNodeName().equalsIgnoreCase(target) ||
                    (name.equalsIgnoreCase(target)) )
                {
                  // found the target node
                  if (attributeTree.countTokens() == 0)
                  {
                    // this node has name 'name'
                    NamedNodeMap nodeMap = current.getAttributes();
                    if (nodeMap != null)
                    {

                      for (int j = 0; j < nodeMap.getLength(); ++j)
                      {
                        Node currentNode = nodeMap.item(j);
                        if ((currentNode.getNodeName() != null) &&
                           (currentNode.getNodeName().equalsIgnoreCase("name")) &&
                           (currentNode.getNodeValue() != null) &&
                           (elementName.equalsIgnoreCase(currentNode.getNodeValue())))
                        {
                           nameFound = true;
                           break;
                        }
                      }
                    }
                  }
                  else
                  {
                    // intermediate node on the path - descend into it
                    break;
                  }

                  if (nameFound)
                  {
                    // we've found the node we want - drop out
                    break;
                  }
                } // if
              } // if
            }

            // drop out of loop
            if (nameFound) break;
        }// end loop

      return nameFound ? current : null;
    }

    /**
     * return the contents of the first text node found
     */
    public String getText(String elementLocation)
    {
      // Only the first child named "#text" is returned, so with leading indentation the result may
      // be whitespace only. CDATA sections, named "#cdata-section", are not read. "" is returned
      // when the element or a text child is missing.
      String retVal = new String();
      boolean elementFound = false;  // set once the target element has been matched
      Node current = rootNode;
      StringTokenizer attributeTree = new StringTokenizer(elementLocation, ".");
      while(current.hasChildNodes() && (attributeTree.countTokens() >= 1))
      {
          String target = attributeTree.nextToken();
          NodeList children = current.getChildNodes();
          for(int i = 0; i < children.getLength(); ++i)
          {
            current = children.item(i);
            if( current.getNodeName().equalsIgnoreCase(target) )
            {
              // matched a node
              if (attributeTree.countTokens() <= 1)
              {
                elementFound = true;
              }
              break;
            }
            
            // drop out at end of children
            if (i + 1 == children.getLength())
            {
              // not found
              return retVal;
            }
          }
      }

      if (elementFound)
      {
        // search for first text node
        NodeList children = current.getChildNodes();
        for(int i = 0; i < children.getLength(); ++i)
        {
          Node child = children.item(i);
          if (child.getNodeName().equalsIgnoreCase("#text"))
          {
            retVal = child.getNodeValue();
            break;
          }
        }
      }

      return retVal;
    }

    // helper function
    static Class classForName(String className)
    {
      // ClassNotFoundException is rethrown as NoClassDefFoundError, which is an Error. The catch
      // (Exception) blocks in the callers therefore do not catch it, and it propagates out of the
      // lookup.
      Class clazz;
      try {
          clazz = Class.forName(className);
      }
      catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
      }
      return clazz;
    }
    
}
