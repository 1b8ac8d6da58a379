package com.lorvoria.editlive.java2.editor.views;

/**
 * Declare whether the object can stretch or shrink.
 */
public interface Stretchable {

    /**
     * Reports whether the object accepts more space than it would otherwise take.
     */
    public boolean canStretch(); 

    public boolean canShrink();
}
