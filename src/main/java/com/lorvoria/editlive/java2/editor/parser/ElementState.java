package com.lorvoria.editlive.java2.editor.parser;

import java.util.BitSet;

import javax.swing.text.html.parser.ContentModel;
import javax.swing.text.html.parser.DTDConstants;
import javax.swing.text.html.parser.Element;
import javax.swing.text.html.parser.TagElement;

/**
 * The following class represents a state along the way.
 * You can ask what's the next valid Element or if you can
 * stop.
 */

final class ElementState implements DTDConstants {

  TagElement tagElement;

  Element element;

  ContentModelState contentState;

  ElementState parent;

  BitSet inclusions;

  BitSet exclusions;

  boolean pending;

  boolean preformatted;

  ElementState(TagElement tag, ElementState parent) {
    this.tagElement = tag;
    this.element = tag.getElement();
    this.parent = parent;

    Element elem = tag.getElement();
    if (elem.getContent() != null) {
      this.contentState = new ContentModelState(elem.getContent());
    }
    // Inherit the enclosing state's inclusion and exclusion sets and its preformatted flag, so
    // rules set on an ancestor still apply to nested elements.
    if (parent != null) {
      inclusions = parent.inclusions;
      exclusions = parent.exclusions;
      preformatted = parent.preformatted;
    }
    if (tag.isPreformatted()) {
      preformatted = true;
    }
    if (elem.inclusions != null) {
      if (inclusions != null) {
        // The set may be shared with the parent, so it is cloned before OR-ing. This keeps the
        // element's own inclusions out of the parent's and siblings' sets.
        inclusions = (BitSet) inclusions.clone();
        inclusions.or(elem.inclusions);
      } else {
        // With no inherited set, the element's DTD set is used by reference and must not be
        // changed here.
        inclusions = elem.inclusions;
      }
    }
    if (elem.exclusions != null) {
      if (exclusions != null) {
        exclusions = (BitSet) exclusions.clone();
        exclusions.or(elem.exclusions);
      } else {
        exclusions = elem.exclusions;
      }
    }
  }

  /**
   * Gets the current first element.
   * @return The next (first) element or <code>null</code>.
   */
  public Element firstElement() {
    return contentState != null ? contentState.firstElement() : null;
  }

  /**
   * Gets the ContentModel.
   * @return The ContentModel or <code>null</code>.
   */
  public ContentModel getContentModel() {
    if (contentState == null) {
      return null;
    }
    return contentState.getCurrentModel();
  }

  /**
   * Returns true if the element with the given index is in the exclusion list
   */
  boolean isExcluded(int elemIndex) {
    return (exclusions != null && exclusions.get(elemIndex));
  }

  /**
   * Asks this state if elem is tolerable. If it is
   * it returns true and sets the new contentState
   * for elem. If it returns false the state is
   * unchanged.
   */
  boolean accepts(Element elem) {

    // check for exclusions

    if ((exclusions != null) && exclusions.get(elem.getIndex())) {
      return false;
    }

    // Exclusions are checked first, so they override both the content model and the inclusions.
    // ANY only applies when there is no content model.
    if (contentState != null) {
      ContentModelState newState =
          contentState.advance(elem);
      if (newState != null) {
        // contentState is replaced only on success, so a false result leaves this state as it was.
        contentState = newState;
        return true;
      }
    } else if (element.getType() == ANY) {
      return true;
    }

    // Last resort: an element the model rejects is still accepted if an inherited inclusion lists
    // it.
    return ((inclusions != null) && inclusions.get(elem.getIndex()));
  }

  boolean canEnd() {
    // With no content model, the element may close at any point.
    return ((contentState == null) || contentState.canEnd());
  }

  public String toString() {
    return (parent == null)
        ? "<" + tagElement.getElement().getName() + ">"
        : parent.toString() + " " + "<" + tagElement.getElement().getName() + ">";
  }

}
