/*
 * Returns the 32-character lowercase hex MD5 of the string's UTF-8 bytes, or "" when the MD5
 * digest is unavailable.
 */
package com.gardero.guard.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Md5Util {

    public static String md5(String s) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }
        byte[] byteArray = s.getBytes(StandardCharsets.UTF_8);
        byte[] md5Bytes = md.digest(byteArray);

        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255 and prints "ff".
            int val = md5Bytes[i] & 0xff;
            // Values below 16 give one hex digit, so 10 becomes "0a" and each byte stays two
            // characters.
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}
