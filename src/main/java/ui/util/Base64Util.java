/*
 * Decodes Base64 text and builds a string in the given charset, returning null for malformed input
 * or an unknown charset.
 */
package ui.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64解码
 */
public class Base64Util {

    public static String base64DecodeString(String str, String charsetName) {
        try {
            return new String(Base64.decode(str, Base64.DEFAULT), charsetName);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
