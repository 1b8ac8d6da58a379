package com.lorvoria.editlive.java2.editor.xml.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xs.psvi.XSAttributeUse;
import org.apache.xerces.impl.xs.psvi.XSComplexTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSConstants;
import org.apache.xerces.impl.xs.psvi.XSElementDeclaration;
import org.apache.xerces.impl.xs.psvi.XSModel;
import org.apache.xerces.impl.xs.psvi.XSModelGroup;
import org.apache.xerces.impl.xs.psvi.XSNamedMap;
import org.apache.xerces.impl.xs.psvi.XSObject;
import org.apache.xerces.impl.xs.psvi.XSObjectList;
import org.apache.xerces.impl.xs.psvi.XSParticle;
import org.apache.xerces.impl.xs.psvi.XSTerm;
import org.apache.xerces.impl.xs.psvi.XSTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSWildcard;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.lorvoria.editlive.java2.editor.xml.XmlFilter;

/**
 * Static helpers that check DOM children against an XML Schema content model, read through the
 * Xerces PSVI API. The checker is a nondeterministic automaton: every ParseState is one candidate
 * path. Ambiguity (minOccurs reached, choice branches, an all group being absent) is handled by
 * cloning the state, and a path ends simply by not being re-added to the work list.
 */
public class ElementNfa {

    /** The log for this class. */
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.ElementNFA");

    private ElementNfa() {
        // Can't instantiate, static class only
    }
        
    /**
     * This method returns a collection of all the Schema element definitions of 
     * element nodes that can be inserted before the current child of the parent
     * node.
     *
     * @param el The node which we're inserting the element before, can be null
     * which indicates last insertion point.
     * @param parent The parent element all children of which must match the type
     * of declaration.
     * @param declaration The schema element declaration of the parent node.
     * @return Collection of XSElements that can be inserted.
     */
    public static Collection getInsertableElements(Element el, Node parent, XSElementDeclaration declaration) {
        return searchStates(el, parent, declaration, null, null, ELEMENT_SEARCH);
    }

    /**
     * el must not be null. Its previous element sibling becomes the target and el itself is
     * ignored during the walk. When el has no previous element sibling, the target is null.
     */
    public static Collection getInsertableElementsAfter(Element el, Node parent, XSElementDeclaration declaration) {
        Node currentChild = el.getPreviousSibling();
        while (currentChild != null && currentChild.getNodeType() != Node.ELEMENT_NODE)
            currentChild = currentChild.getPreviousSibling();
        return searchStates((Element) currentChild, parent, declaration, null, el, ELEMENT_SEARCH);
    }
       
    // Search modes.
    private static final int ELEMENT_SEARCH = 0;
    /**
     * ELEMENT_SEARCH walks each path up to the target child, then reruns the surviving states in
     * RESULT_GATHER, which collects allowedElements. SEARCH_FAILURE stops after the walk and
     * returns the raw ParseState objects. UNDO_OPT takes the given states and keeps matching as in
     * search mode, but without stopping at a target.
     */
    private static final int RESULT_GATHER = 1;
    private static final int SEARCH_FAILURE = 2;
    private static final int UNDO_OPT = 3;

