package com.common.common.utils;

/**
 * Decoder of the maker's hidden text. Hidden text stays hidden in this build: it decodes
 * nothing and gives the text back as it came.
 */
public class StringCipher {

    public static String decode(String key, String text) {
        return text;
    }
}
