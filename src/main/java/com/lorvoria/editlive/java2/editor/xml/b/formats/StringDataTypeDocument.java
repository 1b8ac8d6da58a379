package com.lorvoria.editlive.java2.editor.xml.b.formats;

import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;

/**
 * Filters typed text for string-derived types by length, using the larger of the length and
 * maxLength facets as the limit.
 */
public class StringDataTypeDocument extends AbstractDataTypeDocument {
    private int maxLength = -1;

    StringDataTypeDocument(XSSimpleTypeDefinition simpleType) {
        super(simpleType);

        // length facet
        if (hasFacet((short) 1)) {
            maxLength = getIntFacet((short) 1);
        }

        // maxLength facet
        if (hasFacet((short) 4)){
            maxLength = Math.max(maxLength, getIntFacet((short) 4));
        }
    }


    public String acceptChar(char ch, String totalString) {
        // With a limit of 3, typing "d" after "abc" gives length 4 and is refused; a space is
        // refused whenever the candidate text begins with a space.
        if (maxLength >= 0 && totalString.length() > maxLength) {
            return null;
        }
        if (ch == ' ' && totalString.charAt(0) == ' ') {
            return null;
        }
        return String.valueOf(ch);
    }


}