    /**
     * Runs the state machine over the children of the parent node in the given
     * search mode.
     */
    private static Collection searchStates(Element currentChild, 
            Node parent, 
            XSElementDeclaration declaration,
            List states,
            Element stateIgnoreElement,
            int mode) {

        // UNDO_OPT is switched into search mode further down, after the given states are taken as
        // the work list.
        boolean searchMode = (mode == ELEMENT_SEARCH ||  mode == SEARCH_FAILURE);

        if (declaration == null) {

            // Return an empty set.
            log.debug("Declaration is null, returning empty set.");
            return new HashSet(1);
        }

        if (declaration.getTypeDefinition() instanceof XSComplexTypeDefinition) {

            XSComplexTypeDefinition type = (XSComplexTypeDefinition) declaration.getTypeDefinition();
            List successStates = new LinkedList();

            List activeStates;

            // Process results from element search.
            if (searchMode) {

                if (log.isDebugEnabled()) {
                    log.debug("Searching for: " + currentChild);
                    log.debug("Will ignore: " + stateIgnoreElement);
                }

                activeStates = new LinkedList();

                ParseState state = new ParseState();

                // Get the top level model group, that keeps things nice and clean.

                state.pushParticle(type.getParticle());

                state.particleCount = 0;   // Dummy initial value.
                state.position = 0; // Dummy initial value.
                // The first child may be text; such nodes are stepped over before any matching.
                state.currentChild = parent.getFirstChild();
                activeStates.add(0, state);

            } else {
                // The caller's list is used as the work list and is emptied as states are taken
                // from it, so it holds nothing useful afterwards.
                activeStates = states;
                successStates = new LinkedList();
            }

            if (mode == UNDO_OPT) {
                log.debug("In all group mode.");
                searchMode = true;
            }

            log.debug("Search mode: " + searchMode);
            log.debug("State count: " + activeStates.size());

            while(activeStates.size() > 0) {

                // Taking from the end while re-queued states are appended makes the walk depth
                // first: a state that is put back is normally the next one taken.
                ParseState state = (ParseState) activeStates.remove(activeStates.size() - 1);
                
                log.debug("Start iteration.  State: " + state + "   Remaining states: " + activeStates.size());

                // Lets a caller treat one child as absent. When a state reaches it, the child is
                // skipped without being matched against the content model.
                if (stateIgnoreElement != null) {
                    if (stateIgnoreElement == state.currentChild) {
                        log.debug("Node is considered invisible, ignoring.");
                        state.currentChild = state.currentChild.getNextSibling();
                    }
                }

                // Check to see that the current element to search for is available at the 
                // same point currChild is at.
                if (searchMode && (!(mode == UNDO_OPT)) && (currentChild == null || state.currentChild == currentChild)) {
                    
                    log.debug("In search mode, el=" + currentChild + "  currChild=" + state.currentChild + "   This state has found it's target, moving state to result mode.");

                    // Reaching the node is not enough. The state only stops here when its current
                    // particle is an element declaration that accepts the target; otherwise it
                    // keeps expanding groups until it does.
                    if (state.particle == null || currentChild == null || ((state.particle.getTerm() instanceof XSElementDeclaration) &&
                            XmlFilter.matchesElement(currentChild, (XSElementDeclaration) state.particle.getTerm()))) {

                        // These states must be added to the successStates variable as this is a specific
                        // case where we're inserting a node in the middle of a list of nodes.
                        if (state.particle != null && (state.particle.getTerm() instanceof XSElementDeclaration) && XmlFilter.matchesElement(currentChild, (XSElementDeclaration) state.particle.getTerm())) {
                            // If the particle has already been used maxOccurs times, it is closed
                            // and the state is moved past the target, so result gathering
                            // continues from the following sibling.
                            if (!state.particle.getMaxOccursUnbounded() && state.particleCount >= state.particle.getMaxOccurs()) {
                                log.debug("We've seen max number of occurances.  Popping particle and moving to next node.");
                                state.popParticle();
                                state.currentChild = state.currentChild.getNextSibling();
                            }
                        }

                        successStates.add(state);
                        continue;
                    }

                    // Otherwise the state is processed further below.
                    log.debug("Could not match element declaration with node, continuing until declaration matches.");
                }

                // The end of possible states has been reached.  Only successful if
                // currNode is null aswell.
                if (state.currentChild == null && state.particle == null) {
                    log.debug("End of possible states reached.  Considering successful.");
                    successStates.add(state);
                    continue;
                }

                // No particle left but children remain, so this state is dropped.
                if (state.particle == null) {

                    log.debug("End of possible states reached.  currChild: " + state.currentChild + "  particle: " + state.particle);

                    continue;
                }

                // If node is not an element, ignore it by moving to the next node.
                if (state.currentChild != null && state.currentChild.getNodeType() != Node.ELEMENT_NODE) {

                    log.debug("Current child is not an element. Moving to next node.");

                    state.currentChild = (Node) state.currentChild.getNextSibling();
                    activeStates.add(state);
                    continue;

                }

                // For a group, particleCount counts completed passes: a sequence increments it at
                // its end, and a choice increments it before entering a branch. So this check also
                // closes groups. Example: a sequence with maxOccurs 1 finishes its first pass with
                // count 1, and 1 >= 1 pops it.
                if ((!state.particle.getMaxOccursUnbounded()) && state.particleCount >= state.particle.getMaxOccurs()) {
                    log.debug("We've seen max number of occurances.  Popping particle and readding to state list.");
                    state.popParticle();
                    activeStates.add(state);
                    continue;
                }

                XSTerm term = state.particle.getTerm();

                if (term instanceof XSElementDeclaration) {

                    log.debug("Term is an element declaration.");

                    XSElementDeclaration studentElem = (XSElementDeclaration) term;

                    // The current node matches the type of the currently expected node
                    // so lets move to the next particle and lets see if this works.
                    if (XmlFilter.matchesElement(state.currentChild, studentElem)) {

                        log.debug("Node matches declaration.");

                        if (searchMode) {

                            log.debug("Continuing to parse state.");
                            activeStates.add(state);
                            state.particleCount++;
                            state.currentChild = (Node) state.currentChild.getNextSibling();

                        } else {

                            // This is the most complex case, we can't just have a boolean for each state
                            // to keep track of whether following the current node will result in success
                            // but must instead answer this question for every single state.
                            log.debug("Not in search mode.");

                            // Counted before cloning, so state2 also includes this occurrence.
                            state.particleCount++;

                            ParseState state2 = (ParseState) state.clone();

                            // Check whether we can insert this type of node now with the rest of the
                            // state set paralled to the node that matches.
                            canInsert(state, studentElem, successStates, activeStates, currentChild);

                            // Only at the target is the state walked past it and re-queued. Remove
                            // then add moves it to the end, so it is taken next and appears in
                            // activeStates only once, whatever canInsert put there.
                            if (currentChild == state.currentChild) {
                                log.debug("Node is the current child node in question, moving to next node.");

                                state.currentChild = (Node) state.currentChild.getNextSibling();
                                activeStates.remove(state);
                                activeStates.add(state);
                            } else {

                                log.debug("Adding state to success states.");

                                // Away from the target, the path is kept as a success as it
                                // stands. state2, taken before canInsert ran, closes the particle
                                // instead and records the element as allowed. This covers the case
                                // where the current node belongs to a later particle.
                                activeStates.remove(state);
                                successStates.add(state);

                                // Only fork when the element hasn't been marked as
                                // an allowed element already.
                                if (!state.allowedElements.contains(term)) {

                                    log.debug("Considering case where node doesn't match and that the matched node is from a later iteration.");

                                    state2.popParticle();
                                    state2.allowedElements.add(term);
                                    activeStates.add(state2);
                                }
                            }
                        }
                        
                        // The particle may have been popped above, so we explicitly do a null check.
                        if (state.particle != null && state.particleCount >= state.particle.getMinOccurs()) {

                            log.debug("Reached minimum occurances, forking state.  This state continues to look for the current type of element, the other state pops the particle.");

                            ParseState state2 = (ParseState) state.clone();

                            // The latter state is allowed to add this element as an allowed
                            // element so we add it.
                            if (mode == UNDO_OPT) {
                                // In UNDO_OPT the closing branch marks the element as allowed only
                                // when the particle can take more than its minimum, e.g. minOccurs
                                // 1 and maxOccurs 2.
                                if (state.particle.getMinOccurs() < state.particle.getMaxOccurs() || state.particle.getMaxOccursUnbounded()) {
                                    state2.allowedElements.add(term);
                                }
                            }

                            state2.popParticle();

                            activeStates.add(state2);
                        }

                    } else {

                        // canInsert is only tried while another occurrence would fit under
                        // maxOccurs. In search mode an optional element not yet seen is closed and
                        // the state re-queued.
                        if (!searchMode && (state.particleCount < state.particle.getMaxOccurs() || state.particle.getMaxOccursUnbounded() == true)) {
                            log.debug("Not in search mode.  Haven't reached maximum occurances yet.");
                            canInsert(state, studentElem, successStates, activeStates, currentChild);
                        } else if (searchMode && state.particleCount == 0 && state.particle.getMinOccurs() == 0) {
                            state.popParticle();
                            activeStates.add(state);
                        }

                    }

                } else if (term instanceof XSModelGroup) {

                    log.debug("Term is a model group.");

                    XSModelGroup group = (XSModelGroup) term;

                    XSObjectList particles = (XSObjectList) group.getParticles();

                    // In search mode an optional sequence or choice not yet entered may also be
                    // absent, so a copy that closes it is queued as well.
                    if (searchMode && state.particleCount == 0 && state.position == 0 && state.particle.getMinOccurs() == 0 && group.getCompositor() != XSModelGroup.COMPOSITOR_ALL) {
                        ParseState state2 = (ParseState) state.clone();
                        state2.popParticle();
                        activeStates.add(state2);
                    }

                    switch(group.getCompositor()) {

                        case XSModelGroup.COMPOSITOR_SEQUENCE:

                            log.debug("Group is type sequence.");
                            // position is the index of the next particle to enter. Example with
                            // three particles: positions 0, 1 and 2 push items 0, 1 and 2, each
                            // push saving the incremented position. Back at position 3 the pass is
                            // complete, so particleCount rises and position wraps to 0 for a
                            // possible next pass.
                            if (state.position >= particles.getLength()) {

                                log.debug("Reached end of sequence.  Increment particle count and readd.");

                                // We've reached the end of the sequence so we should increment
                                // the minOccurs, set position to 0 and readd to state list.
                                state.particleCount++;
                                state.position = 0;
                                activeStates.add(state);

                            } else {

                                log.debug("Haven't reached end of sequence, moving to next particle in sequence.");

                                // We haven't reached the end of the sequence yet.
                                state.position++;
                                // Incremented before the push, so the saved level resumes at the
                                // following particle when this one is popped.
                                state.pushParticle((XSParticle) particles.item(state.position - 1));
                                activeStates.add(state);
                            }

                            break;

                        case XSModelGroup.COMPOSITOR_ALL:

                            log.debug("Group is type all");
                            // position is still 0 only on the first visit, so the fork that treats
                            // the whole all group as absent is made once.
                            if (state.position == 0) {

                                log.debug("At start of all group.  Investigate case where none are present.");

                                // We can reach here from state 1 and still have minOccurs still equal to 0
                                // so we have to investigate that branch as well.
                                ParseState state2 = (ParseState) state.clone();
                                state2.popParticle();
                                activeStates.add(state2);
                            }

                            // This state has reached the all list
                            log.debug("Check if all elements in ALL are present.");

                            // Iterate through the list of elements in an all group to see
                            // if we can find a match in which case we increment minOccurs
                            // of all and keep searching for an element until we reach the
                            // end of the list.
                            List allElements = new LinkedList();
                            for(int i = 0; i < particles.getLength(); i++) {
                                allElements.add(particles.item(i));
                            }

                            while(allElements.size() > 0) {

                                boolean elementFound = false;
                                Iterator itemIter = allElements.iterator();

                                while(itemIter.hasNext()) {

                                    // Every particle of an all group is cast to an element
                                    // declaration; in XML Schema 1.0 an all group may contain only
                                    // element particles.
                                    XSElementDeclaration allObjectDeclaration = (XSElementDeclaration) ((XSParticle) itemIter.next()).getTerm();

                                    // Matching is greedy and order-free. Each child is compared
                                    // with every remaining declaration, and a matched declaration
                                    // is removed so it is used at most once.
                                    if (XmlFilter.matchesElement(state.currentChild, allObjectDeclaration)) {
                                        elementFound = true;
                                        state.position++;
                                        state.currentChild = (Node) state.currentChild.getNextSibling();

                                        while (state.currentChild != null && state.currentChild.getNodeType() != Node.ELEMENT_NODE) {
                                            state.currentChild = (Node) state.currentChild.getNextSibling();
                                        }

                                        itemIter.remove();
                                        break;
                                    }
                                }

                                // On the first unmatched child, or at the end of the children,
                                // every declaration still unused is recorded as insertable. The
                                // whole group is then closed at once.
                                if (!elementFound || state.currentChild == null) {
                                    itemIter = allElements.iterator();
                                    while(itemIter.hasNext()) {
                                        state.allowedElements.add(((XSParticle) itemIter.next()).getTerm());
                                    }
                                    break;
                                }
                            }

                            state.popParticle();
                            activeStates.add(state);
                            break;

                        case XSModelGroup.COMPOSITOR_CHOICE:

                            log.debug("Group is type choice.  Add states for each option.");
                            for(int i = 0; i < particles.getLength(); i++) {
                                // One clone per branch. The original state is not re-added, so the
                                // choice itself is replaced by its branches.
                                ParseState state2 = (ParseState) state.clone();
                                // Incremented before the push, so the choice's pass is stored on
                                // the stack and seen by the maxOccurs check when the branch is
                                // popped.
                                state2.particleCount++;
                                state2.pushParticle((XSParticle) particles.item(i));

                                // Checked on the choice itself. The flag is set after pushParticle
                                // because the push resets it for the new level.
                                if (state.particle.getMaxOccursUnbounded()) {
                                    // We need to keep track of this for a special case in canInsert().
                                    state2.unboundedChoiceBranch = true;
                                }

                                activeStates.add(state2);
                            }

                            break;

                        default:

                            log.debug("Invalid XSModelGroup Compositor.");
                            // Returns at once, discarding every other pending path.
                            return new HashSet(1);
                    }

                } else if (term instanceof XSWildcard) {

                    // Not re-added, so any path meeting a wildcard ends here.
                    log.debug("Found wildcard, discarding state.");

                } else {

                    log.debug("Invalid XSTerm: " + term.getClass());
                    // Callers receive null here rather than an empty collection.
                    return null;
                }
            }

            log.debug("Exited while.");

            switch(mode) {

                case ELEMENT_SEARCH:
                    // We've found all the nodes that can exist before the current node.
                    // Now we find find all the nodes that can exist after the current
                    // node.

                    log.debug("In search mode, moving to result mode.");

                    // The states stopped at the target become the starting work list of the gather
                    // pass.
                    return searchStates(currentChild, parent, declaration, successStates, stateIgnoreElement, RESULT_GATHER);
                 
                case RESULT_GATHER:

                    Set stateSet = new HashSet();
                    Iterator iter = successStates.iterator();

                    while(iter.hasNext()) {
                        ParseState nextState = (ParseState) iter.next();
                        stateSet.addAll(nextState.allowedElements);
                    }

                    log.debug("In result mode, returning result: " + stateSet);

                    return stateSet;
                    
                case SEARCH_FAILURE:
                    // Returns the ParseState objects themselves, not element declarations;
                    // canDelete reads their particle and count.
                    return successStates;

                case UNDO_OPT:
                    return successStates;

                default:
                    log.error("Invalid mode: " + mode);
                    return new HashSet(1);
            }

        } else {

            log.debug("Not a complex type, no elements can be inserted.");
            return new HashSet(1);
        }
    }
        
