package com.dradetra.magictags.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String hashing used to build storage keys from user data.
 */
public class StringEncryption {

    /**
     * SHA-1 of the UTF-8 bytes of the text, as 40 hex digits.
     */
    public static String hashSHA1(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // b & 0xff gives 0..255, so negative bytes print as two digits, e.g. -1 as "ff", not
            // as a sign-extended value.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
