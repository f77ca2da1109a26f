/*
 * Checks candidate email addresses and passwords against character patterns, compiled once at
 * class load, and against length limits.
 */
package com.obsatro.mydrive.authentication.businessLogic;

import java.util.regex.Pattern;

public final class Validator {
    private static final String USER_REGULAR_EXPRESSION = "^[_a-z0-9-\\+#$%'*+\\-/=?^_`{|}~]+(\\.[_a-z0-9-#$%'*+\\-/=?^_`{|}~]+)*";
    private static final String DOMAIN_REGULAR_EXPRESSION = "[a-z0-9-\\-_+*]+(\\.[a-z0-9\\-_+*]+)*(\\.[a-z0-9\\-_+*]{1,})$";
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^[A-Za-z0-9 !\"#$%&'()*+,-./:;<=>\\\\?@\\[\\]^_`\\{|\\}~]*$");
    private static final Pattern EMAIL_PATTERN;

    private static final int USERNAME_MAXIMUM_LENGTH = 64;
    private static final int DOMAIN_MAXIMUM_LENGTH = 255;
    private static final int PASSWORD_MINIMUM_LENGTH = 6;
    private static final int PASSWORD_MAXIMUM_LENGTH = 32;

    static {
        final String emailRegularExpression = "(?i)" + USER_REGULAR_EXPRESSION + '@' + DOMAIN_REGULAR_EXPRESSION; // (?i) defines case insensitive flag
        EMAIL_PATTERN = Pattern.compile(emailRegularExpression);
    }

    private Validator() {
    }

    public static boolean isValidEmailAddress (final String candidate) {
        final String[] candidateParts = candidate.split("@");
        return  candidateParts.length > 1                               &&
                EMAIL_PATTERN.matcher(candidate).matches()              &&
                candidateParts[0].length() <= USERNAME_MAXIMUM_LENGTH   &&
                candidateParts[1].length() <= DOMAIN_MAXIMUM_LENGTH;
    }

    public static boolean isValidPassword (final String candidate) {
        // Only ASCII letters, digits, space and ASCII punctuation pass, at 6 to 32 characters; an
        // empty string matches the pattern but fails the minimum length.
        final int length = candidate.length();
        return  PASSWORD_PATTERN.matcher(candidate).matches()   &&
                length >= PASSWORD_MINIMUM_LENGTH               &&
                length <= PASSWORD_MAXIMUM_LENGTH;
    }
}
