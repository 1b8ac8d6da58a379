package com.lorvoria.editlive.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This is a very simple document model accepting up to six hex digits.
 */
public class HexColorDocument extends PlainDocument {
  
  /**
   * This method performs checking on the inputted string
   * and calls super to insert the string
   */
  public void insertString(int offset, String str, AttributeSet attrs) {
    // Keeps only digits and a-f/A-F, and caps the document at six characters. For example, with
    // "ab" present, inserting "#12345678" adds "1234".
    char[] digits = str.toCharArray();
    char[] charactersToInsert = new char[digits.length];
    int characterCount = 0;
    int spaceLeft = 6 - getLength();
    for (int i = 0; i < charactersToInsert.length && characterCount < spaceLeft; i++) {
      if (Character.isDigit(digits[i]) || isHexDigit(digits[i])) {
        charactersToInsert[characterCount++] = digits[i];
      }
    }
    try {
      super.insertString(offset, new String(charactersToInsert, 0, characterCount), attrs);
    } catch (BadLocationException e) {
      // Unlikely
    }
  }

  /**
   * Method to filter out the correct values for hex numbers
   * @param c - character to test
   * @return - boolean indicating whether it was a valid hex number
   */
  private boolean isHexDigit(char c) {
    if (c >= 'a' && c <= 'f') { return true; }
    if (c >= 'A' && c <= 'F') { return true; }
    return false;
  }
}