    // Check whether we can insert a node of this element now with this
    // state set and still be schema valid.
    private static boolean canInsert(ParseState state,
            XSElementDeclaration lookingFor,
            Collection successStates, 
            Collection activeStates,
            Element currentChild) {

        // Decides whether lookingFor could be inserted where this state stands. It records the
        // element in allowedElements and moves the state into successStates or back into
        // activeStates. currentChild is the target node of the search.
        log.debug("CAN INSERT: " + lookingFor + "   state: " + state);

        if (state.currentChild == null || !XmlFilter.matchesElement(state.currentChild, lookingFor)) {

            if (state.currentChild != null) {

                log.debug("Current node does not match declaration.");

                Node prevChild = state.currentChild.getPreviousSibling();
                while (prevChild != null && prevChild.getNodeType() != Node.ELEMENT_NODE) {
                    prevChild = prevChild.getPreviousSibling();
                }

                // The state stands at the first element after the target, or at the first element
                // when the target is null. That is the gap being asked about, so the missing
                // element can go there.
                if (prevChild == currentChild) {

                    log.debug("Element appears to be missing, adding to allowed elements.");

                    // It appears that the currently examined node is missing here, that's
                    // fine as that's what we're looking for.  Jump out of this loop into
                    // the next one.
                    state.allowedElements.add(lookingFor);

                    // If this state is the branch of an unbounded choice then it doesn't matter
                    // that it doesn't match as it means we've found a grouping in the choice that
                    // holds the success nodes.
                    if (state.unboundedChoiceBranch) {

                        log.debug("Element child of unbounded choice.  Adding to success state");
                        successStates.add(state);

                    } else {

                        log.debug("Popping particle and returning to state list.");
                        state.popParticle();
                        activeStates.add(state);
                    }

                    return true;

                } 
            } else if (state.currentChild == null) {

                // The end of the element container appears to have been found.
                // Therefor we can add this node at the end.
                state.allowedElements.add(lookingFor);
                state.popParticle();
                successStates.add(state);
                return true;
            }

        } else if (state.currentChild != null) {

            if (state.particle.getMaxOccursUnbounded()) {

                // In the case of unbounded states the current node no matter how
                // many of them we see will always be valid for a schema.
                log.debug("Max states is unbounded so we must be able to insert another one of these nodes.");
                
                state.particleCount++;
                state.popParticle();
                state.allowedElements.add(lookingFor);
                successStates.add(state);

            } else {

                log.debug("Current child is not null.");

                // The most specific case, here we use the existing state machine
                // to check how far we can go forwards before we encounter a failure.
                // By that point we know what types of nodes we can insert here.
                int insertState = state.particleCount;
                Node currNode = state.currentChild.getNextSibling();

                // Skip any non-element nodes.
                while (currNode != null && currNode.getNodeType() != Node.ELEMENT_NODE) {

                    log.debug("Skipping...");

                    // Advance 
                    currNode = currNode.getNextSibling();
                }

                // Counts the run of further siblings of the same element. Example: particleCount
                // is 1 for the current node (already counted by the caller) and maxOccurs is 3.
                // One more matching sibling gives insertState 2, and 2 < 3 allows one more; two
                // more give 3, and nothing is allowed.
                while (currNode != null && XmlFilter.matchesElement(currNode, lookingFor)) {

                    log.debug("Searching.");

                    insertState++;

                    currNode = currNode.getNextSibling();

                    while (currNode != null && currNode.getNodeType() != Node.ELEMENT_NODE) {
                        log.debug("Skip again");
                        currNode = currNode.getNextSibling();
                    }
                }

                // This is ok if:
                // - The xsd:element is not matched by another element (EG for a parent xsd:sequence of N xsd:elements
                // we don't allow N xsd:elements to be added as below).
                // - This element insertion does not allow more than maxOccurs number of elements of this type
                // to be inserted.

                if ((currNode == null || !XmlFilter.matchesElement(currNode, lookingFor)) && (insertState < state.particle.getMaxOccurs() || state.particle.getMaxOccursUnbounded() == true)) {

                    log.debug("Can reach end of element sequence without exceeding max occurs.  Next element: " + currNode + "   Adding allowed element: " + lookingFor);
                    log.debug("Count: " + insertState + "   MaxOccurs: " + state.particle.getMaxOccurs());

                    state.allowedElements.add(lookingFor);
                    successStates.add(state);
                    return true;

                } else {

                    log.debug("Node can't be added:  next: " + currNode + "   " + insertState + "   " + state.particle.getMaxOccurs() + "   " + !XmlFilter.matchesElement(currNode, lookingFor));
                }
            }
        } 

        // Falling through here closes the particle and re-queues the state, so the walk tries the
        // node against the next particle.
        state.popParticle();
        activeStates.add(state);
        log.debug("Can't insert same type of node as maxOccurs would be exceeded or node doesn't match declaration.");

        return true;
    }

