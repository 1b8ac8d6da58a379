/*
 * Picks the Swing View that renders each element of an HTML document. create first checks the
 * command handler's editor-tool map, which links an element name (or, for inline elements, an
 * attribute key) to a tag whose value names a View class. That class is loaded and built by
 * reflection. If no mapping applies, or building it fails, a fixed chain of tag checks picks the
 * editor's own views for body, images, blocks, paragraphs, tables, lists, math and image maps.
 * Anything left over goes to HTMLEditorKit.HTMLFactory. The handler given to the constructor is
 * passed on to several of those views.
 */
package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorTag;
import com.lorvoria.editlive.java2.editor.views.AnchorView;
import com.lorvoria.editlive.java2.editor.views.DecoratedBlockView;
import com.lorvoria.editlive.java2.editor.views.HRuleView;
import com.lorvoria.editlive.java2.editor.views.ImageTagView;
import com.lorvoria.editlive.java2.editor.views.MathMLView;
import com.lorvoria.editlive.java2.editor.views.RowParagraphView;
import com.lorvoria.editlive.java2.editor.views.ViewportFitBoxView;
import com.lorvoria.editlive.java2.editor.views.ZeroSpanView;
import com.lorvoria.editlive.java2.editor.views.list.ListView;
import com.lorvoria.editlive.java2.editor.views.table.CellView;
import com.lorvoria.editlive.java2.editor.views.table.RowView;
import com.lorvoria.editlive.java2.editor.views.table.TableView;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A view factory that honours specified view implementation classes.
 */
public class CustomViewFactory extends HTMLEditorKit.HTMLFactory
{
    /**
     * Commons logger.
     */
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.LorvoriaViewFactory");

    /**
     * The command handler.
     */
    private EditorCommandHandler commandHandler;

	/**
	 * Constructor.
	 */
	public CustomViewFactory(EditorCommandHandler theCommandHandler)
	{
		commandHandler = theCommandHandler;
	}

