/*
 * Turns a node of a template document into a form-control element, chosen from the node's template
 * directive and its schema type. createFieldNode tests its cases in order. A read-only directive
 * or an xpath marker becomes an xpath element; a simple type with a displayas attribute gets the
 * named control; an enumerated simple type gets a combo; boolean, date, dateTime and time types
 * get a checkbox or a typed input; anything else becomes an eljmarker. Every builder creates the
 * new element in the node's own document, swaps it in with replaceChild and returns it, so the
 * node must have a parent.
 */
package com.lorvoria.editlive.java2.editor.xml.ui;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import com.lorvoria.editlive.java2.editor.parser.TemplateDirective;
import com.lorvoria.editlive.java2.editor.xml.XmlFilter;
import com.lorvoria.editlive.java2.URLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xs.psvi.StringList;
import org.apache.xerces.impl.xs.psvi.XSComplexTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSTypeDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class FieldUI {

  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.ui.FieldUI");

  private FieldUI() { }

  public static Node createFieldNode(XSTypeDefinition attributeType, Node node, String fieldName, TemplateDirective templateDirective) {
    Document document = node.getOwnerDocument();

    // Read-only is set when the directive's readonly attribute is 'true' in any case, or when the
    // node is an eljmarker element whose type attribute is exactly 'xpath'.
    int readOnly = 0;
    if ("true".equalsIgnoreCase(templateDirective.getAttribute("readonly")))
      readOnly = 1;

    // Type 1 is Node.ELEMENT_NODE, which makes the cast below valid; the marker name is matched
    // ignoring case.
    if (!(readOnly != 0) && node.getNodeType() == 1) {
      Element element = (Element)node;
      if (node.getNodeName().equalsIgnoreCase("eljmarker") && "xpath".equals(element.getAttribute("type")))
        readOnly = 1;
    }

    if (readOnly != 0) {
      Element newNode = document.createElement("xpath");
      String select;

      // An element passes on its select and namespaces attributes and its first child's value. A
      // non-element gets an empty select, its own value only if it is a Text node, the directive's
      // id and an explicit readonly flag.
      if (node instanceof Element) {

        Element elementNode = (Element)node;
        select = elementNode.getAttribute("select");

        newNode.setAttribute("namespaces", elementNode.getAttribute("namespaces"));

        Node child = elementNode.getFirstChild();
        if (child != null) {
          // only the first child's value is used
          newNode.setAttribute("value", child.getNodeValue());
        }
      } else {
        select = "";
        if (node instanceof Text) {
          newNode.setAttribute("value", node.getNodeValue());
        }
        newNode.setAttribute("ephoxid", templateDirective.getLorvoriaId());
        newNode.setAttribute("readonly", "true");
      }

      newNode.setAttribute("select", select);
      newNode.setAttribute("type", "xpath");

      Node nodeParent = node.getParentNode();
      nodeParent.replaceChild(newNode, node);
      return newNode;
    }

    if ("true".equalsIgnoreCase(templateDirective.getAttribute("readonly"))) {
      LOG.debug("Readonly");
      if (node.getNodeName().equals("eljmarker")) {
        Text text = document.createTextNode("");
        Node nodeParent = node.getParentNode();
        nodeParent.replaceChild(text, node);
        return text;
      }
      return node;
    }

    if (attributeType != null) {
      short categoryType = attributeType.getTypeCategory();
      // complex type
      if (categoryType == 13) {
        // A complex type with simple content is replaced by that simple type, so the checks below
        // see the type of the element's text.
        XSComplexTypeDefinition complexType = (XSComplexTypeDefinition)attributeType;
        if (complexType.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE)
          attributeType = complexType.getSimpleType();
      }

      // If no simple type was found, the default eljmarker at the end is used.
      if (attributeType != null) {

        categoryType = attributeType.getTypeCategory();
        // simple type
        if (categoryType == 14) {
          XSSimpleTypeDefinition simpleType = (XSSimpleTypeDefinition)attributeType;

          // displayas is compared ignoring case; a value that matches none of these branches falls
          // through to the type-based choices below.
          String displayAs = templateDirective.getAttribute("displayas");
          if (displayAs != null) {
            if (displayAs.equalsIgnoreCase("field")) {
              return createTextMarker(node, fieldName);
            }
            if ((displayAs.equalsIgnoreCase("combo")) || (displayAs.equalsIgnoreCase("editableCombo")) || (displayAs.equalsIgnoreCase("list")))
              return createSelectNode(node, fieldName, parseItems(templateDirective, simpleType), displayAs);
            if (displayAs.equalsIgnoreCase("checkbox"))
              return createCheckboxNode(node, fieldName);
            if (displayAs.equalsIgnoreCase("date") || displayAs.equalsIgnoreCase("dateTime") || displayAs.equalsIgnoreCase("time"))
              return createInputNode(displayAs, node, fieldName);
            if (displayAs.equalsIgnoreCase("password")) {
              return createPasswordNode(node, fieldName);
            }
          }
          if (simpleType.getVariety() != 2) {
            StringList enumeration = simpleType.getLexicalEnumeration();
            if (enumeration != null) {
              // Each row pairs an enumeration value with a label. Labels from displayitems are
              // taken by position, values beyond the last label use themselves as label, and extra
              // labels are ignored.
              String[][] items = new String[enumeration.getLength()][2];
              String displayItems = templateDirective.getAttribute("displayitems");

              StringTokenizer tokenizer;
              if (displayItems != null)
                tokenizer = new StringTokenizer(displayItems, ",");
              else {
                tokenizer = null;
              }

              for (int i = 0; i < items.length; i++) {
                String item = enumeration.item(i);
                items[i][0] = item;

                if ((tokenizer != null) && (tokenizer.hasMoreTokens())) {
                  String displayItem = tokenizer.nextToken();
                  // A token ending in a backslash loses the backslash and is joined to the next
                  // token with a comma, so displayitems 'Red\,Dark,Blue' yields the labels
                  // 'Red,Dark' and 'Blue'.
                  while ((displayItem.endsWith("\\")) && (tokenizer.hasMoreTokens())) {
                    displayItem = new StringBuffer().append(displayItem.substring(0, displayItem.length() - 1)).append(",").append(tokenizer.nextToken()).toString();
                  }
                  items[i][1] = displayItem;
                } else {
                  items[i][1] = item;
                }
              }
              // Enumerated types are always shown as a combo, whatever else they derive from.
              return createSelectNode(node, fieldName, items, "combo");
            }if (XmlFilter.isDerivedFrom(simpleType, "boolean"))
              return createCheckboxNode(node, fieldName);
            if (XmlFilter.isDerivedFrom(simpleType, "date"))
              return createInputNode("date", node, fieldName);
            if (XmlFilter.isDerivedFrom(simpleType, "dateTime"))
              return createInputNode("dateTime", node, fieldName);
            if (XmlFilter.isDerivedFrom(simpleType, "time"))
              return createInputNode("time", node, fieldName);
          }
        }
      }
    }


    // The fallback marker stores the value URL-encoded in a text attribute, unlike
    // createTextMarker, which keeps it unencoded in a value attribute.
    String value = node.getNodeValue();

    Element newNode = document.createElement("eljmarker");
    newNode.setAttribute("text", URLUtils.encodeDefault(value));
    newNode.setAttribute("ephoxid", fieldName);

    Node nodeParent = node.getParentNode();
    nodeParent.replaceChild(newNode, node);
    return newNode;
  }

  /**
   * Builds value/label rows for a select. With an items attribute, values are split on commas with
   * the same backslash joining ('a\,b,c' gives 'a,b' and 'c'), and labels are paired from
   * displayitems by position. Without it, a boolean type gets true/false rows labelled True and
   * False, and any other type gets an empty array, giving a select with no options.
   */
  private static String[][] parseItems(TemplateDirective templateDirective, XSSimpleTypeDefinition simpleType)
  {
    String[][] items;
    if (templateDirective.getAttribute("items") != null) {
      StringTokenizer tokenizer = new StringTokenizer(templateDirective.getAttribute("items"), ",");
      List itemList = new LinkedList();
      while (tokenizer.hasMoreTokens()) {
        String item = tokenizer.nextToken();
        while ((item.endsWith("\\")) && (tokenizer.hasMoreTokens())) {
          item = new StringBuffer().append(item.substring(0, item.length() - 1)).append(",").append(tokenizer.nextToken()).toString();
        }
        itemList.add(item);
      }
      String[] itemNames = (String[])itemList.toArray(new String[itemList.size()]);

      items = new String[itemNames.length][2];

      String displayItems = templateDirective.getAttribute("displayitems");

      if (displayItems != null)
        tokenizer = new StringTokenizer(displayItems, ",");
      else {
        tokenizer = null;
      }

      for (int i = 0; i < items.length; i++) {
        items[i][0] = itemNames[i];

        if ((tokenizer != null) && (tokenizer.hasMoreTokens())) {
          String displayItem = tokenizer.nextToken();
          while ((displayItem.endsWith("\\")) && (tokenizer.hasMoreTokens())) {
            displayItem = new StringBuffer().append(displayItem.substring(0, displayItem.length() - 1)).append(",").append(tokenizer.nextToken()).toString();
          }
          items[i][1] = displayItem;
        } else {
          items[i][1] = itemNames[i];
        }
      }
    }
    else
    {
      if (XmlFilter.isDerivedFrom(simpleType, "boolean")) {
        items = new String[][] { { "true", "True" }, { "false", "False" } };
      }
      else {
        items = new String[0][0];
      }
    }

    return items;
  }

  /**
   * The type attribute takes the display name exactly as passed, such as 'date' or 'dateTime', and
   * the node's value is copied into value.
   */
  private static Node createInputNode(String type, Node node, String fieldName) {
    Element input = node.getOwnerDocument().createElement("input");

    input.setAttribute("type", type);
    input.setAttribute("ephoxid", fieldName);
    input.setAttribute("value", node.getNodeValue());

    Node parent = node.getParentNode();
    parent.replaceChild(input, node);

    return input;
  }

  private static Node createTextMarker(Node node, String fieldName) {
    Element input = node.getOwnerDocument().createElement("eljmarker");

    input.setAttribute("ephoxid", fieldName);
    input.setAttribute("value", node.getNodeValue());

    Node parent = node.getParentNode();
    parent.replaceChild(input, node);

    return input;
  }

  /**
   * A value of 'true' in any case or '1' is checked, and 'false' in any case or '0' is valid but
   * unchecked. A null value or anything else, such as 'yes', marks the checkbox invalid and never
   * checked.
   */
  private static Node createCheckboxNode(Node node, String fieldName) {
    Document document = node.getOwnerDocument();
    String value = node.getNodeValue();
    boolean checked = value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    boolean valid = value != null && (checked || value.equalsIgnoreCase("false") || value.equals("0"));
    Element input = document.createElement("input");
    input.setAttribute("type", "checkbox");
    input.setAttribute("ephoxid", fieldName);
    if (!valid)
      input.setAttribute("invalid", "true");
    else if (checked) {
      input.setAttribute("checked", "true");
    }
    Node parent = node.getParentNode();
    parent.replaceChild(input, node);
    return input;
  }

  private static Node createPasswordNode(Node node, String fieldName) {
    Document document = node.getOwnerDocument();
    String value = node.getNodeValue();
    Element input = document.createElement("input");

    input.setAttribute("ephoxid", fieldName);
    input.setAttribute("value", value);
    input.setAttribute("type", "password");

    LOG.debug(new StringBuffer().append("Created new password node: ").append(input).toString());

    Node parent = node.getParentNode();
    parent.replaceChild(input, node);

    return input;
  }

  /**
   * The select replaces the node before the options are built. The detached node still holds its
   * value, so an option is marked selected only when its value equals that value exactly, case
   * included; with no match, none is selected.
   */
  private static Element createSelectNode(Node node, String fieldName, String[][] items, String displayMode) {
    Document document = node.getOwnerDocument();

    Element select = document.createElement("select");

    Node parent = node.getParentNode();
    parent.replaceChild(select, node);

    select.setAttribute("name", fieldName);
    select.setAttribute("ephoxid", fieldName);
    select.setAttribute("displayas", displayMode);

    for (int i = 0; i < items.length; i++) {
      String value = items[i][0];

      Element option = document.createElement("option");

      if (value.equals(node.getNodeValue())) {
        option.setAttribute("selected", "true");
      }

      option.setAttribute("value", value);
      option.setAttribute("ephoxid", fieldName);
      // The visible option text is the label from column 1, while the value attribute holds column
      // 0.
      option.appendChild(document.createTextNode(items[i][1]));
      select.appendChild(option);
    }

    return select;
  }
}
