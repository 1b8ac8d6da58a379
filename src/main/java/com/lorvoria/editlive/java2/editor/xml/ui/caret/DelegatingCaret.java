/*
 * Presents an XmlCaret as a TableSelectionCaret. Every Caret call and every named-selection call
 * is forwarded unchanged to one private XmlCaret, so all dot, mark, blink and selection state
 * lives in that inner caret and none in the superclass. install must come first, because the inner
 * caret reaches its component only through what install stored, and calls such as selectAndScroll
 * need that component.
 */
package com.lorvoria.editlive.java2.editor.xml.ui.caret;

import java.awt.Graphics;
import java.awt.Point;
import java.util.List;

import javax.swing.event.ChangeListener;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

import com.lorvoria.editlive.java2.editor.table.TableSelectionCaret;

public class DelegatingCaret extends TableSelectionCaret implements Caret {

    /**
     * The sole holder of caret state; it is never reassigned after construction.
     */
    private XmlCaret caret = new XmlCaret();

    public DelegatingCaret() {
        super(null);
    }


    public void install(JTextComponent c) {
        this.caret.install(c);
    }

    public void deinstall(JTextComponent c) {
        this.caret.deinstall(c);
    }

    public void paint(Graphics g) {
        this.caret.paint(g);
    }

    public void addChangeListener(ChangeListener l) {
        // Field initializers run only after the superclass constructor returns, so a call made
        // during that constructor would find this field null; the check skips such a call instead
        // of throwing.
        if (this.caret != null) this.caret.addChangeListener(l);
    }

    public void removeChangeListener(ChangeListener l) {
        this.caret.removeChangeListener(l);
    }

    public boolean isVisible() {
        return caret.isVisible();
    }

    public void setVisible(boolean v) {
        caret.setVisible(v);
    }

    public boolean isSelectionVisible() {
        return caret.isSelectionVisible();
    }

    public void setSelectionVisible(boolean v) {
        caret.setSelectionVisible(v);
    }

    public void setMagicCaretPosition(Point p) {
        caret.setMagicCaretPosition(p);
    }

    public Point getMagicCaretPosition() {
        return caret.getMagicCaretPosition();
    }

    public void setBlinkRate(int rate) {
        caret.setBlinkRate(rate);
    }

    public int getBlinkRate() {
        return caret.getBlinkRate();
    }

    public int getDot() {
        return this.caret.getDot();
    }

    public int getMark() {
       return this.caret.getMark();
    }

    public void setDot(int offs) {
        this.caret.setDot(offs);
    }

    public void moveDot(int offs) {
        this.caret.moveDot(offs);
    }

    public void selectAndScroll(String name, int start, int end) {
        this.caret.selectAndScroll(name, start, end);
    }

    public List getSelections() {
        return this.caret.getSelections();
    }

    public void clearSelection() {
        this.caret.clearSelection();
    }
}
