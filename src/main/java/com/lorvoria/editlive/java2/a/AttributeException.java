/*
 * Checked exception with no members of its own; only its type tells it apart.
 */
package com.lorvoria.editlive.java2.a;

public class AttributeException
    extends Exception
{

}
