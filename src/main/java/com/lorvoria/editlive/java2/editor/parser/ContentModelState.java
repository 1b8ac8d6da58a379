/*
 * Tracks a position inside a DTD content model while elements are matched against it one at a
 * time. Each state holds a ContentModel, a counter whose meaning depends on the model's type, and
 * a parent state to resume once this model is satisfied, so states form a chain from the innermost
 * group outward. advance returns a new chain for an accepted element or null when it is rejected,
 * and canEnd reports whether the chain may stop at this point. Reflection on ContentModel's
 * private val and valSet fields lets advance reset them before matching.
 */
package com.lorvoria.editlive.java2.editor.parser;

import java.lang.reflect.Field;

import javax.swing.text.html.parser.ContentModel;
import javax.swing.text.html.parser.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * The following class represents a state along the way.
 * You can ask what's the next valid Element or if you can
 * stop 
 */
 
class ContentModelState {
  
  private final static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.parser.ContentModelState");

  ContentModel model;

  /**
   * For ',' this counts the sequence members already passed, for '&' it is a bit mask of matched
   * members, and for '+' it is nonzero once at least one repetition was seen.
   */
  long consumed;

  /**
   * State to continue with after this model is satisfied; null marks the outermost model.
   */
  ContentModelState parent;

  private static Field valSetField;
  private static Field valField;
  static Class contentModelClass;
  
  static {
    // Each lookup is guarded separately so one missing field leaves the other usable; a failure
    // leaves that field null and is only logged.
    try {
      valSetField = (contentModelClass == null ? (contentModelClass = loadClass("javax.swing.text.html.parser.ContentModel")) : contentModelClass).getDeclaredField("valSet");
      valSetField.setAccessible(true);
    } catch (Exception e) { 
      log.error("Failed to retrieve valSet field from ContentModel.", e);
    }
    try {
      valField = (contentModelClass == null ? (contentModelClass = loadClass("javax.swing.text.html.parser.ContentModel")) : contentModelClass).getDeclaredField("val");
      valField.setAccessible(true);
    } catch (Exception e) { 
      log.error("Failed to retrieve val field from ContentModel.", e);
    }
  }
  
  public ContentModelState(ContentModel m) {
    this(m, null, 0);
  }

  
  ContentModelState(Object model, ContentModelState next) {
    this(model, next, 0);
  }

  ContentModelState(Object model, ContentModelState next, long continuation) {
    this.model = (ContentModel)model;
    parent = next;
    consumed = continuation;
  }

  /**
   * Gets the current ContentModel.
   * @return The current ContentModel.
   */
  public ContentModel getCurrentModel() {
    // Walks consumed links along the next chain, so consumed 2 returns model.next.next; a chain
    // shorter than consumed gives null.
    ContentModel m = model;
    for (int i = 0 ; i < consumed ; i++) {
      if (m.next == null) {
        return null;
      }
      m = m.next;
    }
    return m;
  }
  
  public boolean canEnd() {
    switch (model.type) {
      // A '+' group with no repetition yet may end only if its content can be empty; otherwise
      // control falls through to the optional cases and defers to the parent.
      case '+':
        if ((consumed == 0) && !model.empty()) {
          return false;
        }
      case '?':
      case '*':
        return (parent == null || parent.canEnd());
      case ',':
        // Skips the consumed members, then every remaining member must accept empty input; with
        // consumed 1 in (A, B?, C), B and C are checked and C blocks ending.
        ContentModel m = (ContentModel)model.content;
        for(int i = 0; i < consumed; i++) {
          m = m.next;
        }
        for (; m != null; m = m.next) {
          if (!m.empty()) {
            return false;
          }
        }
        return (parent == null || parent.canEnd());
      // An alternative may end as soon as any one branch can be empty.
      case '|':
        m = (ContentModel)model.content;
        for (; m != null; m = m.next) {
          if (m.empty()) {
            return (parent == null || parent.canEnd());
          }
        }
        return false;
      // Bit i of consumed marks member i as matched; with consumed 5 (binary 101) members 0 and 2
      // are skipped and any other non-empty member blocks ending.
      case '&': {
        int i = 0;
        for (ContentModel l = (ContentModel) model.content; l != null;
            l = l.next, i++) {
          if ((consumed & (1L << i)) == 0 && !l.empty()) {
            return false;
          }
        }
        return (parent == null || parent.canEnd());
      }
      // Any other type, such as a single-element leaf, cannot end here.
      default:
        return false;
    }
  }

