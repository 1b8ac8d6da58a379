package com.lorvoria.editlive.common;

import javax.swing.text.html.HTML;

import com.lorvoria.editlive.java2.editor.parser.CustomTag;

/**
 * Encapsulates an Html Tag name and its associated values
 */
public class EditorTag {

    private String tagName;
    private int flag;
    private String value;
    private Object data;
    private HTML.Tag htmlTag;

    /**
     * Constructor
     * @param tagName the tag' name
     * @param flag the flag
     * @param value the value
     * @param data the data
     */
    public EditorTag(String tagName, int flag, String value, Object data) {
        this.tagName = tagName;
        this.flag = flag;
        this.value = value;
        this.data = data;
        // A flag of exactly 1 is passed as true to CustomTag.forName. Any other flag is passed as
        // false.
        htmlTag = CustomTag.forName(tagName, flag == 1);
    }

    /**
     * @return the tag' name
     */
    public String getTagName() {
        return this.tagName;
    }

    /**
     * @return the flag
     */
    public int getFlag() {
        return this.flag;
    }

    /**
     * @return the tag' value
     */
    public String getValue() {
        return this.value;
    }

    /**
     * @return the data
     */
    public Object getData() {
        return this.data;
    }

    /**
     * @return the hashcode of the htmltag
     */
    public int hashCode() {
        return htmlTag.hashCode();
    }

    public boolean equals(Object obj) {
        return obj instanceof EditorTag && htmlTag == ((EditorTag) obj).htmlTag;
    }
}
