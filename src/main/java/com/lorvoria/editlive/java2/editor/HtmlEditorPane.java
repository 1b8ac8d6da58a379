package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.java2.editor.views.table.RowView;
import com.lorvoria.editlive.java2.editor.views.table.TableView;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.JTextPane;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTML style editor pane.
 */
public class HtmlEditorPane extends JTextPane
{
    /**
     * Commons logger.
     */
    private static final Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.HTMLPane");

     /** Set to <code>true</code> if the root view has to be validated. */
    private boolean validateRoot = false;

    /** The editor kit, set through this class's <code>createDefaultEditorKit()</code>. */
    private static EditorKit editorKit;

    /** Guards access to <code>editorKit</code>. */
    private static final Object lock = new Object();

    /**
     * Constructor. You must create this pane using <code>createPane()</code>.
     *
     * @param validate if <code>true</code> <code>scrollRectToVisible()</code> will do nothing.
     */
    private HtmlEditorPane(boolean validate)
    {
        validateRoot = validate;
        // The constructor must only run inside createPane, while editorKit holds the caller's kit.
        setEditorKit(editorKit);

        // turn on layered highlights.
        ((DefaultHighlighter)getHighlighter()).setDrawsLayeredHighlights(true);
    }

    /**
     * Creates the HTML pane. To prevent client selection of editor kit
     * you must use this method to create new instances of HTML pane.
     *
     * @param kit the editor kit to use
     * @param validate set if the root of the document view must be validated.
     *
     * @return the HTML pane
     */
    public static HtmlEditorPane createPane(EditorKit kit, boolean validate)
    {
        // The lock stops two concurrent calls from swapping kits between setting the field and
        // constructing the pane.
        synchronized(lock)
        {
            editorKit = kit;
            HtmlEditorPane pane = new HtmlEditorPane(validate);
            // The field is cleared so the static does not keep the kit after construction.
            editorKit = null;

            return pane;
        }
    }

    /**
     * Returns the editor kit for the pane.
     *
     * @override <code>createDefaultEditorKit</code> in class <code>JEditorPane</code>.
     */
    public EditorKit createDefaultEditorKit()
    {
        // The JTextPane constructor calls this before any instance field is set, so the kit can
        // only arrive through the static field. Outside createPane this returns null.
        return editorKit;
    }

    /**
     * Returns whether the root view has to be validated.
     */
    public boolean isValidateRoot()
    {
        return validateRoot;
    }

    /**
     * @override <code>scrollRectToVisible()</code> in class <code>JEditorPane</code>.
     * Scrolling is skipped when the pane is a validate root.
     */
    public void scrollRectToVisible(Rectangle rect)
    {
        if(!validateRoot)
            super.scrollRectToVisible(rect);
    }

    /**
     * Returns the full html text of the document (including html, head and body).
     */
    public String getText()
    {
        HTMLDocument doc = (HTMLDocument)getDocument();
        String s = null;

        try
        {
            StringWriter sw = new StringWriter();
            FilteredHtmlWriter fhw = null;
            if(getEditorKit() == null)
            {
                // The range ends at getLength()+1 so that the document's implicit trailing newline
                // is included.
                fhw = new FilteredHtmlWriter(sw, doc, 0, doc.getLength()+1);
            }
            else
            {
                // A kit that is not an LorvoriaEditorKit throws here; the catch below then makes
                // getText return null.
                fhw = new FilteredHtmlWriter(sw, doc, 0, doc.getLength()+1, ((LorvoriaEditorKit)getEditorKit()).getCommandHandler().getDocumentSource());
            }
            fhw.write();
            s = sw.toString();
            // Apple's Java 1.3 VMs leave a trailing empty paragraph that is stripped here.
            String javaVersion = System.getProperty("java.version");
            if (javaVersion.startsWith("1.3") && System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple")>=0) {
                s = stripTrailingEmptyParagraph( s);
            }
        } catch(Exception bl)
        {
            bl.printStackTrace();
        }

        // This is null if writing failed.
        return s;
    }

    /**
     * Sets the full html text of the document (including html, head and body).
     *
     * @param text the html text
     */
    public void setText(String text)
    {
        // The current content is kept so it can be read back in if the read below fails.
        String old = (getDocument() instanceof HTMLDocument) ? getText() : null;
        try
        {
            Document doc = getDocument();
            // The document is emptied first so the read inserts into an empty document. If the
            // read then fails, the previous content is read back in.
            doc.remove(0, doc.getLength());
            StringReader sr = new StringReader(text);
            getEditorKit().read(sr, doc, 0);
        }
        catch(Exception e)
        {
            System.err.println("Error occured while trying to setText: ");
            e.printStackTrace();
            restoreText(old);
        }
    }

