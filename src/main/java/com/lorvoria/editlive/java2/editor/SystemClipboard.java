/*
 * Moves data to and from the system clipboard through an external helper program. Each method
 * copies the bundled clipboard.exe resource into the user's home directory and swaps data with it
 * through eljtempclip.htm and eljtempclip.txt there. It then runs the program with a verb (set,
 * settext or gettext) and deletes the files. All three methods use the same fixed
 * backslash-separated paths, so each call overwrites whatever an earlier call left there. Exit
 * code 1 is the only result taken as success.
 */
package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.java2.editor.listdialog.ListActions;
import com.lorvoria.editlive.java2.editor.table2.TableEditor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;

import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

public class SystemClipboard
{
    public static void setHtmlClipboard(Class aClass, String htmlFragment, JTextPane anEditor, HTMLDocument doc) throws Exception
	{
		try
		{
			/*
				The following section writes out the clipboard.exe file into the user's home directory.
			*/

			File exeFile = new File(System.getProperty("user.home") + "\\clipboard.exe");

			// Deleting and recreating the file guarantees an empty file exists at the path before
			// the resource bytes are copied in.
			if(exeFile.exists()==true)
				{
					exeFile.delete();
					exeFile.createNewFile();
				}
			else
				{
					exeFile.createNewFile();
				}

			// The resource is looked up relative to aClass's package and copied one byte at a time
			// until read returns -1.
			BufferedInputStream resourceStream = new BufferedInputStream(aClass.getResourceAsStream("clipboard.exe"));
			FileOutputStream clipboardOutput = new FileOutputStream(exeFile);
			BufferedOutputStream bufOutput = new BufferedOutputStream(clipboardOutput);
			DataOutputStream exeOutput = new DataOutputStream(bufOutput);

			int nextByte;
			nextByte = resourceStream.read();
			while(nextByte!=-1)
				{
					exeOutput.write(nextByte);
					nextByte = resourceStream.read();
				}

			exeOutput.flush();
			exeOutput.close();
			resourceStream.close();


			/*
				The following section writes the HTML fragment to a temp html file.
			*/

			File tempHtml = new File(System.getProperty("user.home") + "\\eljtempclip.htm");
			if(tempHtml.exists()==true)
				{
					tempHtml.delete();
					tempHtml.createNewFile();
				}
			else
				{
					tempHtml.createNewFile();
				}

			// When the caret is in a table cell and the selection lies inside that one td, the
			// enclosing tags named by the selection start's ancestors are stripped from the
			// fragment, so the clipboard gets only the cell content.
			if (TableEditor.isInCell(anEditor, doc) == true)
				{
					Element tdElement = doc.getParagraphElement(anEditor.getCaretPosition());
					// Walks up from the caret's paragraph to the nearest td; the loop depends on
					// isInCell having confirmed that such an ancestor exists.
					while (tdElement.getName().equalsIgnoreCase("td") == false) {tdElement = tdElement.getParentElement();}

					if((tdElement.getStartOffset() <= anEditor.getSelectionStart()) && (tdElement.getEndOffset() >= anEditor.getSelectionEnd()))
						htmlFragment = FilteredHtmlWriter.stripOuterTags(htmlFragment, FilteredHtmlWriter.getAncestorNames(doc.getParagraphElement(anEditor.getSelectionStart())));
				}
			else if (ListActions.getListType(anEditor, doc) != -1)
				{
					// getListType returned something other than -1, so the caret is in a list; the
					// walk up to the nearest li works the same way as the td walk above.
					Element liElement = doc.getParagraphElement(anEditor.getCaretPosition());
					while (liElement.getName().equalsIgnoreCase("li") == false) {liElement = liElement.getParentElement();}

					if((liElement.getStartOffset() <= anEditor.getSelectionStart()) && (liElement.getEndOffset() >= anEditor.getSelectionEnd()))
					{
						// Keeps only the text between the first opening li tag and the first
						// closing one; for "<ul><li class=x>abc</li></ul>" the positions are 4, 15
						// and 19, so substring(16, 19) gives "abc". The search is case-sensitive.
						int firstBlockTagPos = htmlFragment.indexOf("<li");
						int openBlockTagPos = htmlFragment.indexOf(">", firstBlockTagPos);
						int closeBlockTagPos = htmlFragment.indexOf("</li");

						htmlFragment = htmlFragment.substring(openBlockTagPos+1,closeBlockTagPos);
					}
				}

			FileOutputStream fileStream = new FileOutputStream(tempHtml);
			BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
			PrintStream printStream = new PrintStream(bufferedStream);

			printStream.println(htmlFragment);

			printStream.flush();
			printStream.close();

			/*
				The following section writes the plain text selection to a temp text file.
			*/

			File tempText = new File(System.getProperty("user.home") + "\\eljtempclip.txt");
			if(tempText.exists()==true)
				{
					tempText.delete();
					tempText.createNewFile();
				}
			else
				{
					tempText.createNewFile();
				}

			fileStream = new FileOutputStream(tempText);
			bufferedStream = new BufferedOutputStream(fileStream);
			printStream = new PrintStream(bufferedStream);

  		// getText takes an offset and a length, so the length is the selection end minus its
  		// start.
  		printStream.println(doc.getText(anEditor.getSelectionStart(), anEditor.getSelectionEnd()-anEditor.getSelectionStart()));

			printStream.flush();
			printStream.close();


			/*
				The following section dynamically executes the clipboard utility to push this HTML onto the system clipboard
			*/

			String[] cmds = {"\"" + System.getProperty("user.home") + "\\clipboard.exe\"",  "set", "\"" + System.getProperty("user.home") + "\\eljtempclip.htm\"", "\"" + System.getProperty("user.home") + "\\eljtempclip.txt\""};

			// The command array passes each path as its own argument. Only exit code 1 counts
			// as success; anything else is reported.
			Process p = new ProcessBuilder(cmds).inheritIO().start();
			if (p.waitFor() != 1)
				System.err.println("LorvoriaClipboard.setHTML operation failed.");


			// Runs only after waitFor returns, so the helper has finished with the files before
			// they are removed.
			exeFile.delete();
			tempHtml.delete();
			tempText.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			/*
			 * Remove the temporary files.
			 */

			new File(System.getProperty("user.home") + "\\clipboard.exe").delete();
			new File(System.getProperty("user.home") + "\\eljtempclip.htm").delete();
			new File(System.getProperty("user.home") + "\\eljtempclip.txt").delete();
			// Passed on so a cut keeps the selection that never reached the clipboard.
			throw e;
		}

	}