    /**
     * This method uses Xerces to determine what elements this element contains minOccurs
     * instances of including any in sequence and all elements.
     * 
     * @param declaration the schema element declaration to examine
     * @return a list of xsd:element definition, iterate in without assuming it's unique
     */
    public static List getRequiredElements(XSElementDeclaration declaration) {
            
        List reqElements = new LinkedList();

        // Bail out here if we've been passed a null element.
        if (declaration == null) {
            return reqElements;
        }

        XSTypeDefinition type = declaration.getTypeDefinition();

        // We only handle complex nodes, simple ones don't have elements within them.
        if (type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
            return reqElements;
        }

        XSComplexTypeDefinition complexType = (XSComplexTypeDefinition) type;

        ParseState state = new ParseState();

        // Get the top level model group, that keeps things nice and clean.
        state.particle = complexType.getParticle();

        // Walks the model once without looking at any DOM, pushing into groups and popping when
        // they are done. Each group is visited a single time whatever its own minOccurs. Choices
        // and wildcards add nothing, and an all group is read as a sequence. Example: sequence(a
        // minOccurs 2, b minOccurs 0) gives [a, a].
        while(state.particle != null) {

            XSTerm term = (XSTerm) state.particle.getTerm();

            log.debug("Term: " + term);

            if (term instanceof XSElementDeclaration) {

                log.debug("Term is an element declaration.");

                XSElementDeclaration studentElem = (XSElementDeclaration) term;

                // Repeated, so the list holds one entry per required occurrence.
                for(int i = 0; i < state.particle.getMinOccurs(); i++) {
                    reqElements.add(studentElem);
                }
                state.popParticle();

            } else if (term instanceof XSModelGroup) {

                log.debug("Term is a model group.");

                XSModelGroup group = (XSModelGroup) term;

                XSObjectList particles = (XSObjectList) group.getParticles();

                switch(group.getCompositor()) {

                    case XSModelGroup.COMPOSITOR_SEQUENCE:

                        log.debug("Group is type sequence.");
                        if (state.position >= particles.getLength()) {

                            log.debug("Reached end of sequence.  Increment particle count and readd.");
                            // We've reached the end of the sequence so we should increment
                            // the minOccurs, set position to 0 and readd to state list.
                            state.particleCount++;
                            state.position = 0;
                            state.popParticle();;

                        } else {

                            log.debug("Haven't reached end of sequence, moving to next particle in sequence.");
                            // We haven't reached the end of the sequence yet.
                            state.position++;
                            state.pushParticle((XSParticle) particles.item(state.position - 1));
                        }

                        break;

                    case XSModelGroup.COMPOSITOR_ALL:

                        log.debug("Group is type all.  Treat as a sequence.");

                        if (state.position >= particles.getLength()) {

                            log.debug("Reached end of sequence.  Increment particle count and readd.");
                            // We've reached the end of the sequence so we should increment
                            // the minOccurs, set position to 0 and readd to state list.
                            state.particleCount++;
                            state.position = 0;
                            state.popParticle();;

                        } else {

                            log.debug("Haven't reached end of sequence, moving to next particle in sequence.");
                            // We haven't reached the end of the sequence yet.
                            state.position++;
                            state.pushParticle((XSParticle) particles.item(state.position - 1));
                        }

                        break;

                    case XSModelGroup.COMPOSITOR_CHOICE:

                        log.debug("Group is type choice, ignoring.");
                        state.popParticle();
                        break;

                    default:

                        log.debug("Invalid XSModelGroup Compositor.");
                        state.popParticle();
                        break;
                }

            } else if (term instanceof XSWildcard) {

                log.debug("Found wildcard, ignoring.");
                state.popParticle();

            } else {

                log.debug("Invalid XSTerm: " + term.getClass());
                state.popParticle();
            }
        }

        return reqElements;
    }
    
