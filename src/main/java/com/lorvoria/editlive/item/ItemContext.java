/*
 * Marker interface with no methods, passed to ExtendedItem.register.
 */
package com.lorvoria.editlive.item;

public interface ItemContext {
}
