package com.lorvoria.editlive.common;

/**
 * Marker interface with no members.
 */
public interface Marker {
}