    /**
     * Returns an empty list for a null declaration or a simple type. Otherwise it returns the
     * attribute uses of the complex type, in the order of getAttributeUses.
     */
    public static List getAttributeUses(final XSElementDeclaration declaration) {
        
        final List list = new LinkedList();
        // Bail out here if we've been passed a null element.
        if (declaration == null) {
            return list;
        }
        final XSTypeDefinition type = declaration.getTypeDefinition();

        // Only complex types have attribute uses.
        if (type instanceof XSComplexTypeDefinition) {
            final XSComplexTypeDefinition ct = (XSComplexTypeDefinition) type;
            final XSObjectList list2 = ct.getAttributeUses();
            for (int i = 0; i < list2.getLength(); i++) {
                list.add((XSAttributeUse) list2.item(i));
            }
        }
        return list;
    }

    /**
     * Non-element, non-attribute nodes are always deletable. An element is deletable if some path
     * through the parent's content model stops at it on an element particle whose count exceeds
     * minOccurs. The count includes the element and its matching siblings that follow.
     */
    public static boolean canDelete(final Node n, final XmlFilter xmlf) {
        switch (n.getNodeType()) {
            case Node.ELEMENT_NODE:
                final XSElementDeclaration decl;
                final XSElementDeclaration parentDecl;

                // Get the parent's element declaration.
                Node parent = n.getParentNode();
                parentDecl = xmlf.getElementDeclaration(parent);
                decl = xmlf.getElementDeclaration(n);

                // SEARCH_FAILURE returns the paths that stop at n. A null parent declaration
                // yields an empty set, so the result is false.
                final Collection states = searchStates((Element) n, n.getParentNode(), parentDecl, null, null, SEARCH_FAILURE);

                final Iterator iter = states.iterator();

                while (iter.hasNext()) {

                    final ParseState state = (ParseState) iter.next();

                    if (state.particle != null) {
                        if (state.particleCount > state.particle.getMinOccurs()) {
                            return true;
                        }
                    }

                    // Counts n itself and each following matching sibling; non-element nodes
                    // between them are skipped. The test is strict, so at least
                    // minOccurs remain after removal. Example: with minOccurs 1 and nothing
                    // counted before n, n plus one more sibling gives 2 > 1, which is deletable; n
                    // alone gives 1, which is not.
                    while (state.currentChild != null && XmlFilter.matchesElement(state.currentChild, decl)) {
                        state.particleCount++;
                        state.currentChild = (Node) state.currentChild.getNextSibling();
                        while (state.currentChild != null && state.currentChild.getNodeType() != Node.ELEMENT_NODE) {
                            state.currentChild = (Node) state.currentChild.getNextSibling();
                        }
                    }

                    if (state.particle != null) {
                        if (state.particleCount > state.particle.getMinOccurs()) {
                            return true;
                        }
                    }
                }
                return false;
            case Node.ATTRIBUTE_NODE:
                log.debug("Attribute node");
                final XSElementDeclaration ele = xmlf.getElementDeclaration(((Attr) n).getOwnerElement());
                final XSTypeDefinition type = ele.getTypeDefinition();
                if (type != null && type.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
                    final XSComplexTypeDefinition def = (XSComplexTypeDefinition) type;
                    if (def.getAttributeUses() != null) {
                        final XSObjectList list = def.getAttributeUses();
                        for (int i = 0; i < list.getLength(); ++i) {
                            final XSAttributeUse attr = (XSAttributeUse) list.item(i);
                            final String attrName = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                            if (attr.getAttrDeclaration().getName().equals(attrName)) {
                                return !attr.getRequired();
                            }
                        }
                    }
                }
                return true;
            default:
                return true;
        }      
    }
    