	/**
	 * Plain-text counterpart of setHtmlClipboard: the text is written as-is with print, adding no
	 * trailing newline, to the .htm file and passed with the settext verb. Unlike the HTML method,
	 * it only prints errors and does not throw them.
	 */
	public static void setTextClipboard(Class aClass, String textString)
	{

		try
		{
			File exeFile = new File(System.getProperty("user.home") + "\\clipboard.exe");

			if(exeFile.exists()==true)
				{
					exeFile.delete();
					exeFile.createNewFile();
				}
			else
				{
					exeFile.createNewFile();
				}

			BufferedInputStream resourceStream = new BufferedInputStream(aClass.getResourceAsStream("clipboard.exe"));
			FileOutputStream clipboardOutput = new FileOutputStream(exeFile);
			BufferedOutputStream bufOutput = new BufferedOutputStream(clipboardOutput);
			DataOutputStream exeOutput = new DataOutputStream(bufOutput);

			int nextByte;
			nextByte = resourceStream.read();
			while(nextByte!=-1)
				{
					exeOutput.write(nextByte);
					nextByte = resourceStream.read();
				}

			exeOutput.flush();
			exeOutput.close();
			resourceStream.close();

			File tempHtml = new File(System.getProperty("user.home") + "\\eljtempclip.htm");
			if(tempHtml.exists()==true)
				{
					tempHtml.delete();
					tempHtml.createNewFile();
				}
			else
				{
					tempHtml.createNewFile();
				}

			FileOutputStream fileStream = new FileOutputStream(tempHtml);
			BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
			PrintStream printStream = new PrintStream(bufferedStream);

			printStream.print(textString);

			printStream.flush();
			printStream.close();


			String[] cmds = {"\"" + System.getProperty("user.home") + "\\clipboard.exe\"",  "settext", "\"" + System.getProperty("user.home") + "\\eljtempclip.htm\""};

			Process p = new ProcessBuilder(cmds).inheritIO().start();
			if (p.waitFor() != 1)
				System.err.println("LorvoriaClipboard.setText operation failed.");


			// Cleanup temp clipboard files.
			tempHtml.delete();
			// Removed only after the process has exited.
			exeFile.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			/*
			 * Remove the temporary files.
			 */

			new File(System.getProperty("user.home") + "\\clipboard.exe").delete();
			new File(System.getProperty("user.home") + "\\eljtempclip.htm").delete();
		}
	}

