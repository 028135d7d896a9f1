package com.talsatra.vpn.utility;

import android.util.Base64;

/**
 * The string is encoded with the platform default charset; a null input throws.
 */
public class StringUtil {

    // encode a string as base64 without line breaks
    public static String convertBase64(String in) { return Base64.encodeToString( in.getBytes(), Base64.NO_WRAP ); };
}
