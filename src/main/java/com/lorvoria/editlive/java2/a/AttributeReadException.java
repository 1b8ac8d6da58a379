/*
 * Checked exception with no members, used by AttributeStore's read methods.
 */
package com.lorvoria.editlive.java2.a;

public class AttributeReadException extends Exception {}
