package com.lorvoria.editlive.java2.editor.wordimport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WordImporter {

  private static final Log LOG = LogFactory.getLog("com.lorvoria.editlive.java2.editor.wordimport.WordImportFunction");

  private String cleanedHtml;
  private String styleBlock;
  private String charset = "";

  public WordImporter(String html, boolean strip, String encoding) {
    if (encoding != null) {
      charset = encoding;
    }
    cleanedHtml = cleanWordHtml(html, strip);
  }

  public String getCleanedHtml() {
    return cleanedHtml;
  }

  public String getStyleBlock() {
    return styleBlock;
  }

  private String cleanWordHtml(String pasteString, boolean keepFormats) {
    try {
      // Create, or maybe overwrite, our filter.exe in the user's home
      // directory
      File filterExe = new File(System.getProperty("user.home") + "\\filter" +
              ".exe");
      if (filterExe.exists()) {
        filterExe.delete();
        filterExe.createNewFile();
      } else {
        filterExe.createNewFile();
      }

      BufferedInputStream is = new BufferedInputStream(
              (ePaneClass == null ? (ePaneClass = classForName
                      ("com.lorvoria.editlive.java2.editor.EPane")) : ePaneClass).getResourceAsStream("filter" +
              ".exe"));
      FileOutputStream fos = new FileOutputStream(filterExe);
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      DataOutputStream dos = new DataOutputStream(bos);
      int c = is.read();
      while (c != -1) {
        dos.write(c);
        c = is.read();
      }
      dos.flush();
      dos.close();
      is.close();

      // Create, or maybe overwrite, our temp html file in the user's
      // home directory
      File temp = new File(System.getProperty("user.home") +
              "\\eljtemphtml.htm");
      if (temp.exists()) {
        temp.delete();
        temp.createNewFile();

      } else {
        temp.createNewFile();
      }

      // Output a String to that temp file
      FileOutputStream fos2 = new FileOutputStream(temp);
      BufferedOutputStream bos2 = new BufferedOutputStream(fos2);
      PrintStream pos = new PrintStream(bos2, true, charset);
      pos.println(pasteString);
      pos.flush();
      pos.close();

      Process pr;

      // Set up some final variables for the format clean
      final String[] clean = {
          "\"" + System.getProperty("user.home") + "\\filter.exe\"", "-b",
          "-c", "-f", "-l", "-m", "\"" + System.getProperty("user.home") +
                  "\\eljtemphtml.htm\""};

      // Set up some final variables for the no format clean
      final String[] cleanKeepFormats = {
          "\"" + System.getProperty("user.home") + "\\filter.exe\"", "-b",
          "-f", "-l", "-m", "\"" + System.getProperty("user.home") +
                  "\\eljtemphtml.htm\""};

      if (keepFormats) {
        // Shunt the variables we've extracted from above to final ones we
        // can pass to the Runtime
        pr = new ProcessBuilder(cleanKeepFormats).inheritIO().start();
      } else {
        // Shunt the variables we've extracted from above to final ones we
        // can pass to the Runtime
        pr = new ProcessBuilder(clean).inheritIO().start();
      }

      // The filter shares this program's console, so it holds no pipe that could fill up.
      // Wait for the Runtime to respond before we proceed
      int retVal = pr.waitFor();

      // The filter exits with 1 when it has cleaned the file
      if (retVal == 1) {
        try {
          // Open the temp file for reading again
          FileInputStream fis = new FileInputStream(System
                  .getProperty("user.home") + "\\eljtemphtml.htm");
          InputStreamReader istr = new InputStreamReader(fis, charset);
          BufferedReader br = new BufferedReader(istr);

          // Temporary place to hold our contents from the temp file
          String output;
          StringBuffer buffer = new StringBuffer();

          // Extract out contents from the tempfile
          while ((output = br.readLine()) != null) {
            buffer.append(output);
            buffer.append(' ');
          }

          // Clean up the reader
          br.close();

          // Convert our buffer to a String once more
          output = buffer.toString();

          if (keepFormats) {
            String htmlString = output;
            String htmlStringDowncase = htmlString.toLowerCase();

            int startStyles = htmlStringDowncase.indexOf("<style");

            if (startStyles >= 0) {
              int bodyStyles = htmlStringDowncase.indexOf("<!--", startStyles) + "<!--".length();
              String systemStyleBlock = htmlString.substring(bodyStyles, htmlString.indexOf("-->", bodyStyles));
              // remove start and end whitespace
              systemStyleBlock = systemStyleBlock.trim();
              styleBlock = systemStyleBlock;
            } else {
              styleBlock = null;
            }

            Pattern spanStylePatern = Pattern.compile("<span[^>]*font-family:Symbol[^>]*>·<span");
            Pattern symbolPattern = Pattern.compile("font-family:Symbol");
            Matcher spanStyleMatch = spanStylePatern.matcher(output);
            StringBuffer symbolBuffer1 = new StringBuffer();
            String symbolReplace = "";

            while (spanStyleMatch.find()) {
              Matcher symbolMatch = symbolPattern.matcher(spanStyleMatch.group());

              symbolReplace = symbolMatch.replaceAll("");

              spanStyleMatch.appendReplacement(symbolBuffer1, symbolReplace);
            }

            spanStyleMatch.appendTail(symbolBuffer1);

            symbolReplace = symbolBuffer1.toString();

            Pattern classNoPattern = Pattern.compile("class=([^>\\s]*)");
            Matcher classNoMatch = classNoPattern.matcher(symbolReplace);
            StringBuffer classNoBuffer = new StringBuffer();
            String classNoReplace = "";

            while (classNoMatch.find()) {
              String matchString = classNoMatch.group(1);
              Pattern classNoPattern2 = Pattern.compile(matchString);
              Matcher classNoMatch2 = classNoPattern2.matcher(classNoMatch.group());
              classNoReplace = classNoMatch2.replaceFirst(matchString.toLowerCase());
              classNoMatch.appendReplacement(classNoBuffer, classNoReplace);
            }

            classNoMatch.appendTail(classNoBuffer);

            output = classNoBuffer.toString();
          }

          Pattern specialChar = Pattern.compile("·");
          Matcher specialCharMatch = specialChar.matcher(output);

          if (specialCharMatch.find()) {
            output = specialCharMatch.replaceAll("&#8226;");
          }

          // Do something about images
          if (output.toLowerCase().indexOf("<img") != -1) {
            StringBuffer outputBuffer = new StringBuffer();
            Hashtable tempFiles = new Hashtable();

            Pattern matcher = Pattern
                    .compile("<img[^>]*src=\"([^>\"]*)\\.([^>\"]*)\"[^>]*>");
            Matcher m = matcher.matcher(output);

            String tmpSrc = "";
            String src = "";
            String imgType = "";

            while (m.find()) {
              src = m.group(1);
              tmpSrc = src;
              // We have to replace any slashes with forward ones or everything
              // goes to poo
              tmpSrc = tmpSrc.replaceAll("\\\\", "/");
              imgType = m.group(2);

              // Strip out the image's temp dir so we can store
              // the image in the hashtable
              src = tmpSrc.substring(tmpSrc.lastIndexOf("/") + 1);

              if (!tempFiles.containsKey(src)) {
                StringBuffer randomName = new StringBuffer();
                for (int x = 0; x < 8; x++) {
                  randomName.append((char) ((Math.random() * 26) + 97));
                }
                tempFiles.put(src, randomName.toString());

                try {
                  File oldOne = new File(tmpSrc.substring(8) + "." +
                          imgType);
                  File tmp = File.createTempFile(tempFiles.get(src)
                          .toString(), "." + imgType);
                  BufferedInputStream imgIn = new BufferedInputStream(
                          new FileInputStream(oldOne));
                  FileOutputStream fos3 = new FileOutputStream(tmp);
                  BufferedOutputStream bos3 = new BufferedOutputStream(
                          fos3);
                  DataOutputStream dos3 = new DataOutputStream(bos3);
                  int d = imgIn.read();
                  while (d != -1) {
                    dos3.write(d);
                    d = imgIn.read();
                  }
                  dos3.flush();
                  dos3.close();
                  // may not be necessary, but to be safe...
                  tempFiles.remove(src);
                  URL temp2 = tmp.toURL();

                  // switch the code to a URL (can create a new URL(tempFileLoc);)
                  tempFiles.put(src, temp2.toExternalForm());
                } catch (Exception e) {
                  System.err.println("An exception occured renaming a " +
                          "file while importing from Word.");
                  e.printStackTrace();
                }
              }
              // the original source path, with its backslashes escaped for the pattern
              String tmpToReplace = m.group(1).replaceAll("\\\\", "\\\\\\\\");

              Pattern replaceImgLoc = Pattern.compile(tmpToReplace + "."
                      + imgType);
              Matcher replaceImgLocMatch = replaceImgLoc.matcher(m.group());

              m.appendReplacement(outputBuffer,
                      replaceImgLocMatch.replaceFirst(tempFiles.get(src).toString()));
            }
            m.appendTail(outputBuffer);
            output = outputBuffer.toString();
          }

          // Kill our temp files
          File filter = new File(System.getProperty("user.home") +
                  "\\filter.exe");
          filter.delete();
          File temphtml = new File(System.getProperty("user.home") +
                  "\\eljtemphtml.htm");
          temphtml.delete();

          return output;
        } catch (Exception e) {
          LOG.error("Failed to clean word HTML.", e);
          return null;
        }
      } else {
        // the filter is not returning a result, so kill our temp files
        File filter = new File(System.getProperty("user.home") +
                "\\filter.exe");
        filter.delete();
        File temphtml = new File(System.getProperty("user.home") +
                "\\eljtemphtml.htm");
        temphtml.delete();
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Kill our temp files
      File filter = new File(System.getProperty("user.home") +
              "\\filter.exe");
      filter.delete();
      File temphtml = new File(System.getProperty("user.home") +
              "\\eljtemphtml.htm");
      temphtml.delete();
      return null;
    }
  }

  static Class ePaneClass;
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
