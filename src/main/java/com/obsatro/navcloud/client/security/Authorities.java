package com.obsatro.navcloud.client.security;

import com.google.common.io.BaseEncoding;

import java.security.spec.X509EncodedKeySpec;

/**
 * Provides access to the public keys of public authorities used by NavCloud.
 * <p>
 * These keys are used to validate connections to the service.
 */
public final class Authorities {

    /**
     * DigiCert High Assurance CA key, encoded for {@link X509EncodedKeySpec}
     * usage.
     */
    public static final X509EncodedKeySpec DIGICERT_HIGH_ASSURANCE_ROOT = new X509EncodedKeySpec(
            getBytes("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxszlc+b71LvlLS0ypt/lgT/JzSVJtnEqw9WUNGeiChywX2mmQLHEt7KP0JikqUFZOtPclNY823Q4pErMTSWC90qlUxI47vNJbXGRfmO2q6Zfw6SE+E9iUb74xezbOJLjBuUIkQzEKEFV+8taiRV+ceg1v01yCT2+OjhQW3cxG42zxyRFmqesbQAUWgS3uhPrUQqYQUEiTmVhh4FBUKZ5XIneGUpX1S7mXRxTLH6YzRoGFqRoc9A0BBNcoXHTWnxV215k4TeHMFYE5RG0KYAS8Xk5iKICEXwnZreIt3jyygqoOKsKZMK/Zl2VhMGhJR6HXRpQCyASzEG7bgtROLhLywIDAQAB"));

    /**
     * VeriSign Class 3 Public Primary Certificate Authority key, encoded for
     * {@link X509EncodedKeySpec} usage.
     */
    public static final X509EncodedKeySpec VERISIGN_ROOT = new X509EncodedKeySpec(
            getBytes("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAryQICCl6NZ5gDKrnSztO3Hy8PEUcuyvg/ikC+VcIo2SFFSf18a3IMYldIugqqqZCs4/4uVW3sbdLs/6PfgdX7O9D22ZiFWHPYA2k2N744MNiCD1UE+tJyllUhSblK48bn+v1oZHCM0nYQ2NqUkvSj+hwUU3RiWl7x3D2s9wSdNt7XUtW05a/FXehsPSiJfKvHJJnGOX0BgTvkLnkAOTdOrUZ/wK69Dzu4IvrN4vs9Nes8vbwPa/ddZEzGR0cQMt0JBkhk9kU/qwqUseP1QRJ5I1jR4g8aYPL/ke9K35PxZWuDp3U0UPAZ3PjFAh+5T+fc7gzCs9dPzSHloruU+glFQIDAQAB"));

    /**
     * Geotrust Global CA key, encoded for {@link X509EncodedKeySpec} usage.
     */
    public static final X509EncodedKeySpec GEOTRUST_GLOBAL_ROOT = new X509EncodedKeySpec(
            getBytes("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2swYYzD99BcjGlZ+W988bDjkcbd4kdS8odhM+KhDtgPpTSEHCIjaWC9mOSm9BXiLnTjoBbdqfnGk5sRgprDvgOSJKA+eJdbtg/OtppHHmMlCGDUUna2YRpIuT8rxh0PBFpVXLVDviS2Aelet8u5fa9IAjbkU+BQVNdnARqN7csiRv8lVK83Qlz6cJmTM386DGXHKTubU1XupGc1V3sjs0l44U+VcT4wt/lAjNvxm5suOpDkZALeVAjmRCw7+OC7RHQWa9k0+bw8HHa8sHo9gOeL6NlMTOdReJivbPagUvTLrGAMoUgRx5aszPeE4uwc2hGKceeoWMPRfwCvocWvk+QIDAQAB"));


    /**
     * Uses the standard Base64 alphabet, not the URL-safe one. A malformed constant throws
     * IllegalArgumentException during static initialisation, and the class then fails to load.
     */
    private static byte[] getBytes(String encoded) {
        // Each call decodes into a new array, so the key specs above do not share byte arrays.
        return BaseEncoding.base64().decode(encoded);
    }

    // Disallow instantiation.
    private Authorities() {
    }
}
