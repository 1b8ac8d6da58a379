package com.lorvoria.editlive.common;

import com.lorvoria.editlive.languages.Languages;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** A FileFilter to only choose GIF, JPEG, TIFF or PNG image files
  */

public class ImageFileFilter extends FileFilter  {
   /**
    * Directories always pass so the chooser can navigate into them. The extension test is
    * case-insensitive because getExtension lower-cases it.
    */
   public boolean accept(File f)  {
      if (f.isDirectory())   {
        return true;
      }
      String extension = getExtension(f);
      if (extension != null)  {
        if (extension.equals("gif") ||
            extension.equals("jpeg") ||
            extension.equals("jpg") ||
            extension.equals("tiff") ||
            extension.equals("png")) {
          return true;
        }
      }
      return false;
  }

    //The description of this filter
   public String getDescription() {
      return Languages.getString(308);
   }


   /*
    * Get the extension of a file.
    */
   private String getExtension(File f) {
      String ext = null;
      String s = f.getName();
      int i = s.lastIndexOf('.');
      // A name with no dot, only a leading dot or a trailing dot has no extension. For example,
      // ".gif" and "a." give null, and "A.GIF" gives "gif".
      if (i > 0 &&  i < s.length() - 1)   {
         ext = s.substring(i+1).toLowerCase();
      }
      return ext;
   }
}
