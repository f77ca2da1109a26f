/*
 * Keeps one language and country pair for the whole process, starting as en-US, and renders it in
 * two string forms.
 */
package com.obsatro.mydrive.commons;

import java.util.Locale;

public class TTLocale {

    private final static String TT_SUFIXE = "tt";

    private static final String SEPARATOR = "-";

    private static TTLocale sTTLocale;

    private String mCountry;

    private String mLanguage;

    public static TTLocale getInstance() {
        if (sTTLocale == null) {
            sTTLocale = new TTLocale("en", "US");
        }
        return sTTLocale;
    }

    private TTLocale(String language, String country) {
        mCountry = country;
        mLanguage = language;

    }

    /**
     * Changes the shared instance, so every later format call uses the new pair.
     */
    public void setLocale(Locale locale) {
        mCountry = locale.getCountry();
        mLanguage = locale.getLanguage();
    }


    /**
     * For en and US this gives "en-US-tt".
     */
    public String getTTLocale() {
        return mLanguage + SEPARATOR + mCountry + SEPARATOR + TT_SUFIXE;
    }

    /**
     * Same pair without the suffix, e.g. "en-US".
     */
    public String getNCLocale() {
        return mLanguage + SEPARATOR + mCountry;
    }


}
