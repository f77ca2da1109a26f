/*
 * Checks an e-mail address and a password against fixed regular expressions. Both methods use
 * matches(), so the whole string must fit the pattern, not just part of it.
 */
package com.obsatro.mydrive.tomtomservices.gui;

import java.util.regex.Pattern;

/**
 * Validation utilities.
 */
public class Validator {

    /**
     * Allows 6 to 12 characters from the listed set. For example "abc123" passes, while "abc12"
     * fails as too short.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^[A-Za-z0-9.,?!@_/;#* -]{6,12}$");

    private static final Pattern EMAIL_PATTERN= Pattern.compile(
                    "[a-zA-Z0-9._\\-~*\\']+@([a-zA-Z0-9_-]+[.]){1,}[a-zA-Z]{2,6}"
    );

    private Validator() {
    }

    public static final boolean isValidEmailAddress(final String email) {
        return EMAIL_PATTERN.matcher(email).matches();
    }

    public static final boolean isValidPassword(final String password) {
        return PASSWORD_PATTERN.matcher(password).matches();
    }
}
