/*
 * Parses XML strings into XSLTC DTM documents and runs compiled translets over them, sending the
 * output into a DOM Document or into a string. Each instance holds its own SAX reader and DTM
 * manager. Both transform methods parse with parseToDom and release the DTM in a finally block
 * after the translet runs. The shared parser factory is configured once in the static block.
 */
package com.lorvoria.editlive.java2.editor.xml;

import org.apache.xalan.xsltc.DOM;
import org.apache.xalan.xsltc.TransletException;
import org.apache.xalan.xsltc.dom.SAXImpl;
import org.apache.xalan.xsltc.dom.XSLTCDTMManager;
import org.apache.xalan.xsltc.runtime.AbstractTranslet;
import org.apache.xml.serializer.SerializationHandler;
import org.apache.xml.serializer.ToXMLSAXHandler;
import org.apache.xml.serializer.ToXMLStream;
import org.apache.xml.utils.DOMBuilder;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Runs XSLTC translets over XML source strings, producing either a DOM document or a string.
 */
public class XsltcTransformer {
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.XsltcTransformer");

  /**
   * Shared by all instances; its features are set before any parser is created from it.
   */
  private static final SAXParserFactory saxParserFactory = new SAXParserFactoryImpl();

  private SAXParser saxParser;
  private XMLReader xmlReader;

  private XSLTCDTMManager dtmManager;


  static {
    try {
      saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
    } catch (Exception e) {
      LOG.error("SAX Parser does not support namespaces.", e);
    }
    // External general and parameter entities and external DTD loading are switched off; if the
    // factory rejects one, the error is logged and the rest of this block is skipped.
    try {
      saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (Exception e) {
      LOG.error("SAX Parser does not support disabling external entities.", e);
    }
  }



  public XsltcTransformer()
      throws ParserConfigurationException, SAXException {
    dtmManager = XSLTCDTMManager.newInstance();
    saxParser = saxParserFactory.newSAXParser();
    xmlReader = saxParser.getXMLReader();
  }

  private DOM parseToDom(String stringDOM, AbstractTranslet translet) {
    // translet.hasIdCall() is passed on so the DTM matches the translet's use of id().
    return (SAXImpl)dtmManager.getDTM(new SAXSource(xmlReader, new InputSource(
        new StringReader(stringDOM))), false, null, true, false, translet.hasIdCall());
  }



  public void transformToDocument(String stringDOM, AbstractTranslet translet,
      Document output)
      throws TransletException {

    DOM dom = parseToDom(stringDOM, translet);

    try {
      transformDom(dom, translet, output);
    } finally {
      // Releasing in finally frees the DTM even when the transform throws.
      dtmManager.release((SAXImpl)dom, true);
    }
  }



  public String transformToString(String source, AbstractTranslet translet,
      String encoding)
      throws Exception {

    SerializationHandler handler = new ToXMLStream();
    // Escaping is on and output goes through EscapingWriter, so characters the encoding cannot
    // hold become numeric references in the returned string.
    handler.setEscaping(true);
    handler.setEncoding(encoding);
    StringWriter writer = new StringWriter();
    Writer escapingWriter = new EscapingWriter(writer, encoding);
    handler.setWriter(escapingWriter);
    DOM dom = parseToDom(source, translet);
    try {
      translet.transform(dom, handler);
    } finally {
      dtmManager.release((SAXImpl)dom, true);
    }
    String result = writer.toString();
    return result;
  }




  protected void transformDom(DOM dom, AbstractTranslet translet,
      Document output)
      throws TransletException {
    // The translet's own _encoding, not a caller's value, goes to the SAX handler; DOMBuilder
    // appends the produced nodes to output.
    String encoding = translet._encoding;
    DOMBuilder handler = new DOMBuilder(output);
    translet.transform(dom, new ToXMLSAXHandler(handler, encoding));
  }
}