	/**
	 * Creates a view from an element.
	 */
	public View create(Element e)
	{
		// NameAttribute holds the element's tag, an HTML.Tag for standard HTML; an element without
		// one skips every check below and goes straight to the superclass.
		Object attr = e.getAttributes().getAttribute(AttributeSet.NameAttribute);
        if(attr != null)
        {
            // can we find an alias for this element?
            Map tools = commandHandler.getEditorTools();
            // An empty tool map skips the whole alias lookup, so only the built-in checks apply.
            if(tools.size() > 0)
            {
                EditorTag tag = (EditorTag) tools.get(attr);
                // The attribute search runs only for inline HTML.Tag elements that have no direct
                // entry; the first entry with flag 0 that appears as an attribute wins, in the
                // map's iteration order.
                if(tag == null && attr instanceof javax.swing.text.html.HTML.Tag && !((javax.swing.text.html.HTML.Tag) attr).isBlock())
                {
                    //we have an inline element that doesn't have an alias but does it have an alias as an attribute
                    Iterator iter = tools.keySet().iterator();
                    while(iter.hasNext())
                    {
                        Object key = iter.next();
                        EditorTag editorTag = (EditorTag) tools.get(key);
                        if(editorTag.getFlag() == 0 && e.getAttributes().getAttribute(key) != null)
                        {
                            tag = editorTag;
                            break;
                        }
                    }
                }

                if(tag != null)
                {
                    String className = tag.getValue();

                    try
                    {
                        Class c = Class.forName(className);

                        // The View class object is cached lazily in a static field; a named class
                        // that is not a View is ignored without logging, and the built-in checks
                        // then decide.
                        if((viewClass == null ? viewClass = classForName("javax.swing.text.View") : viewClass).isAssignableFrom(c))
                        {
                            try
                            {
                                // The (Element, Object) constructor is preferred, with
                                // tag.getData() as the second argument; getConstructor throws
                                // NoSuchMethodException when it is absent, which leads to the
                                // one-argument attempt below.
                                Constructor cons = c.getConstructor(new Class[] {elementClass == null ? elementClass = classForName("javax.swing.text.Element") : elementClass,
                                                                                 objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass});
                                if(cons != null)
                                {
                                    return (View) cons.newInstance(new Object[] {e, tag.getData()});
                                }
                            }
                            catch(NoSuchMethodException ex)
                            {
                                // If the one-argument constructor is also absent, this call throws
                                // again; the outer catch logs it and the built-in checks run.
                                Constructor cons = c.getConstructor(new Class[] {elementClass == null ? elementClass = classForName("javax.swing.text.Element") : elementClass});
                                if(cons != null)
                                {
                                    return (View) cons.newInstance(new Object[] {e});
                                }
                                else
                                    log.error("Failed to use custom view as it does not have a constructor which accepts an Element or an Element and an Object.");
                            }
                            catch(Exception ex)
                            {
                                // Failures while instantiating, such as a constructor that throws,
                                // are logged, and the element falls through to the built-in views.
                                log.error("Failed to create custom view.", ex);
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        log.error("Failed to create custom view.", ex);
                    }
                }
            }

            if(attr == HTML.Tag.BODY)
            {
                return new ViewportFitBoxView(e);
            }
            if(attr == HTML.Tag.IMG)
            {
                // Images carrying the iseljcustomtag attribute get ImageTagView; every other image
                // gets EmbeddedViewBase, built from the handler's state holder.
                if(e.getAttributes().getAttribute("iseljcustomtag") != null)
                    return new ImageTagView(commandHandler, e);
                else
                    return new com.lorvoria.editlive.java2.editor.image.EmbeddedViewBase(commandHandler.getStateHolder(), e);
            }
			// Custom tags are not HTML.Tag constants, so they are matched by name, ignoring case.
			if(attr.toString().equalsIgnoreCase("eljcustomtag"))
				return new ZeroSpanView(e);
            // CONTENT elements are the leaf text runs, so each run is drawn by AnchorView.
            if(attr == HTML.Tag.CONTENT)
            {
                return new AnchorView(e);
            }
			// These block containers stack their children vertically in a DecoratedBlockView.
			if(attr == HTML.Tag.LI || attr == HTML.Tag.CENTER || attr == HTML.Tag.DL || attr == HTML.Tag.DD || attr == HTML.Tag.DIV
				|| attr == HTML.Tag.BLOCKQUOTE || attr == HTML.Tag.PRE || attr == HTML.Tag.FORM){
				return new DecoratedBlockView(e, View.Y_AXIS);
			}

			if(attr == HTML.Tag.IMPLIED){
				// An implied paragraph styled white-space: pre is left to the superclass's view.
				String ws = (String)e.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE);
				if(ws != null && ws.equals("pre")){
					return super.create(e);

			    }
				// an implied paragraph that starts with a custom tag gets a zero span view
				if(e.getElementCount() == 2 && e.getElement(0).getName().equals("eljcustomtag"))
					return new ZeroSpanView(e);

				return new RowParagraphView(e);
			}

            // Explicit paragraphs, headings and DT share the row paragraph view used for implied
            // paragraphs.
            if(attr == HTML.Tag.P || attr == HTML.Tag.H1 || attr == HTML.Tag.H2 || attr == HTML.Tag.H3 || attr == HTML.Tag.H4 || attr == HTML.Tag.H5 || attr == HTML.Tag.H6 || attr == HTML.Tag.DT){
                return new RowParagraphView(e);
            }
            if(attr == HTML.Tag.TABLE){
                return new TableView(commandHandler, e, 1);
            }
            if(attr == HTML.Tag.TR){
                return new RowView(e, 0);
            }
            if(attr == HTML.Tag.TD || attr == HTML.Tag.TH){
                return new CellView(commandHandler, e, 1);
            }
            if(attr == HTML.Tag.HR){
                return new HRuleView(e);
            }
            if(attr == HTML.Tag.OL || attr == HTML.Tag.UL){
                return new ListView(commandHandler, e);
            }
			// Math is matched by name as well, because it has no HTML.Tag constant.
			if (attr.toString().equalsIgnoreCase("elmath"))
				return new MathMLView(e, commandHandler);
            // Image maps and their areas get zero-span views.
            if(attr == HTML.Tag.MAP)
            {
                return new ZeroSpanView(e);
            }
            if(attr == HTML.Tag.AREA)
            {
                return new ZeroSpanView(e);
            }
        }

		// Reached for unnamed elements and for any tag that none of the checks above match.
		return super.create(e);
	}

	protected EditorCommandHandler getCommandHandler(){
		return commandHandler;
	}

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the inline lookups
     * above need no try block of their own.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        } catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Shared by every instance; each one stays null until its first use in create.
     */
    static Class viewClass;
    static Class elementClass;
    static Class objectClass;
}
