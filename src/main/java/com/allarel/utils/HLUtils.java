package com.allarel.utils;

import java.util.regex.Pattern;

/**
 * Input format checks. Passwords are 6 to 20 printable ASCII characters without spaces, the set
 * LimitInputTextWatcher lets through.
 */
public class HLUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** A national number without the country code, which is picked separately. */
    private static final Pattern MOBILE = Pattern.compile("^[0-9]{6,15}$");
    private static final Pattern NUMERIC = Pattern.compile("^[0-9]+$");
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{6,20}$");
    private static final Pattern IP_PART = Pattern.compile("^(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])$");

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static boolean isMobile(String s) {
        return s != null && MOBILE.matcher(s).matches();
    }

    public static boolean isNumeric(String s) {
        return s != null && NUMERIC.matcher(s).matches();
    }

    /**
     * Device (LAN) and registration password: 6 to 20 printable ASCII characters, no spaces.
     */
    public static boolean isPassword(String s) {
        return s != null && PASSWORD.matcher(s).matches();
    }

    /**
     * Account password on change: the isPassword rule, holding at least one letter and one digit.
     */
    public static boolean isPwd(String s) {
        if (!isPassword(s)) {
            return false;
        }
        boolean letter = false, digit = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                letter = true;
            } else if (c >= '0' && c <= '9') {
                digit = true;
            }
        }
        return letter && digit;
    }

    /**
     * Dotted IPv4 address, four parts of 0 to 255 without leading zeros.
     */
    public static boolean isIPAddress(String s) {
        if (s == null) {
            return false;
        }
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!IP_PART.matcher(part).matches()) {
                return false;
            }
        }
        return true;
    }
}
