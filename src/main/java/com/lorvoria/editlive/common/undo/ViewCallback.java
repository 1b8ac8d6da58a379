/*
 * Single-method hook that decides, from an array of user arguments, whether to allow an action.
 */
package com.lorvoria.editlive.common.undo;

public interface ViewCallback {

    boolean approve(Object[] userArgs);
}
