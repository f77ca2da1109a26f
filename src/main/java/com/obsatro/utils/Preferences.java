package com.obsatro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

public final class Preferences {

    /**
     * Key of the stored state of the privacy agreement.
     */
    public static final String SHARED_PREFERENCES_PRIVACY_AGREEMENT_ACCEPTED_STATE = "pref_privacy_agreement_state";

    public static final String NAVCLOUD_TOKEN = "NavCloud";

    /**
     * Denotes whether the TomTom account authentication process is currently running.
     */
    public static final String SHARED_PREFERENCES_AUTHENTICATION_IN_PROGRESS    = "pref_authentication_in_progress";

    public static final String SHARED_PREFERENCES_SHOW_NAVCLOUD_REMINDER        = "preference_show_navcloud_reminder";

    /**
     * Uses the default shared preferences of the application context, so values are app-wide and
     * no activity context is held. apply() writes in the background.
     */
    public static void storeBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String preferenceName, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean(preferenceName, defaultValue);
    }

    public static void clearPreference(final Context context, final String preferenceName) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(preferenceName).apply();
    }

    /**
     * very very very simple encryption / decryption. Not at all intended for anything else then protecting
     * users "from themselves" or just 'common human mistakes'
     */
    public static void storeStringPreferenceSimpleEncryption(Context context, String key, String value) {
        // An empty or null value is stored as null, which SharedPreferences treats as removing the
        // key.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, caesarCipherEncrypt(value)).apply();
    }

    /**
     * very very very simple encryption / decryption. Not at all intended for anything else then protecting
     * users "from themselves" or just 'common human mistakes'
     */
    public static String getStringPreferenceSimpleDecryption(Context context, String preferenceName, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The default value also goes through the decoding, so pass null or an already encoded
        // string. An empty default gives null.
        return caesarCipherDecrypt(prefs.getString(preferenceName, defaultValue));
    }

    /**
     * Obfuscates the value: Base64 encoded, reversed and every character shifted by four.
     *
     * @param value : the string
     * @return the obfuscated string, or null when the value is empty.
     */
    private static String caesarCipherEncrypt(String value) {
        if (TextUtils.isEmpty(value)) return null;
        // NO_WRAP keeps line breaks out of the Base64 text, so every character that is reversed
        // and shifted is a Base64 character. Both directions use the platform default charset for
        // the bytes.
        String base64EncodeToString = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
        base64EncodeToString = new StringBuffer(base64EncodeToString).reverse().toString();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < base64EncodeToString.length(); i++) {
            // Each character moves up four code points. For example, the padding '=' (61) becomes
            // 'A' (65).
            sb.append((char) (base64EncodeToString.charAt(i) + 4));
        }
        return sb.toString();
    }

    private static String caesarCipherDecrypt(String encrypt) {
        if (TextUtils.isEmpty(encrypt)) return null;
        final StringBuilder sb = new StringBuilder();
        // These steps undo the encoding in reverse order: shift back by four, reverse, then Base64
        // decode. Changing one side means changing the other, or stored values stop decoding.
        for (int i = 0; i < encrypt.length(); i++) {
            sb.append((char) (encrypt.charAt(i) - 4));
        }
        encrypt = new StringBuffer(sb.toString()).reverse().toString();
        encrypt = new String(Base64.decode(encrypt, Base64.NO_WRAP));
        return encrypt;
    }
}
