package com.zenraro.zishi.Common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Small helpers shared by the screens that save user data through URLs.
 */
public class CommonUtil {

    /** URL-encodes text as UTF-8 for a query parameter; null or empty gives "". */
    public static String toURLEncoded(String paramString) {
        if (paramString == null || paramString.equals("")) {
            return "";
        }
        try {
            return URLEncoder.encode(paramString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
