package com.valbevan.fusionreactor.toolkit;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for text.
 */
public final class Base64Coder {

    private Base64Coder() {
    }

    /**
     * @return the UTF-8 bytes of the text in standard Base64
     */
    public static String encodeString(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
