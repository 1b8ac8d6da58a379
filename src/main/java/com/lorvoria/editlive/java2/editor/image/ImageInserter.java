/*
 * Inserts an image tag into the editor while being constructed, taking the image from a local file
 * chooser or from a server image dialog according to the source string. In both cases the markup
 * is URL-encoded and sent to the command handler as an editor event. File URLs are added to the
 * handler's selected items list: for local images always, for server images only when the src
 * starts with file. Afterwards the selection recorded at the start is restored; for a local image
 * it becomes a collapsed caret at the insertion point instead.
 */
package com.lorvoria.editlive.java2.editor.image;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.java2.URLUtils;

import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;

public class ImageInserter
{
    private JTextPane editor;
    private HTMLDocument document;
    private EditorCommandHandler commandHandler;

    /**
     * All work happens in this constructor; the instance itself is only passed on as the source of
     * the dispatched events.
     */
    public ImageInserter(JTextPane aPane, HTMLDocument aDocument, String source, EditorCommandHandler aCommandHandler)
    {
        editor = aPane;
        document = aDocument;
        commandHandler = aCommandHandler;

        editor.getCaretPosition();
        // Records both ends of the selection so it can be put back once insertion is done; the
        // local branch overwrites them with the insertion point.
        int markPos = editor.getCaret().getMark();
        int dotPos = editor.getCaret().getDot();
        String htmlPart = new String("");

        if (source.equals("local"))
        {
            LocalImageChooser imgChooser = new LocalImageChooser(editor);
            String imgtag = "";


            String urlString = imgChooser.chooseImagePath();
            // An empty string from the chooser means nothing was picked, so the editor is left
            // untouched.
            if (!urlString.equals(""))
            {
                // The selection is deleted first so the image replaces it; the caret then sits
                // where the removed text began, and that position becomes the collapsed selection
                // restored at the end.
                editor.replaceSelection("");
                int stPos = editor.getCaretPosition();
                markPos = stPos;
                dotPos = stPos;

                File file = new File(urlString);
                try
                {
                    String urlInternal = file.toURL().toExternalForm();

                    // For a Unix path /tmp/a.png the file URL is file:/tmp/a.png, giving the raw
                    // markup <IMG src="file:/tmp/a.png"> before encoding.
                    imgtag = new String("<IMG src=\"" + urlInternal);
                    htmlPart = imgtag + "\">";

                    commandHandler.dispatchEvent(new EditorEvent(this, 82, URLUtils.encodeDefault(htmlPart), 2));
                    commandHandler.getSelectedItems().add(urlInternal);
                }
                catch (Exception e)
                {
                    System.err.println("Exception while trying to inset an image.");
                    e.printStackTrace();
                }
            }
        }


        if (source.equals("server"))
        {

            // An empty base string is passed when the document has no base URL.
            String docBase = new String();
            if (document.getBase() != null)
            {
                docBase = document.getBase().toExternalForm();
            }

            Frame frame = JOptionPane.getFrameForComponent(aPane);
            ServerImageDialog imageServer = new ServerImageDialog(frame, commandHandler, docBase);

            htmlPart = imageServer.getHtml();
            // Empty markup from the dialog means no image was chosen and nothing is dispatched.
            if (!htmlPart.equals(""))
            {
                commandHandler.dispatchEvent(new EditorEvent(this, 82, URLUtils.encodeDefault(htmlPart), 2));
                // The src value is the text between the first and second double quotes, so <img
                // src="file:/a.gif"> records file:/a.gif; the case-insensitive prefix test only
                // recognises src as the first attribute.
                if (htmlPart.toLowerCase().startsWith("<img src=\"file"))
                {
                    commandHandler.getSelectedItems().add(
                            htmlPart.substring(htmlPart.indexOf('"') + 1, htmlPart.indexOf('"', htmlPart.indexOf('"') + 1)));
                }
            }
        }

        try
        {
            // setDot followed by moveDot rebuilds the selection with mark and dot on their
            // original sides; an out-of-range position throws and falls into the catch.
            editor.getCaret().setDot(markPos);
            editor.getCaret().moveDot(dotPos);
        }
        catch (Exception e)
        {
            // fall back to a collapsed caret at the end of the document
            editor.selectAll();

            editor.setSelectionStart(editor.getSelectionEnd());
        }

    }

}
