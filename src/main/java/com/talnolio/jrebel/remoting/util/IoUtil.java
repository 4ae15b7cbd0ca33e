package com.talnolio.jrebel.remoting.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class IoUtil {

    /**
     * The Base64 text of the string's UTF-8 bytes, as used in an "Authorization: Basic" header.
     */
    public static String encodeBase64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
