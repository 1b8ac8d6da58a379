/*
 * Restricts typing in a numeric field. The constructor builds the set of allowed characters from
 * the type and its range and digit facets. acceptChar then checks each candidate text in turn for
 * disallowed characters, repeated points or exponents, misplaced signs, too many digits or decimal
 * places, and values out of range, returning null to refuse the character.
 */
package com.lorvoria.editlive.java2.editor.xml.b.formats;

import java.util.BitSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;

public class NumberDataTypeDocument extends AbstractDataTypeDocument {
    private static final Log log4 = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.validation.documents.NumberDataTypeDocument");
    /**
     * -1 means the facet is absent, so the matching digit check is skipped.
     */
    private int totalDigits = -1;
    private int fractionDigits = -1;

    /**
     * Double.MAX_VALUE and its negative stand for an unbounded side.
     */
    private double maxInclusive = Double.MAX_VALUE;
    private double minInclusive = -Double.MAX_VALUE;
    private double maxExclusive = Double.MAX_VALUE;
    private double minExclusive = -Double.MAX_VALUE;

    private BitSet allowedChars = new BitSet();

    public NumberDataTypeDocument(XSSimpleTypeDefinition simpleType) {
        super(simpleType);
        allowedChars.set('0');
        allowedChars.set('1');
        allowedChars.set('2');
        allowedChars.set('3');
        allowedChars.set('4');
        allowedChars.set('5');
        allowedChars.set('6');
        allowedChars.set('7');
        allowedChars.set('8');
        allowedChars.set('9');

        // maxInclusive, else maxExclusive
        if (hasFacet((short) 32)) {
            maxInclusive = getDoubleFacet((short) 32);
        }
        else if (hasFacet((short) 64)) {
            maxExclusive = getDoubleFacet((short) 64);
        }

        // minInclusive, else minExclusive
        if (hasFacet((short) 256)) {
            minInclusive = getDoubleFacet((short) 256);
        }
        else if (hasFacet((short) 128)) {
            minExclusive = getDoubleFacet((short) 128);
        }

        if (hasFacet((short) 1024)) {
            fractionDigits = getIntFacet((short) 1024);
        }
        if (hasFacet((short) 512)) {
            totalDigits = getIntFacet((short) 512);
        }

        // The decimal point is allowed unless fractionDigits is 0 or the type derives from
        // integer.
        if (fractionDigits != 0 && !isValid("integer")) {
            allowedChars.set('.');
        }
        // A minus sign is allowed only when both lower bounds are negative, and a plus sign only
        // when both upper bounds are non-negative.
        if (minInclusive < 0 && minExclusive < 0) {
            allowedChars.set('-');
        }
        if (maxInclusive >= 0 && maxExclusive >= 0) {
            allowedChars.set('+');
        }
        // Exponent letters are allowed only for types not derived from decimal, such as float and
        // double.
        if (!isValid("decimal")) {
            allowedChars.set('e');
            allowedChars.set('E');
        }
    }

    public String acceptChar(char ch, String totalString) {
        // A refused character is marked by setting ch to 0, which the end of the method turns into
        // null.
        if (!allowedChars.get(ch)) {
            log4.debug("Invalid char: " + ch);
            ch = (char) 0;
        }
        else if ((ch == '.' || ch == 'e' || ch == 'E') && countChar(Character.toLowerCase(ch), totalString.toLowerCase()) > 1) {
            ch = (char) 0;
            log4.debug("Cannot have multiple non-digit characters in a number.");
        }
        else {
            if (ch == '-' || ch == '+') {
                // The count includes the sign just typed. Two of the same sign pass only when the
                // text starts with it and the second follows an e, as in "-1e-5".
                int signCount = countChar(ch, totalString);
                if (signCount > 2) {
                    ch = (char) 0;
                    log4.debug("Can not have more than 2 sign characters in a number.");
                }
                else if (signCount == 2) {
                    if (totalString.charAt(0) == ch) {
                        char prevChar = totalString.charAt(totalString.indexOf(ch, totalString.indexOf(ch)+1)-1);
                        if (prevChar != 'e' && prevChar != 'E') {
                            ch = (char) 0;
                            log4.debug("A sign character may only be inserted at start of number or after an e");
                        }
                    }
                    else {
                        ch = (char) 0;
                        log4.debug("Invalid position for a sign character");
                    }
                }
                else {
                    // A single sign must be first or directly after an e or E.
                    if (totalString.indexOf(ch) != 0 && totalString.toLowerCase().charAt(totalString.indexOf(ch)-1) != 'e') {
                        ch = (char) 0;
                        log4.debug("Invalid position for a sign character character.");
                    }
                }
            }

            // Every digit in the candidate text counts, exponent digits included; with totalDigits
            // 3, typing "4" after "123" is refused.
            int numDigits = 0;
            for (int i = 0; i < totalString.length(); i++) {
                if (Character.isDigit(totalString.charAt(i))) {
                    numDigits++;
                }
            }

            if (totalDigits >= 0 && numDigits > totalDigits) {
                ch = (char) 0;
            }

            else {
                // Decimal places are the characters after the first point up to any exponent; with
                // fractionDigits 2, typing "4" after "1.23" gives "234" and is refused.
                if (totalString.indexOf(".") >= 0 && totalString.length() > totalString.indexOf(".")+1) {
                    String afterDot = totalString.substring(totalString.indexOf(".")+1);
                    if (afterDot.toLowerCase().indexOf("e") >= 0) {
                        afterDot = afterDot.substring(0, afterDot.toLowerCase().indexOf("e"));
                    }
                    if (fractionDigits >= 0 && afterDot.length() > fractionDigits) {
                        ch = (char) 0;
                        log4.debug("Too many decimal places.");
                    }
                }
            }

            // The range check is skipped entirely when either lower bound is 10 or more. Otherwise
            // a typed prefix is refused when more digits cannot bring it back into range, e.g.
            // with maxInclusive 50, typing "1" after "5" is refused.
            if (minExclusive < 10 && minInclusive < 10) {
                try {
                    // A prefix such as "-" or "1e" does not parse, so it is only logged and the
                    // character is kept.
                    double value = Double.parseDouble(totalString);
                    // Non-negative values are checked only against the upper bounds and negative
                    // values only against the lower ones.
                    if (value >= 0 ? (value > maxInclusive || value >= maxExclusive) : (value < minInclusive || value <= minExclusive)) {
                        log4.debug("outside of range.");
                        ch = (char) 0;
                    }
                }
                catch (NumberFormatException e) {
                    log4.debug("Invalid number format: " + totalString);
                }
            }
        }

        if (ch == 0) {
            return null;
        }
        return String.valueOf(ch);
    }
}
