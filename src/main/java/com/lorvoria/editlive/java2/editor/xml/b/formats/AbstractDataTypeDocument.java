/*
 * Filters text typed into a Swing document so it fits an XML Schema simple type. The constructor
 * reads the type's whiteSpace facet, and insertString then normalizes each inserted character for
 * that mode. It hands the character, together with the text the document would hold if it were
 * accepted, to the subclass's acceptChar, and inserts only what was accepted in one call.
 * createDocument picks the subclass from the type's base type and otherwise returns a plain
 * DefaultStyledDocument.
 */
package com.lorvoria.editlive.java2.editor.xml.b.formats;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSTypeDefinition;

import com.lorvoria.editlive.java2.editor.xml.XmlFilter;

public abstract class AbstractDataTypeDocument extends DefaultStyledDocument {
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.validation.documents.AbstractDataTypeDocument");

    private XSSimpleTypeDefinition simpleType;
    // 0 = preserve, 1 = replace, 2 = collapse
    private short whiteSpace = 0;

    protected AbstractDataTypeDocument(XSSimpleTypeDefinition simpleType) {
        this.simpleType = simpleType;

        // whiteSpace facet
        if (hasFacet((short) 16)) {
            String s = getFacetValue((short) 16);
            // Facet values are compared ignoring case; an unknown value leaves the default
            // preserve mode.
            if (s.equalsIgnoreCase("preserve")) {
                whiteSpace = 0;
            }
            else if (s.equalsIgnoreCase("replace")) {
                whiteSpace = 1;
            }
            else if (s.equalsIgnoreCase("collapse")) {
                whiteSpace = 2;
            }
        }
    }

    public XSSimpleTypeDefinition getSimpleType() {
        return simpleType;
    }

    public boolean hasFacet(short facetId) {
        return simpleType.isDefinedFacet(facetId);
    }

    public int getIntFacet(short facetId) {
        return Integer.parseInt(simpleType.getLexicalFacetValue(facetId));
    }

    public double getDoubleFacet(short facetId) {
        return Double.parseDouble(simpleType.getLexicalFacetValue(facetId));
    }

    public String getFacetValue(short facetId) {
        return simpleType.getLexicalFacetValue(facetId);
    }

    public boolean isValid(String type) {
        return XmlFilter.isDerivedFrom(getSimpleType(), type);
    }


    /**
     * Counts occurrences by restarting indexOf one past each match, e.g. '.' in "1.2.3" gives 2;
     * an empty string gives 0.
     */
    protected int countChar(char c, String s) {
        int count = 0;
        int start = 0;

        while (s.indexOf(c, start) >= 0) {
            count++;
            start = s.indexOf(c, start) + 1;
        }

        return count;
    }

    public void insertString(int offs, String str, AttributeSet a)
            throws BadLocationException {
        try {
            char[] chars = str.toCharArray();
            StringBuffer processedChars = new StringBuffer(chars.length);
            int lastCharIndex = 0;
            // A BadLocationException here, for an offset past the end, is rethrown to the caller
            // below with nothing inserted.
            String before = getText(0, offs);
            String after = "";
            after = getText(offs, getLength() - offs);

            for (int i = 0; i < chars.length; i++) {
                char currentChar = chars[i];
                // Under replace and collapse, tab, carriage return and line feed each become a
                // space before any other check.
                if (whiteSpace == 1 || whiteSpace == 2) {
                    if (currentChar == '\t' || currentChar == '\r' || currentChar == '\n') {
                        currentChar = ' ';
                    }
                }
                // Under collapse, a space that follows another space is dropped.
                if (whiteSpace == 2 && currentChar == ' ') {
                    try {
                        // With nothing accepted yet, the check looks at the document character
                        // before offs; at offset 0 that lookup throws, is logged, and the space is
                        // kept. Example under collapse: pasting "  b" after "a " drops both spaces
                        // and inserts "b".
                        if ((lastCharIndex <= 0 && getText(offs - 1, 1).charAt(0) == ' ') || (lastCharIndex > 0 && processedChars.charAt(lastCharIndex - 1) == ' ')) {
                            continue;
                        }
                    }
                    catch (BadLocationException e) {
                        log.trace("Failed to get character before inserted char.", e);
                    }
                }
                // The subclass judges the candidate text with this character placed after those
                // already accepted; a null answer drops the character silently.
                String acceptedString = acceptChar(currentChar, before + processedChars + currentChar + after);
                if (acceptedString != null) {
                    processedChars.append(acceptedString);
                    lastCharIndex = processedChars.length();
                }
            }
            // All accepted characters go to the superclass in one insertion, after every check has
            // run.
            super.insertString(offs, processedChars.toString(), a);
        } catch (BadLocationException e) {
            log.debug("Caught exception", e);
            throw e;
        } catch (Exception e) {
            // Other failures are logged and the insertion is abandoned without rethrowing.
            log.error("Failed to insert into document.", e);
        }
    }

    public abstract String acceptChar(char ch, String totalString);

    /**
     * String-derived types are tested first, then decimal, float and double, then anyURI; a null
     * or non-simple type falls through to a plain document.
     */
    public static StyledDocument createDocument(XSTypeDefinition type) {
        DefaultStyledDocument result = null;
        if (type != null && type instanceof XSSimpleTypeDefinition) {
            XSSimpleTypeDefinition simpleType = (XSSimpleTypeDefinition) type;

            if (XmlFilter.isDerivedFrom(simpleType, "string")) {
                result = new StringDataTypeDocument(simpleType);
            }
            else if (XmlFilter.isDerivedFrom(simpleType, "decimal") || XmlFilter.isDerivedFrom(simpleType, "float")
                    || XmlFilter.isDerivedFrom(simpleType, "double")) {
                result = new NumberDataTypeDocument(simpleType);
            }
            else if (XmlFilter.isDerivedFrom(simpleType, "anyURI")) {
                result = new AnyUriDataTypeDocument(simpleType);
            }
        }
        if (result == null) {
            result = new DefaultStyledDocument();
        }
        // A negative priority makes the document load synchronously.
        if (result instanceof AbstractDocument) {
            ((AbstractDocument) result).setAsynchronousLoadPriority(-1);
        }
        return result;
    }
}