    /**
     * Collects the top-level element declarations from every XML Schema grammar in the pool, in
     * grammar order. A declaration returned by more than one grammar appears more than once.
     */
    public static Collection getSchemaComponents(final XMLGrammarPool pool) {
        final Collection result = new ArrayList();
        final Grammar[] grammars = pool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
        for (int i = 0; i < grammars.length; i++) {
            final XSGrammar grammar = (XSGrammar) grammars[i];
            final XSModel xsm = grammar.toXSModel();
            final XSNamedMap map = xsm.getComponents(XSConstants.ELEMENT_DECLARATION);
            for (int j = 0; j < map.getLength(); j++) {
                final XSObject obj = map.item(j);
                result.add(obj);
            }
        }
        return result;
    }
    
    /**
     * Finds the node before which a node should be inserted into another node.
     * @param childToInsert the node to insert
     * @param element the node to insert into
     * @param declaration the schema element declaration of element
     * @return the node found
     */
    public static Node findInsertionPoint(final Node childToInsert, final Node element, final XSElementDeclaration declaration) {
        if (declaration.getTypeDefinition() instanceof XSComplexTypeDefinition) {
            
            final XSComplexTypeDefinition type = (XSComplexTypeDefinition) declaration.getTypeDefinition();
            final ParseState state = new ParseState();
            
            if (element.getChildNodes().getLength() > 0) {
                state.currentChild = (Node) element.getChildNodes().item(0);
                
                // Starts at the first element child. With no children, currentChild stays null.
                while (state.currentChild != null && state.currentChild.getNodeType() != Node.ELEMENT_NODE)
                    state.currentChild = state.currentChild.getNextSibling();
            }
            
            state.particle = type.getParticle();
            
            // A single path with no forking. Element particles that do not accept childToInsert
            // consume their run of matching children. The first particle that accepts it returns
            // the child the path is standing on. Choices and wildcards are skipped whole, and an
            // all group is read as a sequence. null is returned when the match comes after the
            // last element child, when nothing matches, and for a simple type.
            while (state.particle != null) {
                
                final XSTerm term = (XSTerm) state.particle.getTerm();

                if (log.isDebugEnabled()) {
                    log.debug("Term: " + term);
                }
                
                if (term instanceof XSElementDeclaration) {

                    log.debug("Term is an element declaration.");

                    XSElementDeclaration studentElem = (XSElementDeclaration) term;
                    if (XmlFilter.matchesElement(childToInsert, studentElem))
                        return state.currentChild;
                    else {
                        while (XmlFilter.matchesElement(state.currentChild, studentElem)) {
                            state.currentChild = (Node) state.currentChild.getNextSibling();
                            
                            while (state.currentChild != null && state.currentChild.getNodeType() != Node.ELEMENT_NODE)
                                state.currentChild = (Node) state.currentChild.getNextSibling();
                        }
                        
                        if (log.isDebugEnabled()) {
                            log.debug("Curr child is now: " + state.currentChild);
                        }
                    }
                    
                    state.popParticle();

                } else if (term instanceof XSModelGroup) {

                    log.debug("Term is a model group.");
                    XSModelGroup group = (XSModelGroup) term;
                    XSObjectList particles = (XSObjectList) group.getParticles();
                    switch(group.getCompositor()) {

                        case XSModelGroup.COMPOSITOR_SEQUENCE:

                            log.debug("Group is type sequence.");
                            if (state.position >= particles.getLength()) {

                                log.debug("Reached end of sequence.  Increment particle count and readd.");
                                // We've reached the end of the sequence so we should increment
                                // the minOccurs, set position to 0 and readd to state list.
                                state.particleCount++;
                                state.position = 0;
                                state.popParticle();;

                            } else {

                                log.debug("Haven't reached end of sequence, moving to next particle in sequence.");
                                // We haven't reached the end of the sequence yet.
                                state.position++;
                                state.pushParticle((XSParticle) particles.item(state.position - 1));
                            }

                            break;

                        case XSModelGroup.COMPOSITOR_ALL:

                            log.debug("Group is type all.  Treat as a sequence.");

                            if (state.position >= particles.getLength()) {

                                log.debug("Reached end of sequence.  Increment particle count and readd.");
                                // We've reached the end of the sequence so we should increment
                                // the minOccurs, set position to 0 and readd to state list.
                                state.particleCount++;
                                state.position = 0;
                                state.popParticle();;

                            } else {

                                log.debug("Haven't reached end of sequence, moving to next particle in sequence.");
                                // We haven't reached the end of the sequence yet.
                                state.position++;
                                state.pushParticle((XSParticle) particles.item(state.position - 1));
                            }

                            break;

                        case XSModelGroup.COMPOSITOR_CHOICE:

                            log.debug("Group is type choice, ignoring.");
                            state.popParticle();
                            break;

                        default:

                            log.debug("Invalid XSModelGroup Compositor.");
                            state.popParticle();
                            break;
                    }

                } else if (term instanceof XSWildcard) {

                    log.debug("Found wildcard, ignoring.");
                    state.popParticle();

                } else {

                    log.debug("Invalid XSTerm: " + term.getClass());
                    state.popParticle();
                }
            }
        } else {
            log.error("Inserting into simple node type.");
            return null;
        }

        log.debug("Failed to find node.");
        return null;
    }
    
