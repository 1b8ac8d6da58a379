/*
 * Wraps an XmlConfigReader, built from a URL or from an already parsed DOM Document, and turns its
 * element lookups into the shapes the editor uses. The reader hands back each matching element as
 * a Hashtable of attribute names to values, which may include an XMLID entry, and the getters here
 * match those keys case-insensitively. Both constructors first copy credentials from
 * authentication elements into the shared HttpClient state. Hyperlink, mailto and server-image
 * arrays are built on first call and then kept in fields. Building them removes entries from the
 * element Hashtables, so the generated open tags contain only the attributes that remain.
 */
package com.lorvoria.editlive.java2.xmlconfig;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.b.LinkTarget;
import com.lorvoria.editlive.languages.Languages;

import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLConfig {
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.xml.XMLConfig");
	private XmlConfigReader config;
	/**
	 * Rows of description, href, open a tag, title and target; null until getHyperlinks first
	 * runs.
	 */
	private String[][] hyperlinks;
	/**
	 * Rows of description and href; null until first built.
	 */
	private String[][] mailtoLinks;
	/**
	 * Rows of name, description, src and open img tag; null until first built.
	 */
	private String[][] imageList;
    /**
     * Limits the missing-class dialog in parseWebdavs to one showing per instance.
     */
    private boolean webdavErrorShown = false;
	
	public XMLConfig (String url) {
		config = new XmlConfigReader(url);
        registerAuthentication();
	}
	
	public XMLConfig(Document document) {
        config = new XmlConfigReader(document);
        registerAuthentication();
	}

    /**
     * Only authentication elements whose XMLID is realm (any case) register credentials; the
     * others are read and dropped. A missing username, password, domain or realm defaults to an
     * empty string. The realm is also passed as the NTCredentials host, and the same credentials
     * are set for both servers and proxies of that realm.
     */
    @SuppressWarnings("deprecation")
    private void registerAuthentication() {
        HttpState state = EditorCommandHandler.getHttpClient().getState();

        Vector elements = config.getChildElements("authentication");
        for ( int count = 0; count < elements.size(); count++ ) {
            String username = "";
            String password = "";
            String domain = "";
            String realm = "";
            boolean allAuth = false;

            Hashtable<?, ?> elementHash = (Hashtable<?, ?>)elements.get(count);
            Enumeration<?> enumeration = elementHash.keys();

            while (enumeration.hasMoreElements()) {
                Object key = enumeration.nextElement();

                if (key.toString().equalsIgnoreCase("username")) {
                    username = String.valueOf(elementHash.get(key));

                } else if (key.toString().equalsIgnoreCase("password")) {
                    password = String.valueOf(elementHash.get(key));

                } else if (key.toString().equalsIgnoreCase("domain")) {
                    domain = String.valueOf(elementHash.get(key));

                } else if (key.toString().equalsIgnoreCase("realm")) {
                    realm = String.valueOf(elementHash.get(key));
                } else if (key.toString().equalsIgnoreCase("XMLID")) {
                    allAuth = String.valueOf(elementHash.get(key)).equalsIgnoreCase("realm");
                }
            }

            if (allAuth) {
                state.setCredentials(realm, new NTCredentials(username, password, realm, domain));
                state.setProxyCredentials(realm, new NTCredentials(username, password, realm, domain));
            }
        }
    }
    
	public String[][] getHyperlinks() {
		if (hyperlinks != null) {
			return hyperlinks;
		}
		
		Vector links = config.getChildElements("hyperlinks.hyperlinklist");
		String prototype = new String();
		hyperlinks = (String[][]) Array.newInstance(prototype.getClass(), new int[]{links.size(), 5});
		
		// Every cell starts as an empty string, so an absent attribute reads as "" rather than
		// null.
		for (int i=0; i < links.size(); i++) {
			hyperlinks[i][0] = new String();
			hyperlinks[i][1] = new String();
			hyperlinks[i][2] = new String();
			hyperlinks[i][3] = new String();
			hyperlinks[i][4] = new String();
		}
		
		// count is the row for the element being enumerated, in the order the reader returned
		// them.
		Enumeration enumeration = links.elements();
		int count = 0;
		
		while (enumeration.hasMoreElements()) {
			Hashtable elementHash = (Hashtable) enumeration.nextElement();
			Enumeration enumeration2 = elementHash.keys();
			
			while (enumeration2.hasMoreElements()) {
				Object key = enumeration2.nextElement();
				
				if (key.toString().equalsIgnoreCase("XMLID")) {
					elementHash.remove(key);
					
				} else if (key.toString().equalsIgnoreCase("name")) {
					elementHash.remove(key);
					
				} else if (key.toString().equalsIgnoreCase("description")) {
					hyperlinks[count][0] = (String) elementHash.get(key);
					elementHash.remove(key);
				
				} else if (key.toString().equalsIgnoreCase("href")) {
					hyperlinks[count][1] = (String) elementHash.get(key);
					
				} else if (key.toString().equalsIgnoreCase("title")) {
					hyperlinks[count][3] = (String) elementHash.get(key);
					
				} else if (key.toString().equalsIgnoreCase("target")) {
					hyperlinks[count][4] = (String) elementHash.get(key);
				}				
			}
		
			// The tag key is added after the attribute loop so it is never read as an attribute.
			// Attribute order in the built tag follows the Hashtable's key order, not the order in
			// the config.
			elementHash.put("tag", "<a");
			hyperlinks[count][2] = buildOpenTag(elementHash);
			count++;
		}
		
		return hyperlinks;
	}
	
	/**
	 * Unlike getHyperlinks, the cells are not pre-filled, so a missing description or href stays
	 * null. XMLID, name and description are removed from the element Hashtables, but no tag is
	 * built from them.
	 */
	public String[][] getMailtoLinks() {
		if (mailtoLinks != null) {
			return mailtoLinks;
		}
		
        Vector links = config.getChildElements("hyperlinks.mailtolist");
		String prototype = new String();
		mailtoLinks = (String[][]) Array.newInstance(prototype.getClass(), new int[]{links.size(), 2});
		
		Enumeration enumeration = links.elements();
		int count = 0;
		
		while (enumeration.hasMoreElements()) {
			Hashtable elementHash = (Hashtable) enumeration.nextElement();
			Enumeration enumeration2 = elementHash.keys();
			
			while (enumeration2.hasMoreElements()) {
				Object key = enumeration2.nextElement();
				if (key.toString().equalsIgnoreCase("XMLID")) {
					elementHash.remove(key);
					
				} else if (key.toString().equalsIgnoreCase("name")) {
					elementHash.remove(key);
					
				} else if (key.toString().equalsIgnoreCase("description")) {
					mailtoLinks[count][0] = (String) elementHash.get(key);
					elementHash.remove(key);
				
				} else if (key.toString().equalsIgnoreCase("href")) {
					mailtoLinks[count][1] = (String) elementHash.get(key);
				}
			}
			
			count++;
		}
		
		return mailtoLinks;
	}
	
	public String[][] getServerImages() {
        log.debug("getServerImageList()");
		if (imageList != null) {
			return imageList;
		}
		
		Vector images = config.getChildElements("mediaSettings.images.imageList");
		String prototype = new String();
		imageList = (String[][]) Array.newInstance(prototype.getClass(), new int[]{images.size(), 4});
		
		Enumeration enumeration = images.elements();
		int count = 0;
		
		while (enumeration.hasMoreElements()) {
			Hashtable elementHash = (Hashtable) enumeration.nextElement();
			Enumeration enumeration2 = elementHash.keys();
			
			while (enumeration2.hasMoreElements()) {
				Object key = enumeration2.nextElement();
				// The value check runs before the key check, so any attribute whose value is
				// #DEFAULT or empty is dropped. A name or description dropped this way leaves its
				// cell null, and no bare, valueless attribute ever reaches the img tag.
				if (elementHash.get(key).toString().equalsIgnoreCase("#DEFAULT")) {
					elementHash.remove(key);
				} else if (elementHash.get(key).toString().equalsIgnoreCase("")) {
					elementHash.remove(key);
				}
				
				if (key.toString().equalsIgnoreCase("XMLID")) {
					elementHash.remove(key);

				} else if (key.toString().equalsIgnoreCase("name")) {
					imageList[count][0] = (String) elementHash.get(key);
                    elementHash.remove(key);

				} else if (key.toString().equalsIgnoreCase("description")) {
                    imageList[count][1] = (String) elementHash.get(key);
                    elementHash.remove(key);

				} else if (key.toString().equalsIgnoreCase("src")) {
					imageList[count][2] = (String) elementHash.get(key);
				}
			}
			
			// Example: remaining entries src=a.png and alt=x give <img src="a.png" alt="x">, with
			// the two attributes in Hashtable key order.
			elementHash.put("tag", "<img");
			imageList[count][3] = buildOpenTag(elementHash);
			count++;
		}
		
		return imageList;
	}

	/**
	 * Each of these three reads a different config path and converts its entries through
	 * parseWebdavs.
	 */
	public Vector getHyperlinkWebdavs() {
		return parseWebdavs(config.getChildElements("hyperlinks.webdav"));
	}
	
	public Vector getImageWebdavs() {
		return parseWebdavs(config.getChildElements("mediaSettings.images.webdav"));
	}
	
	public List getWebdavs() {
		return parseWebdavs(config.getChildElements("webdav"));
	}
	
	/**
	 * This parses a webdav structure taken from a config file.
	 * @param webdavs Vector of Hashtables.
	 */
	private Vector parseWebdavs(Vector webdavs) {
        // Builds one LinkTarget per entry that has a baseDir; an entry without one is skipped.
        try {
        	Vector webDavList = new Vector();
        	for (int i = 0; i < webdavs.size(); i++) {
			    String alias = null;
			    URL baseDir = null;
			    String defaultDir = null;
        	    String webDAVURL = null;
				String customDescription = null;
                String username = "";
                String password = "";
                String domain = "";
                boolean useMimeType = false;
				
                Hashtable webdavHash = (Hashtable)webdavs.get(i);
                Enumeration enumeration = webdavHash.keys();

                try {
                    while (enumeration.hasMoreElements()) {
                        Object key = enumeration.nextElement();

                        if (key.toString().equalsIgnoreCase("name")) {
                            alias = String.valueOf(webdavHash.get(key));
                            
                        } else if (key.toString().equalsIgnoreCase("baseDir")) {
                        	String url = String.valueOf(webdavHash.get(key));
                        	if (!url.endsWith("/"))
                        		url += "/";
                            // A malformed baseDir throws straight out of the key loop, so the rest
                            // of that entry is ignored and only that entry is skipped.
                            baseDir = new URL(url);
                            
                        } else if (key.toString().equalsIgnoreCase("defaultDir")) {
                            defaultDir = String.valueOf(webdavHash.get(key));
                            
                        } else if (key.toString().equalsIgnoreCase("username")) {
                            username = String.valueOf(webdavHash.get(key));

                        } else if (key.toString().equalsIgnoreCase("password")) {
                            password = String.valueOf(webdavHash.get(key));

                        } else if (key.toString().equalsIgnoreCase("webDAVBaseURL")) {
                        	webDAVURL = String.valueOf(webdavHash.get(key));
                        
                        } else if (key.toString().equalsIgnoreCase("customDescription")) {
                        	customDescription = String.valueOf(webdavHash.get(key));
                        	
                        } else if (key.toString().equalsIgnoreCase("useMimeType")) {
                        	// Parsing gives true only for the text true in any letter case;
                        	// anything else, or a missing key, leaves false.
                        	useMimeType = new Boolean(String.valueOf(webdavHash.get(key))).booleanValue();
                        	
                        } else if (key.toString().equalsIgnoreCase("domain")) {
                            domain = String.valueOf(webdavHash.get(key));
                        }
                    }

                    if (baseDir != null) {
                    	// Without a name, the base URL string serves as the alias.
                    	if (alias == null) alias = baseDir.toString();
                        webDavList.add(new LinkTarget(baseDir, defaultDir, alias, webDAVURL, customDescription, 
                                useMimeType, username, password, domain));
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            return webDavList;
        } catch (NoClassDefFoundError ex) {
            ex.printStackTrace();
            if ( !webdavErrorShown ) {
                JOptionPane.showMessageDialog(null, Languages.getString(257));
                webdavErrorShown = true;
            }
            return new Vector();
        }
	}
	
	/**
	 * This method is used get elements of a certain type which match a given child value
	 * @param elementName The type of elements to retrieve
	 * @param childValue The value that the child element must have in order to match; if empty, all elements of the type are returned
	 * @return A vector of hashtables, where each hashtable represents an element matching the given criteria
	 */
	public Vector getElementsMatching(String elementName, String childValue) {
		// childValue must not be null. An empty string means no filter, and any other value goes
		// to the reader's match by name.
		if (childValue.equals("")) {
			return getElements(elementName);
		} else {
			return config.getChildElementsByName(elementName, childValue);
		}
	}
	
  	/**
  	 * This method is used to get elements of a certain type
  	 * @param elementName The type of elements to retrieve
  	 * @return A vector of hash tables, where each hash table represents an element matching the given criteria
  	 */
  	public Vector getElements(String elementName) {
  		Vector elementList = new Vector();
		// The reader's Vector is returned as is.
		elementList = config.getChildElements(elementName);
		return elementList;
  	}
  	
  	/**
  	 * This method is used to get the value of a single occurring element
  	 * @param key the key which the lookup is done on
  	 * @return the attribute value at the given element
  	 */
  	public String getValue(String key) {
        return config.getAttributeValue(key);
  	}
  	
    /**
     * Get the text content of the given element.
     * 
     * @param key the element to read
     */
    public String getText (String key) {
        return config.getText(key);
    }

    
	/**
	 * This method is a private method used to compile the opening tag as seen in HTML.
	 * The "tag" entry gives the start of the tag, every other entry becomes an attribute,
	 * quoted unless its value is empty.
	 * @param elementHash the tag and its attributes
	 * @return the full opening tag
	 */
	private String buildOpenTag(Hashtable elementHash) {
		String openTag = "";
		// Starts with the tag text and a space. For example, tag <a with href=x and nowrap with an
		// empty value gives <a href="x" nowrap>.
		String compiledTag = elementHash.get("tag") + " ";
		
		Enumeration enumeration = elementHash.keys();
		while (enumeration.hasMoreElements()) {
			// Keys and values must be Strings, or these casts throw ClassCastException.
			String key = (String) enumeration.nextElement();
			if (!key.equals("tag")) {
				String value = (String)elementHash.get(key);
                char leftDelimiter = '"';
                char rightDelimiter = '"';
                if (!value.equals("")) {
                    value = leftDelimiter + value + rightDelimiter;
                    compiledTag += key + "=" + value + " ";
                } else {
                    compiledTag += key + " ";	
                }
			}
		}
		// trim drops the space after the last attribute, or after the tag itself when there are no
		// attributes, so a table holding only tag <a yields <a>.
		compiledTag = compiledTag.trim();
        compiledTag += ">";
		return compiledTag;
	} 
    
	/**
	 * Returns the text after charset= in the content value of the first head element that is a
	 * meta with http-equiv Content-Type, lowercased and trimmed; for example, text/html;
	 * Charset=UTF-8 gives utf-8. Returns null when no element matches.
	 */
	public String getCharset () {
		Vector headList = getElements("document.html.head");
		for (Enumeration iter = headList.elements(); iter.hasMoreElements();) {
			Hashtable elementHash = (Hashtable) iter.nextElement();
			Enumeration enumeration2 = elementHash.keys();
			// The flags are reset for each element, so all three conditions must hold on the same
			// element.
			boolean meta = false;
			boolean type = false;
			String encoding = null;
			while (enumeration2.hasMoreElements()) {
				Object key = enumeration2.nextElement();		
				if (key.toString().equalsIgnoreCase("xmlid") && elementHash.get(key).toString().equalsIgnoreCase("meta")) {
					meta=true;
				} else if (key.toString().equalsIgnoreCase("http-equiv") && elementHash.get(key).toString().equalsIgnoreCase("Content-Type")) {
					type=true;
				} else if (key.toString().equalsIgnoreCase("content") && (elementHash.get(key).toString().toLowerCase().indexOf("charset=") >= 0)) {
					String encval = elementHash.get(key).toString().toLowerCase();
					encoding = encval.substring(encval.indexOf("charset=")+"charset=".length()).trim();
				}
			}
			if (meta && type && encoding != null) {
				return encoding;
			}
		}
        
		return null;
	}

    /**
     * Get the node at the given path.
     */
    public Node getNode(String xPath) {
        return this.config.findNode(xPath);
    }

	public Node findNode(String parentTag, String childId) {
		return this.config.findNodeByName(parentTag, childId);
	}
}
