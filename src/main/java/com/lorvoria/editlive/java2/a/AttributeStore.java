/*
 * Abstract contract for a store of named string attributes: list, test, read and write by name.
 * Read and write failures are reported as separate checked exceptions.
 */
package com.lorvoria.editlive.java2.a;

import java.util.Enumeration;

public abstract class AttributeStore
{

    public abstract Enumeration listAttributes() throws AttributeReadException;

    public abstract boolean hasAttribute(String attributeName) throws AttributeReadException;

    public abstract String getAttribute(String attibuteName) throws AttributeReadException;

    public abstract void setAttribute(String attributeName, String value) throws AttributeWriteException;
    
    /**
     * Unlike the other methods, this one declares no checked exception.
     */
    public abstract int getAttributeSize(String attibuteName);
}
