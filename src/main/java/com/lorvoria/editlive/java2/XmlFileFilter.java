/*
 * File filter that gives ExtensionFileFilter the single extension xml and takes its description
 * from Languages.
 */
package com.lorvoria.editlive.java2;

import com.lorvoria.editlive.languages.Languages;

public class XmlFileFilter extends ExtensionFileFilter
{
    private static final String[] extensions = new String[]{"xml"};

    protected String[] getExtensions()
    {
        return extensions;
    }

    public String getDescription()
    {
        return Languages.getString(1095);
    }

}