    /**
     * Puts the given html text back into the document after a failed read.
     */
    private void restoreText(String old)
    {
        if(old == null)
            return;
        try
        {
            Document doc = getDocument();
            doc.remove(0, doc.getLength());
            getEditorKit().read(new StringReader(old), doc, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The last "</body" is taken, and j is set to the tag just before it. Only a "</p" that
     * directly follows another tag counts (k == j), and only when the tag before that paragraph is
     * not "<body". A lone paragraph in the body is kept. In that case the last "<p></p>" in the
     * string is removed. Example: "<body><p>a</p><p></p></body>" becomes "<body><p>a</p></body>".
     */
    protected String stripTrailingEmptyParagraph( String s) {
        String tag = "</body";
        String emptyP = "<p></p>";

        if (s.toLowerCase().lastIndexOf( tag) > -1) {
            int i = s.toLowerCase().lastIndexOf( tag)-1;
            int j = s.toLowerCase().lastIndexOf( "<", i);
            if (s.substring( j, j+3).equalsIgnoreCase( "</p")) {
                int k = s.toLowerCase().lastIndexOf( ">", j)+1;
                if (k==j) {
                    int l = s.toLowerCase().lastIndexOf( "<", s.toLowerCase().lastIndexOf( "<", k-1)-1);
                    if (s.substring( l, l+5 ).equalsIgnoreCase( "<body")) {
                        return s;
                    } else {
                        // Strip only the last empty paragraph.
                        int at = s.toLowerCase().lastIndexOf( emptyP);
                        if (at>=0) {
                            int end = at+emptyP.length();
                            return new StringBuffer().append( s.substring( 0, at)).append( s.substring( end)).toString();
                        } else {
                            return s;
                        }
                    }
                } else {
                    return s ;
                }
            } else {
                return s;
            }
        } else {
            return s;
        }
    }

    public void paste()
    {
        super.paste();
    }

    /**
     * Return the view at a point.
     */
    public javax.swing.text.View viewAt(Point point)
    {
        return viewAt(point, null);
    }

    /**
     * Return the view at a point. Store the position of all views that describe a loction on screen. i.e. not the
     * attribute sets that most of them use to layout their children by.
     */
    public javax.swing.text.View viewAt(Point point, Map shapes)
    {
        // The walk goes down from the root, at each level taking the first child whose allocation
        // contains the point. It stops at a leaf, or when no child contains the point.
        javax.swing.text.View view = getUI().getRootView(this);
        Shape bounds = getInnerBounds();

        if(shapes != null)
            shapes.put(view, bounds);

        while(view != null && view.getViewCount() > 0)
        {
            View prevView = view;
            for(int viewNo = 0; viewNo < view.getViewCount(); viewNo++)
            {
                Shape nextBounds = view.getChildAllocation(viewNo, bounds);
                View nextView = view.getView(viewNo);

                // A row is passed over: the cell under the point becomes the next view directly,
                // and both the row's and the cell's shapes are recorded.
                if(view instanceof TableView && nextView instanceof RowView)
                {
                    for(int cellNo = 0; cellNo < nextView.getViewCount(); cellNo++)
                    {
                        Shape cellBounds = nextView.getChildAllocation(cellNo, nextBounds);
                        if(cellBounds != null && cellBounds.contains(point))
                        {
                            bounds = cellBounds;
                            view = nextView.getView(cellNo);
                            if(shapes != null)
                            {
                                shapes.put(nextView, nextBounds);
                                shapes.put(view, bounds);
                            }
                            break;
                        }
                    }
                }

                if(prevView == view && nextBounds != null && nextBounds.contains(point))
                {
                    bounds = nextBounds;
                    view = view.getView(viewNo);
                    if(shapes != null)
                    {
                        shapes.put(view, bounds);
                    }
                    break;
                }
            }

            // No child contains the point, so this is the deepest view hit.
            if(prevView == view)
            {
                return view;
            }
        }

        return view;
    }

    /**
     * Gets bounding box for editor, discounting for insets.
     */
    public Rectangle getInnerBounds()
    {
        // The result is in the pane's own coordinates (origin 0,0), as child allocations expect.
        // Example: 200x100 with insets of 5 on every side gives (5,5,190,90). A zero-size pane
        // gives null.
        Rectangle rc = getBounds();
        if(rc.width > 0 && rc.height > 0)
        {
            rc.y = 0;
            rc.x = 0;
            Insets insets = getInsets();
            rc.x += insets.left;
            rc.y += insets.top;
            rc.width -= insets.left + insets.right;
            rc.height -= insets.top + insets.bottom;
            return rc;
        }
        else
            return null;
    }

	/**
	 * Moves the caret to the start of the body when it is inside the head.
	 */
	public void moveCaretToBody(){
		Element caret = ((LorvoriaHTMLDocument)getDocument()).getParagraphElement(this.getCaretPosition());
		// A paragraph in the head has the html element as its grandparent. Its body child supplies
		// the new caret offset. With no body the caret stays where it is.
		if(caret.getParentElement().getName().equals("head")){
			Element bodystart = caret.getParentElement().getParentElement();
			Element body = null;
			for(int i = 0; i < bodystart.getElementCount(); i++){
				if(bodystart.getElement(i).getName().equalsIgnoreCase("body")){
					body = bodystart.getElement(i);
					break;
				}
			}

			if(body != null){
				this.setCaretPosition(body.getStartOffset());
			}
		}
	}

   /**
    * Sets the current Highlighter for this JTextComponent.
    */
    public void setHighlighter(Highlighter h)
    {
        // Every DefaultHighlighter installed later also gets layered highlights, as the
        // constructor sets for the first one.
        if(h instanceof DefaultHighlighter)
        {
            ((DefaultHighlighter)h).setDrawsLayeredHighlights(true);
        }
        super.setHighlighter(h);
    }

    /**
     * Reads the caret's private dot bias by reflection.
     */
    public Position.Bias getDotBias()
    {
        try
        {
            DefaultCaret dc = (DefaultCaret)getCaret();
            // dotBias is a private field, so it is read by reflection. Any failure, including a
            // caret that is not a DefaultCaret, yields Forward.
            Field field = (defaultCaretClass == null ? defaultCaretClass = classForName("javax.swing.text.DefaultCaret") : defaultCaretClass).getDeclaredField("dotBias");
            field.setAccessible(true);
            return (Position.Bias)field.get(dc);
        }
        catch(Exception e)
        {
            log.error("Failed to retrieve dot bias.", e);
            return Position.Bias.Forward;
        }
    }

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

    static Class defaultCaretClass;
}
