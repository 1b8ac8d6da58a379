/*
 * Checked exception with no members, thrown by AttributeStore.setAttribute.
 */
package com.lorvoria.editlive.java2.a;

public class AttributeWriteException extends Exception {}