  /**
   * Gets the possible first element.
   * @return the first element or <code>null</code>.
   */
  public Element firstElement() {
    // Sequences give the first element of the next unconsumed member; choice, optional, repeated
    // and '&' groups give null because no single element is required.
    switch (model.type) {
        case '+':
            return model.first();
        case ',':
            ContentModel m = (ContentModel)model.content;
            for (int i = 0; i < consumed; i++) {
                m = m.next;
            }
            return m.first();
        case '&':
        case '|':
        case '*':
        case '?':
            return null;
        default:
            return model.first();
    }
  }

  public ContentModelState advance(Object o) {
    try {
    // Nulls the val and valSet fields on this model, on o's content model and on a nested content
    // model before any first(o) or empty() call below; a failure is printed and matching still
    // continues.
    valSetField.set(model, null);
    if (((Element)o).getContent() != null)
      valSetField.set(((Element)o).getContent(), null);
    if ((model.content != null) && (model.content instanceof ContentModel))
      valSetField.set(model.content, null);
    } catch (Exception e) {
      System.err.println("Unable to clear ContentModel cache in ContentModelState");
      e.printStackTrace();
    }
    try {
      valField.set(model, null);
      if (((Element)o).getContent() != null)
        valField.set(((Element)o).getContent(), null);
      if ((model.content != null) && (model.content instanceof ContentModel))
        valField.set(model.content, null);
      } catch (Exception e) {
        System.err.println("Unable to clear ContentModel cache in ContentModelState");
        e.printStackTrace();
      }
    
    switch (model.type) {
        // Enters the first unmatched member that can start with o, with a continuation whose mask
        // adds that member's bit; consumed 0 and a match on member 1 gives a continuation with
        // consumed 2.
        case '&': {
            boolean allDone = true;
            int i = 0;
            for (ContentModel l = (ContentModel) model.content; l != null;
                 l = l.next, i++) {
                if ((consumed & (1L << i)) == 0) {
                    if (l.first(o)) {
                        return new ContentModelState(l,
                            new ContentModelState(model, parent,
                                consumed | (1L << i)))
                            .advance(o);
                    } else if (!l.empty()) {
                        allDone = false;
                    }
                }
            }
            // When no unmatched member is still required, o is offered to the enclosing state
            // instead.
            if (allDone) {
                if (parent != null) {
                    return parent.advance(o);
                } else {
                    return null;
                }
            }
            return null;
        }
        case '+':
            // Each accepted repetition pushes a continuation with consumed + 1, which later allows
            // ending or handing o to the parent.
            if (model.first(o)) {
                return new ContentModelState(model.content, new ContentModelState(model, parent, consumed + 1)).advance(o);
            }
            if (consumed != 0) {
                if (parent != null) {
                    return parent.advance(o);
                }
                return null;
            }
            return null;

        case '|':
            // The first branch that can start with o wins; later branches are not tried.
            for (ContentModel l = (ContentModel) model.content; l != null;
                 l = l.next) {
                if (l.first(o)) {
                    return new ContentModelState(l, parent).advance(o);
                }
            }
            return null;
        case ',':
            ContentModel m = (ContentModel) model.content;
            for(int i = 0; i < consumed; i++) {
              m = m.next;
            }
            // A member that can be empty is entered even if it cannot start with o, so the
            // recursive advance skips past it; for the last member no continuation of the sequence
            // is kept.
            if (m.first(o) || m.empty()) {
              if (m.next == null) {
                return new ContentModelState(m, parent).advance(o);
              }
              return new ContentModelState(m, new ContentModelState(model, parent, consumed + 1)).advance(o);
            }
            return null;
        case '*':
            if (model.first(o)) {
                // The repeated content continues with this same state, so any number of
                // repetitions may follow.
                return new ContentModelState(model.content, this).advance(o);
            }
            if (parent != null) {
                return parent.advance(o);
            }
            return null;

        case '?':
            if (model.first(o)) {
                // The optional content continues straight with the parent, allowing at most one
                // match.
                return new ContentModelState(model.content, parent).advance(o);
            }
            if (parent != null) {
                return parent.advance(o);
            }
            return null;
        default:
            // A leaf matches only the identical Element object. With no parent, an element that
            // has its own content model starts a fresh state for that model; otherwise matching
            // resumes at the parent, which may be null.
            if (model.content == o) {
                if (parent == null && o instanceof Element && ((Element)o).content != null) {
                  return new ContentModelState(((Element)o).content);
                }
                return parent;
            }
            return null;
    }
}
  
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
