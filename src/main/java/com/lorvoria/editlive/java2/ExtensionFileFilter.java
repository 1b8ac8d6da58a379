package com.lorvoria.editlive.java2;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A FileFilter that accepts directories and the files whose extension a subclass lists.
 * The description is left to the subclass.
 */
public abstract class ExtensionFileFilter extends FileFilter {

    /**
     * The extensions accepted, in lower case and without the dot.
     */
    protected abstract String[] getExtensions();

    /**
     * Directories always pass so the chooser can navigate into them. The extension test is
     * case-insensitive.
     */
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        int i = name.lastIndexOf('.');
        if (i > 0 && i < name.length() - 1) {
            String extension = name.substring(i + 1);
            String[] extensions = getExtensions();
            for (int j = 0; j < extensions.length; j++) {
                if (extension.equalsIgnoreCase(extensions[j])) {
                    return true;
                }
            }
        }
        return false;
    }
}
