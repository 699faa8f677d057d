/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as a hexadecimal string, in
 * lower or upper case. The one-argument overload fixes lower case.
 */
package com.calberio.nassdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	 /**
     * MD5
     *
     * @param ecodeString
     * @param isUpperCase
     * @return hex digest
     */
    public static String encrypt(String ecodeString, boolean isUpperCase) {
        StringBuffer stringBuffer = new StringBuffer();
        byte[] bytes = null;
        try {

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            // A null ecodeString throws NullPointerException here, because the caught exceptions
            // do not cover it.
            messageDigest.update(ecodeString.getBytes("UTF-8"));
            bytes = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If digesting failed, bytes stays null and the method returns an empty string instead of
        // throwing.
        if (bytes != null) {
            for (byte by : bytes) {
                // Masking with 0xFF maps each signed byte into 0–255, and single digits get a
                // leading zero. For example, byte 10 gives "a", padded to "0a", and byte -1 gives
                // "ff". The 16 bytes therefore always give 32 characters.
                if (Integer.toHexString(0xFF & by).length() == 1) {
                    stringBuffer.append("0").append(Integer.toHexString(0xFF & by));
                } else {
                    stringBuffer.append(Integer.toHexString(0xFF & by));
                }
            }
        }
        if (isUpperCase) {
            return stringBuffer.toString().toUpperCase();
        } else {
            return stringBuffer.toString();
        }
    }


    /**
     * MD5
     *
     * @param ecodeString
     * @return lower-case hex digest
     */
    public static String encrypt(String ecodeString) {
        return encrypt(ecodeString, false);
    }


}