    /**
     * One path through the content model. particle is the term being matched, and particleCount is
     * how many times it has been matched (or, for a group, completed). position is the next index
     * inside a sequence, and currentChild is the next DOM sibling still to be consumed.
     */
    private static class ParseState implements Cloneable {        

        public int particleCount = 0;
        public XSParticle particle = null;
        public int position = 0;
        public Node currentChild = null;
        /**
         * Set only on the direct branches of a choice whose maxOccurs is unbounded. canInsert then
         * accepts a missing element as success instead of popping.
         */
        public boolean unboundedChoiceBranch = false;
        /**
         * Elements recorded as insertable at the point of interest. RESULT_GATHER unions these
         * sets over all successful states.
         */
        public Set allowedElements;
        public Set pushedParticles;
        public Object unusedSpare = null;
        /**
         * Index 0 is the top of the stack; pushParticle inserts there and popParticle removes from
         * there.
         */
        private List stack;

        public ParseState() {
            allowedElements = new HashSet();
            pushedParticles = new HashSet();
            stack = new LinkedList();
        }

        /**
         * Each fork must own its collections. The stack list and both sets are copied so that
         * pushes, pops and additions on one path never show in another. The SavedState entries
         * themselves are shared between clones; they are written once in pushParticle and
         * afterwards only read by popParticle.
         */
        public Object clone() {

            ParseState clone = new ParseState();

            clone.particleCount = particleCount;
            clone.particle = particle;
            clone.position = position;
            clone.currentChild = currentChild;
            clone.unboundedChoiceBranch = unboundedChoiceBranch;

            Iterator iter = stack.iterator();
            while(iter.hasNext()) {
                clone.stack.add(iter.next());
            }

            iter = allowedElements.iterator();
            while(iter.hasNext()) {
                clone.allowedElements.add(iter.next());
            }

            iter = pushedParticles.iterator();
            while(iter.hasNext()) {
                clone.pushedParticles.add(iter.next());
            }

            return clone;
        }

