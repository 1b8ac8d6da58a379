package com.lorvoria.editlive.java2.editor.xml.b.formats;

import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;

/**
 * A string document, with length and maxLength, that refuses whitespace, which no URI holds.
 */
public class AnyUriDataTypeDocument extends StringDataTypeDocument {

    AnyUriDataTypeDocument(XSSimpleTypeDefinition simpleType) {
        super(simpleType);
    }


    public String acceptChar(char ch, String totalString) {
        if (Character.isWhitespace(ch)) {
            return null;
        }
        return super.acceptChar(ch, totalString);
    }


}
