/*
 * Loads schemas, DTDs and other external text for JAXP, SAX, Xerces XNI and DOM callers, and
 * caches each loaded text in a map shared by every instance. Every resolve path takes the same
 * steps. An id with no colon is resolved against baseUrl, and the result is looked up in the
 * cache. On a miss the text is fetched with HTTPLoader inside a privileged block and stored if
 * non-null. The XNI and DOM callbacks both go through resolveInputSource and copy only its
 * character stream into their own input objects.
 */
package com.lorvoria.editlive.java2.editor.xml;

import com.lorvoria.editlive.java2.URLUtils;
import com.lorvoria.editlive.java2.xmlconfig.HTTPLoader;

import java.io.IOException;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.ls.DOMInput;
import org.w3c.dom.ls.DOMResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class provides functionality to resolve Schemas and DTDs from paths relative to the base.
 * Loaded content is cached by URL.
 */
public class CachedEntityResolver implements DOMResourceResolver, EntityResolver, XMLEntityResolver,
    URIResolver {
  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.XMLEntityResolver");

  /**
   * url|content
   */
  private static final Map resolvedCache = new HashMap();

  /**
   * Base used to resolve relative system ids.
   */
  private String baseUrl;

  public CachedEntityResolver(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public Source resolve(final String sysId, String publicId)
      throws TransformerException {

    if (sysId == null) {
      return null;
    }
    final String systemId;
    // Any colon, from a scheme or a drive letter, marks the id absolute; e.g. "types.dtd" is
    // joined to baseUrl while an id with a scheme is used unchanged.
    if (sysId.indexOf(":") < 0) {
      // its not absolute... assume its relative to the config path
      systemId = URLUtils.resolveUrl(baseUrl, sysId);
    } else {
      systemId = sysId;
    }

    final String url = systemId;

    String fileMasterDTD;
    if (resolvedCache.get(systemId) != null) {
      fileMasterDTD = (String)resolvedCache.get(systemId);
    } else {
      // doPrivileged runs the fetch with this code's own permissions; a null result is not cached,
      // so the next request for the same id tries again.
      fileMasterDTD = (String)AccessController.doPrivileged(
          new PrivilegedAction() {
            public Object run() {
            	return new HTTPLoader().getConfig(url);
            }
          });
      if (fileMasterDTD != null) {
        resolvedCache.put(systemId, fileMasterDTD);
      }
    }
    if (fileMasterDTD != null) {
      // Giving the source url as its system id lets relative references inside the loaded text
      // resolve against where it came from.
      return new StreamSource(new StringReader(fileMasterDTD), url);
    }
    return null;
  }


  public InputSource resolveEntity(String string, String string1)
      throws SAXException, IOException {
    LOG.debug(new StringBuffer().append("Request2: ").append(
        string).append("  ").append(string1).toString());
    final String systemId;
    if (string1.indexOf(":") < 0) {
      // its not absolute... assume its relative to the config path
      systemId = URLUtils.resolveUrl(baseUrl, string1);
    } else {
      systemId = string1;
    }

    final String url = systemId;

    String fileMasterDTD;
    if (resolvedCache.get(systemId) != null) {
      fileMasterDTD = (String)resolvedCache.get(systemId);
    } else {
      // Same lookup as in resolve: here an empty loaded string is cached and returned, whereas
      // resolveInputSource treats it as not found.
      fileMasterDTD = (String)AccessController.doPrivileged(
          new PrivilegedAction() {
            public Object run() {
            	return new HTTPLoader().getConfig(url);
            }
          });
      if (fileMasterDTD != null) {
        resolvedCache.put(systemId, fileMasterDTD);
      }
    }
    if (fileMasterDTD != null) {
      // The InputSource carries only the text, with no system id set.
      return new InputSource(new StringReader(fileMasterDTD));
    }
    return null;
  }


  public XMLInputSource resolveInputSource(String string, String string1,
      String string2) {
    if (string1 == null) {
      return null;
    }
    final String systemId;
    if (string1.indexOf(":") < 0) {
      // its not absolute... assume its relative to the config path
      systemId = URLUtils.resolveUrl(baseUrl, string1);
    } else {
      systemId = string1;
    }

    final String url = systemId;

    String fileMasterDTD;
    if (resolvedCache.get(systemId) != null) {
      fileMasterDTD = (String)resolvedCache.get(systemId);
    } else {
      fileMasterDTD = (String)AccessController.doPrivileged(
          new PrivilegedAction() {
            public Object run() {
            	String s = new HTTPLoader().getConfig(url);
                // An empty load counts as not found, so nothing is cached and callers get null.
                if (s != null && s.equals("")) {
                  return null;
                }
                return s;
            }
          });
      if (fileMasterDTD != null) {
        resolvedCache.put(systemId, fileMasterDTD);
      }
    }

    if (fileMasterDTD != null) {
      // The caller's literal ids, not the resolved url, go into the source; the encoding is null
      // because the content is already characters.
      return new XMLInputSource(string, string1, string2,
          new StringReader(fileMasterDTD), null);
    }
    return null;
  }


  public void clearCache() {
    resolvedCache.clear();
  }


  /**
   * Stores the text under the key exactly as given; later lookups only hit it when their resolved
   * id equals this key.
   */
  public void addToCache(String string, String string1) {
    resolvedCache.put(string, string1);
  }


  // XMLEntityResolver
  public XMLInputSource resolveEntity(
      XMLResourceIdentifier xmlResourceIdentifier)
      throws XNIException, IOException {
    // Built from the identifier first so the result keeps all its ids; only the character stream
    // comes from resolveInputSource.
    XMLInputSource result = new XMLInputSource(xmlResourceIdentifier);

    XMLInputSource inputFromResolver = resolveInputSource(xmlResourceIdentifier.getPublicId(),
        xmlResourceIdentifier.getLiteralSystemId(), xmlResourceIdentifier.getBaseSystemId());

    if (inputFromResolver == null) {
      return null;
    }

    result.setCharacterStream(inputFromResolver.getCharacterStream());
    return result;
  }


  public DOMInput resolveResource(String string, String string1,
      String string2) {

    // Any failure, including while building the DOMInputImpl, is logged at debug level and
    // reported as null.
    try {
      DOMInput inputSource = new DOMInputImpl(string, string1, string2);

      XMLInputSource actualSource = resolveInputSource(string, string1, string2);

      if (actualSource == null) {
        return null;
      }

      inputSource.setCharacterStream(actualSource.getCharacterStream());
      return inputSource;
    } catch (Exception e) {
      LOG.debug("Failed to load resource.", e);
      return null;
    }

  }


  public String getBaseUrl() {
    return baseUrl;
  }


  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }
}
