package com.lorvoria.editlive.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DigitsOnlyDocument extends PlainDocument
{

    /**
      * @param offset Offset into the Document at which the string is to be inserted.
      * @param str String to insert into the Document.
      * @param attr AttributeSet for the inserted text.
      */
     public void insertString (int offset, String str, AttributeSet attr)
     {
         // Non-digits are dropped rather than the whole insert being rejected, so "a1b2" inserts
         // "12". Character.isDigit accepts any Unicode digit. A bad offset is silently ignored.
         char text[] = str.toCharArray();
         char toBeInserted[] = new char[text.length];
         int numToBeInserted = 0;
         for (int xx = 0; xx < toBeInserted.length; xx++)
         {
             if (Character.isDigit (text[xx]))
                 toBeInserted[numToBeInserted++] = text[xx];
         }
         try
         {
        	 super.insertString (offset, new String(toBeInserted, 0, numToBeInserted), attr);
         }
         catch (BadLocationException ignore){}
     }

}
