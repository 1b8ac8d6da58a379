/*
 * Pretty-prints an XML string by parsing it into a DOM with Xerces and serializing it back,
 * indented, through EncodingAwareXmlSerializer into bytes in the chosen encoding. On any failure
 * the input is returned unchanged, so callers always get a string.
 */
package com.lorvoria.editlive.java2.editor.xml;

import java.io.ByteArrayOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.parsers.DOMParserImpl;
import org.apache.xerces.util.SymbolTable;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

/**
 * XML formatter.  Takes some nasty XML and makes it pretty.
 * 
 *
 */
public class XmlFormatter {
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.XMLFormatter");



  private XmlFormatter() {
    super();
  }



  public static String formatXml(String input, String encoding) {

    try {
      // A null encoding defaults to UTF-8, which is then used for output and decoding.
      if (encoding == null) {
        encoding = "UTF-8";
      }
      SymbolTable symbolTable = new SymbolTable();
      DOMParserImpl domParser = new DOMParserImpl(symbolTable);

      Document document = domParser.parse(new DOMInputImpl(null, null, null, input, encoding));

      OutputFormat outputProperties =
          new OutputFormat(document, encoding, true);
      XMLSerializer serializer =
          new EncodingAwareXmlSerializer(outputProperties, true);

      serializer.setNamespaces(true);

      ByteArrayOutputStream out = new ByteArrayOutputStream();

      serializer.setOutputByteStream(out);
      serializer.serialize(document);

      // The bytes are decoded with the same encoding they were serialized in.
      return new String(out.toByteArray(), encoding);
    } catch (Exception e) {
      LOG.error("Failed to reformat xml.", e);
    }

    return input;
  }

}