	/**
	 * Returns the clipboard text read back from the file the helper fills; the result stays the
	 * empty string when the helper's exit code is not 1 or any step throws.
	 */
	public static String getTextClipboard(Class aClass)
	{
		String data = new String();

		try
		{
			/*
				The following section writes out the clipboard.exe file into the user's home directory.
			*/

			File exeFile = new File(System.getProperty("user.home") + "\\clipboard.exe");

			if(exeFile.exists()==true)
				{
					exeFile.delete();
					exeFile.createNewFile();
				}
			else
				{
					exeFile.createNewFile();
				}

			BufferedInputStream resourceStream = new BufferedInputStream(aClass.getResourceAsStream("clipboard.exe"));
			FileOutputStream clipboardOutput = new FileOutputStream(exeFile);
			BufferedOutputStream bufOutput = new BufferedOutputStream(clipboardOutput);
			DataOutputStream exeOutput = new DataOutputStream(bufOutput);

			int nextByte;
			nextByte = resourceStream.read();
			while(nextByte!=-1)
				{
					exeOutput.write(nextByte);
					nextByte = resourceStream.read();
				}

			exeOutput.flush();
			exeOutput.close();
			resourceStream.close();


			/*
				The following section creates the temp html file that receives the clipboard text.
			*/

			File tempHtml = new File(System.getProperty("user.home") + "\\eljtempclip.htm");
			if(tempHtml.exists()==true)
				{
					tempHtml.delete();
					tempHtml.createNewFile();
				}
			else
				{
					tempHtml.createNewFile();
				}


			// The gettext verb makes the helper write the clipboard text into the .htm file, which
			// must already exist.
			String[] cmds = {"\"" + System.getProperty("user.home") + "\\clipboard.exe\"",  "gettext", "\"" + System.getProperty("user.home") + "\\eljtempclip.htm\""};

			Process p = new ProcessBuilder(cmds).inheritIO().start();
			if (p.waitFor() == 1)
			{
				FileReader fReader = new FileReader(System.getProperty("user.home") + "\\eljtempclip.htm");
				BufferedReader bReader = new BufferedReader(fReader);
				StringBuffer dataBuffer = new StringBuffer();

				// FileReader decodes with the platform default charset; the characters are added
				// one at a time until read returns -1.
				int nextCharacter = bReader.read();
				while(nextCharacter!=-1)
				{
						dataBuffer.append((char)nextCharacter);
						nextCharacter = bReader.read();
					}

				bReader.close();

				data = dataBuffer.toString();
			}
			else
				System.err.println("Paste operation failed.");


			exeFile.delete();
			tempHtml.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			/*
			 * Remove the temporary files.
			 */

			new File(System.getProperty("user.home") + "\\clipboard.exe").delete();
			// After removing the files, the method still returns normally and yields the empty
			// string.
			new File(System.getProperty("user.home") + "\\eljtempclip.htm").delete();
		}

		return data;
	}

}
