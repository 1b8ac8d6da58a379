/*
 * Builds one random string per instance in the braced 8-4-4-4-12 hex layout, for example
 * {1A2B3C4D-5E6F-7A8B-9C0D-1E2F3A4B5C6D}. Each digit is drawn uniformly from 0-9 and A-F with
 * java.util.Random, and getGuid returns that same string on every call. No version or variant
 * digits are fixed.
 */
package com.lorvoria.editlive.common;

import java.util.Random;

public class GuidGenerator {

    String guid = new String();
    char hexDigits[] = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    Random random = new Random();


    public GuidGenerator() {
        this.guid = generateGuid();
    }

    public String getGuid() {
        return this.guid;
    }

    private String generateGuid() {
        StringBuffer guid = new StringBuffer();
        guid.append('{');
        for (int i = 0; i < 8; i++) guid.append(nextHexDigit());
        guid.append('-');
        for (int i = 0; i < 4; i++) guid.append(nextHexDigit());
        guid.append('-');
        for (int i = 0; i < 4; i++) guid.append(nextHexDigit());
        guid.append('-');
        for (int i = 0; i < 4; i++) guid.append(nextHexDigit());
        guid.append('-');
        for (int i = 0; i < 12; i++) guid.append(nextHexDigit());
        guid.append('}');

        return guid.toString();
    }

    private char nextHexDigit() {
        return hexDigits[random.nextInt(hexDigits.length)];
    }


}