        /**
         * Saves the current level onto the stack before descending, so popParticle returns to the
         * enclosing group with its count, position and branch flag intact. When particle is null,
         * as on a fresh state, nothing is saved. Popping the top-level particle later then leaves
         * particle null, which callers treat as the end of the content model.
         */
        public void pushParticle(XSParticle particle) {

            if (this.particle != null) {

                SavedState savedState = new SavedState();

                savedState.particleCount = this.particleCount;
                savedState.particle = this.particle;
                savedState.position = this.position;
                savedState.unboundedChoiceBranch = this.unboundedChoiceBranch;
                savedState.allowedElements = this.pushedParticles;

                this.stack.add(0, savedState);
            }

            this.particle = particle;
            this.position = 0;
            this.particleCount = 0;
            this.unboundedChoiceBranch = false;
            this.pushedParticles = new HashSet();
        }

        /**
         * Restores the enclosing level. With an empty stack it clears particle, marking the whole
         * content model as finished. allowedElements is not part of a saved level, so it keeps
         * growing across pushes and pops for the life of the path.
         */
        public void popParticle() {

            if (this.stack.size() > 0) {

                SavedState savedState = (SavedState) this.stack.remove(0);
                this.particle = savedState.particle;
                this.particleCount = savedState.particleCount;
                this.position = savedState.position;
                this.unboundedChoiceBranch = savedState.unboundedChoiceBranch;
                this.pushedParticles = savedState.allowedElements;

            } else {
                this.particle = null;
                this.position = 0;
                this.particleCount = 0;
                this.unboundedChoiceBranch = false;
                this.pushedParticles = new HashSet();
            }
        }


        public String toString() {

            StringBuffer buffer = new StringBuffer();
            buffer.append("State->CurrNode: ");
            buffer.append(this.currentChild);
            buffer.append("  pos: ");
            buffer.append(this.position);
            buffer.append("  particleCount: ");
            buffer.append(this.particleCount);
            buffer.append("   Stack Size: ");
            buffer.append(this.stack.size());
            buffer.append(" Particle: ");
            buffer.append(this.particle);
            buffer.append(" Branch of unbounded choice: ");
            buffer.append(this.unboundedChoiceBranch);
            buffer.append(" Pushed particles: ");
            buffer.append(this.pushedParticles);

            return buffer.toString();
        }

        /**
         * Snapshot of one enclosing level. allowedElements here carries that level's
         * pushedParticles set (see pushParticle), not ParseState.allowedElements.
         */
        private static class SavedState {

            public int particleCount = 0;
            public int position = 0;
            public XSParticle particle = null;
            public boolean unboundedChoiceBranch = false;
            public Set allowedElements;

            public SavedState() {}
        }
    }

}
