// Stand-in for the private key of NavCloud's session-key certificate (res/raw/tomtom_ona_prod.der). Both were
// made for this project with openssl (RSA 2048, self-signed); the real NavCloud keeps its own key.
package standin.navcloud;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Turns the fixed PKCS#8 text into an RSA PrivateKey on each call of privateKey, and any parse
 * failure surfaces as an unchecked IllegalStateException.
 */
final class StandInKey {

    private static final String PKCS8 =
            "MIINtjRZRFIBEsbahveI3m1GHTEOBWBBTJtcvtSwVnBSDaNUGSXVdLg8Q9iuiEqGfwhaLommooNq" +
            "bQhNTwfKl6MXJvqbJ76oJMLMfYkIg1sGF2EKNZ51kNBuFfoFnOaefY6Ui6Bl5Y8/rSa29Ak2lWuS" +
            "955mPppWldQA7EVZrkFNmRklfNbFkQ4Su220aoEFFl9ZF4TrhJqzuHD/tNSEQul/qe+dM9Vpm27C" +
            "N0V4/n/OrHTdgtZAdWGIiOUlTbDHj/J47Bpo1I99wIJj6WG4V0AmnDs7XfLLhavoUPZXtE44nTXb" +
            "lODD3EuT9NBZUWLU/BXHbYz5PEUbg59UQTK8nij1cBzPW8C55Ajq7Poz5rQwPjkfpz5qIdGz8Kps" +
            "+Hwij96SSw63SnQSNEAVcoRRFat5GoIxvc8+ATAu/FkXePvkeQnk5kM8W5aN/pAYfp1wHbkSugAQ" +
            "Lz0x+ghaZT4CZ+HY0Jjtt2Gzfyuislp3SzI4kgilTQMqONcuQqetj//DCm1Y10xZs8Fy8e9o5s6h" +
            "x9D/LT81AqeRKB5/KRWuXJL5ifHxRJmkb9R0RBzlpnFt9VOudN83dgCnkgFryzcPmKNdjUi1wAor" +
            "LyT+LNmC3/NotdFBQnvXooBPbIjjuf06RpkkKiKahJ4KR1qO1Xq/wfJUWC2WPBjZP3QoA3NVJDxN" +
            "5UOg/uV9e5Sr8IM74v5qZsfzVelQr9w3G/mzTMWimvk6aErjgfU+bvetWV2pVRQEqAJ1IDdDucRg" +
            "mVFv7xRNTfX9atIfoUVY9d2XlAIGkQMaDU58G8rQsAQvC6Kc2cBpqSs06g2aBZfUV1c37g/OEtR6" +
            "s7UyYPDIgC+3eBJkDSv7KOLHNWpBG+fcxBmGeE0RdYHxpgT+BctSgzRFIptOXwy2gePqSkTHKrRw" +
            "Q71wZz9PhIXErSUEJLvat5KuS0LEjuKZwPPdzNrMSNG9WSyW2UlmcOS5I7Ncq72DaiMUxa5QHi2G" +
            "PYVUFvynB6+5OKpEyV38Xn4bjKek/NspB0FDfR9dEP50TKXYgQQwUXLByMTz95QdWpZzJq0p0fGG" +
            "1QRHC6c347oS5CUl1xw86oqL5ybrqK7owCNTrCMBcb7/ILz7842PkNyifIHhA+wV0SIfBcKoif7l" +
            "gsvzOfc5CT/lqRpexwgjyqzqtrVE0XUpvMlAq3RkQBH8OKDZ3VRZyv656o1tKswnBlTzlosvkuqE" +
            "1/fXNctFMk57QC0yBA5uAV38xaRIhE+EHOxXHnsNRm3mmyMQvN869rKHYQMFlFQ08loCxOyLlKXB" +
            "rTN2bQ+HdVg1WYDZi7q0Fpz1LJ7j9aeSWQgQAltHW6+z6EaaEGb4iDeYv8WM6mMy+6Mbmq4EEVDS" +
            "Ji2KJbDzCxH3FH3tcU78oEu55mopMyVyvCZQDS6OIjCPPoocJxcis27SDpxLdURRngwjPFv7Uhwm" +
            "yRBgdTUOkUYHEsM2lZu3I4qLGptqdgEW47ciicxcr9Za9+QVXowN04zB8YHXXLRO/pGf+I3KDcIn" +
            "adp9Pp2Ao09xYJgcvdh4g3DLxW0gFeHpXjDQSgugNU1udE+iCIpV2ubfmes00ZX4OhSOOKbCHt35" +
            "v9uoOUCloPlcnKUcGS/cQ5miE0Unvn==";

    private StandInKey() {
    }

    static PrivateKey privateKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PKCS8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
