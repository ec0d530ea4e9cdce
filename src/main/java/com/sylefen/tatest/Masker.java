/*
 * Turns a file name into a short masked name that starts with the given tag character; for one app
 * name it only swaps the file name's first character for the tag, otherwise it derives the rest
 * from an MD5 hash.
 */
package com.sylefen.tatest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Masker {
    public Masker() {}

    public String maskFile(String fileName, char tag, String appName)
            throws NoSuchAlgorithmException {
        String digChar = "0123456789abcdefghijklmnopqrstuvwxyz";
        int retLen = 12;
        String ret = "";
        // This branch keeps the file name's length, and an empty fileName makes substring(1)
        // throw.
        if (appName.equals("POSWEB")) {
            ret = tag + fileName.substring(1);
        } else {
            // Tag followed by up to 11 base-36 characters taken from the MD5 of appName + fileName
            byte[] nameBytes = (appName + fileName).getBytes(StandardCharsets.UTF_8);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(nameBytes);
            StringBuilder masked = new StringBuilder(tag + "");
            // MD5 gives 16 bytes, so retLen ends the loop first, giving the tag plus 11
            // characters, 12 in all.
            for (int i = 1; i < retLen && i <= digest.length; i++) {
                // The 0xff mask reads the byte as 0 to 255; byte -1 becomes 255, and 255 % 36 = 3
                // picks '3'.
                int index = (digest[i - 1] & 0xff) % digChar.length();
                masked.append(digChar.charAt(index));
            }
            ret = masked.toString();
        }
        return ret;
    }
}
