/*
 * Marker interface with no methods, added through ItemProvider.addListener.
 */
package com.lorvoria.editlive.item;

public interface ItemHandle {
}
