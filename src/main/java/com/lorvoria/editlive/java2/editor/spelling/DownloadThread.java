/*
 * Fetches the spelling jar through the HttpLoader base using the given last-modified date, and
 * when the loader finishes it either runs the success callback for an unchanged file or saves the
 * new bytes to spellFile. FinishedRunner holds the completion logic: it writes the file, stamps it
 * with the loader's last-modified date, closes the progress dialog, and then notifies the user
 * through an editor event or a message box depending on a document setting. Empty downloads and
 * write failures are logged and reported with an error dialog.
 */
package com.lorvoria.editlive.java2.editor.spelling;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.EditorEvent;
import com.lorvoria.editlive.common.pool.ThreadPool;
import com.lorvoria.editlive.java2.http.HttpLoader;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadThread extends HttpLoader {

    static private Log log2 = LogFactory.getLog("com.lorvoria.editlive.java2.editor.spelling");

    private Runnable onSuccess;
    private Component parent;
    private File spellFile;

    private EditorCommandHandler commandHandler;

    private JDialog progressDialog;

    /**
     * Downloads the spelling jar file into spellFile.
     * onSuccess is run instead if the file has not been modified.
     * */
    public DownloadThread(ThreadPool pool, Component parent, File spellFile,
                          final URL url, Date lastModified,
                          Runnable runner, Runnable onSuccess, EditorCommandHandler commandHandler, final JDialog progressDialog)
    {
        super(pool, url, null, lastModified, runner);
        this.parent = parent;
        this.onSuccess = onSuccess;
        this.progressDialog = progressDialog;
        // FinishedRunner reads onSuccess, spellFile, progressDialog and commandHandler when the
        // download ends.
        setFinishedRunner(new FinishedRunner());
        this.spellFile = spellFile;
        this.commandHandler = commandHandler;
    }

    class FinishedRunner implements Runnable {
        public void run() {
            // When the file is unchanged, writing and all dialogs are skipped and onSuccess runs.
            if (isNotModified()) {
                onSuccess.run();
            } else {
                try
                {
                  byte[] bytes = getBytes();
                  // Null or empty content leaves the existing file untouched and shows an error
                  // instead.
                  if (bytes != null && bytes.length > 0)
                  {
                    spellFile.createNewFile();
                    // FileOutputStream replaces any earlier contents, and closing the outer
                    // DataOutputStream in finally also closes the buffered and file streams
                    // beneath it.
                    FileOutputStream fos = new FileOutputStream(spellFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    DataOutputStream dos = new DataOutputStream(bos);
                    try
                    {
                      dos.write(bytes);
                      dos.flush();
                    }
                    finally
                    {
                      dos.close();
                    }
                    // When the loader reports a date, the file takes that date instead of the time
                    // it was written.
                    Date fileDate = getLastModified();
                    if (fileDate != null)
                    {
                      // write the last modified date of the new file
                      spellFile.setLastModified(fileDate.getTime());
                    }

                    if (progressDialog != null && progressDialog.isVisible()) {
                      progressDialog.setVisible(false);
                      progressDialog.dispose();
                    }

                    // String.valueOf turns a missing setting into "null", so anything other than a
                    // case-insensitive "true" shows the information message instead of dispatching
                    // the event.
                    if (String.valueOf(commandHandler.getDocumentSource().getValue("spellCheck.showOnDownload")).equalsIgnoreCase("true"))
                      {
                        commandHandler.dispatchEvent(new EditorEvent(this, 46, "", 0));
                      }
                    else
                      {
                        JOptionPane.showMessageDialog(
                          parent, Languages.getString(65), Languages.getString(864), JOptionPane.INFORMATION_MESSAGE);
                      }
                  }
                  else
                  {
                    JOptionPane.showMessageDialog(
                      parent, Languages.getString(314), Languages.getString(864), JOptionPane.ERROR_MESSAGE);

                    log2.error("Unable to save spelling jar file because an error occurred while downloading it.");
                  }
                }
                catch (Exception e)
                {
                  // Any failure while writing is logged with its stack trace and shown with the
                  // same error dialog used for an empty download.
                  log2.error("An error occurred while writing the spelling jar file.", e);
                  e.printStackTrace();
                  JOptionPane.showMessageDialog(
                    parent, Languages.getString(314), Languages.getString(864), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
}
