/*
 * Keeps the app's keystore: a BKS store in a private app file, protected by the password from
 * Defrobnication, holding this device's own RSA key and certificate plus trusted peer certificates
 * filed by common name. initialize must run first. It loads the store or creates one, and makes
 * sure a currently valid own certificate exists, generating a new key pair through resetPrivateKey
 * otherwise. Every change is written back to the same file. The KeyStore in mKeyStore is shared
 * with the TLS key manager factory and the trust managers handed out, and both certificates feed a
 * six-digit pairing verification code.
 */
package com.obsatro.mydrive.communication.common;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.commons.Defrobnication;
import com.obsatro.mydrive.communication.helpers.CertificateHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.spongycastle.util.encoders.Hex;

@Log(tag = "KeyStoreManager")
public class KeyStoreManager {
    /**
     * BKS is the Bouncy Castle keystore format; the same type is used both for loading and for
     * creating the store.
     */
    protected static final String KEYSTORE_TYPE = "BKS";
    /**
     * Alias of the device's own private key entry; peer certificates are stored under their common
     * name instead.
     */
    protected static final String KEYSTORE_KEY_ENTRY_ALIAS = "key";

    protected static final String MESSAGE_DIGEST_ALGORITHM = "SHA-256";

    private static final String KEYSTORE_FILENAME = "keystore";

    private static final String KEY_PAIR_GENERATOR_ALGORITHM = "RSA";
    private static final int KEY_PAIR_SIZE = 2048;

    /**
     * The verification code has six decimal digits, taken from the first five hex characters of
     * the combined digest (20 bits, 0 to 1048575).
     */
    private static final int PAIRING_NUMBER_SIZE = 6;
    private static final int NUMBER_OF_NIBBLES = 5;

    private final Context mContext;

    /**
     * Null until initialize succeeds and again after it fails; the other methods dereference it,
     * so they rely on initialize having run.
     */
    protected KeyStore mKeyStore;

    private static final char VERIFICATION_KEY_PADDING_CHAR = '0';

    public KeyStoreManager(Context context) {
        mContext = context;
    }

    /**
     * Loads the saved store, or creates and saves an empty one when loading fails. It then
     * generates a new key and certificate when the own certificate is absent, expired or not yet
     * valid. Throws IOException with mKeyStore left null when creation or key generation fails.
     */
    public void initialize() throws IOException {
        Logger.i("Initialize keystore.");
        boolean certCreated = false;
        InputStream inputStream = null;
        try {
            Logger.d("Load existing keystore.");
            mKeyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            inputStream = mContext.openFileInput(KEYSTORE_FILENAME);
            mKeyStore.load(inputStream, Defrobnication.getDefrobnicated().toCharArray());
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Logger.d("No keystore found");
            mKeyStore = null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Logger.w(e, "Close() failure");
            }
        }
        if (mKeyStore == null) {
            Logger.d("Load existing keystore failed, creating a new keystore.");
            OutputStream outputStream = null;
            try {
                mKeyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                // load(null, null) initialises an empty store; a KeyStore must be loaded before
                // any other call on it.
                mKeyStore.load(null, null);
                outputStream = mContext.openFileOutput(KEYSTORE_FILENAME, Context.MODE_PRIVATE);
                mKeyStore.store(outputStream, Defrobnication.getDefrobnicated().toCharArray());
            } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
                Logger.w(e, "Key store creation failed");
                mKeyStore = null;
                throw new IOException("Key store creation failed");
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    Logger.w(e, "Close() failure");
                }
            }
        }

        try {
            // certCreated stays true only when a certificate exists under the key alias and its
            // validity dates cover the current time.
            Certificate privateCertificate = mKeyStore.getCertificate(KEYSTORE_KEY_ENTRY_ALIAS);
            certCreated = privateCertificate != null;
            if (certCreated) {
                ((X509Certificate) privateCertificate).checkValidity();
            }
        } catch (CertificateNotYetValidException | CertificateExpiredException | KeyStoreException e) {
            Logger.w(e, "Error verifying certificate");
            certCreated = false;
        }

        if (!certCreated) {
            try {
                resetPrivateKey();
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
                Logger.w(e, "Reset private key exception");
                mKeyStore = null;
                throw new IOException("Certificate creation failed");
            }
        }
    }

    /**
     * Stores a peer certificate as a trusted entry under its common name and writes the whole
     * store to the file. A later certificate with the same common name overrides the earlier one.
     * Failures in reading the name, storing or writing are logged and not rethrown.
     */
    public void addCertificateEntry(@NonNull X509Certificate certificate) throws CertificateException {
        Logger.d("Add client certificate entry to keystore");
        OutputStream outputStream = null;
        try {
            String commonName = CertificateHelper.getCommonName(certificate);
            mKeyStore.setCertificateEntry(commonName, certificate);
            outputStream = mContext.openFileOutput(KEYSTORE_FILENAME, Context.MODE_PRIVATE);
            mKeyStore.store(outputStream, Defrobnication.getDefrobnicated().toCharArray());
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Logger.w(e, "Exception");
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Logger.w(e, "Close() failure");
            }
        }
    }

    /**
     * Looks up the stored certificate by the presented certificate's common name; it is trusted
     * only if that entry exists and equals the presented certificate, so a different certificate
     * with a matching name gives false.
     */
    public boolean isClientCertificateTrusted(@NonNull X509Certificate clientCertificate) throws KeyStoreException,
            NoCommonNameCertificateException {
        String commonName = CertificateHelper.getCommonName(clientCertificate);
        Certificate trustedClientCertificate = mKeyStore.getCertificate(commonName);

        boolean isTrusted = (trustedClientCertificate != null) && trustedClientCertificate.equals(clientCertificate);
        if (!isTrusted) {
            Logger.d("verifying if certificate is trusted. x509certificate = " + clientCertificate);
            Logger.d("Common name = " + commonName);
            Logger.d("trusted certificate = " + trustedClientCertificate);
        }

        return isTrusted;
    }

    /**
     * Creates a fresh 2048-bit RSA key pair and a certificate with the device id as common name,
     * replacing any entry under the key alias, then saves the store. A write failure is only
     * logged, leaving the new key in memory but not on file.
     */
    public void resetPrivateKey() throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        Logger.d("Reset private key");

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_PAIR_GENERATOR_ALGORITHM);
        keyPairGenerator.initialize(KEY_PAIR_SIZE);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        PublicKey pubKey = keyPair.getPublic();
        PrivateKey privKey = keyPair.getPrivate();

        String commonName = CertificateHelper.getDeviceId();
        X509Certificate certificate = CertificateBuilder.build(pubKey, privKey, commonName);

        // The key entry is protected with the reversed keystore password.
        String revDefrobtionicated = new StringBuilder(Defrobnication.getDefrobnicated()).reverse().toString();
        mKeyStore.setKeyEntry(KEYSTORE_KEY_ENTRY_ALIAS, privKey, revDefrobtionicated.toCharArray(),
                new Certificate[]{certificate});

        OutputStream outputStream = null;
        try {
            outputStream = mContext.openFileOutput(KEYSTORE_FILENAME, Context.MODE_PRIVATE);
            mKeyStore.store(outputStream, Defrobnication.getDefrobnicated().toCharArray());
        } catch (IOException e) {
            Logger.w(e, "Exception");
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Logger.w(e, "Close() failure");
            }
        }
    }

    /**
     * Builds a key manager factory of the platform default algorithm over the current store, so
     * TLS presents the own key and its certificate chain.
     */
    public KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException, UnrecoverableKeyException,
            KeyStoreException {
        Logger.d("Init key manager factory");
        KeyManagerFactory keyManagerFactory =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Must match the reversed password resetPrivateKey protects the key entry with; any other
        // password makes init fail with UnrecoverableKeyException.
        String revDefrobnicated = new StringBuilder(Defrobnication.getDefrobnicated()).reverse().toString();
        keyManagerFactory.init(mKeyStore, revDefrobnicated.toCharArray());
        return keyManagerFactory;
    }

    /**
     * Each call creates a new trust manager bound to the KeyStore object held at that moment.
     */
    public AdditionalKeyStoresTrustManager getAdditionalKeyStoresTrustManagers() {
        return new AdditionalKeyStoresTrustManager(true, mKeyStore);
    }

    /**
     * Hands the current KeyStore object to an existing trust manager, so one made before a later
     * initialize sees the replacement.
     */
    public void updateTrustManager(AdditionalKeyStoresTrustManager trustManager) {
        trustManager.setKeyStores(mKeyStore);
    }

    /**
     * Hashes the peer's encoded certificate and this device's own certificate with SHA-256,
     * hex-encodes both and derives the code in own-then-peer order. Returns an empty string when
     * hashing or encoding fails.
     */
    public String createVerificationCode(X509Certificate clientX509Certificate) {
        String code = "";
        try {
            MessageDigest md = MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM);
            byte[] certificate = clientX509Certificate.getEncoded();
            byte[] digest = md.digest(certificate);
            String clientDigestString = Hex.toHexString(digest);
            X509Certificate ownCertificate = (X509Certificate) mKeyStore.getCertificate(KEYSTORE_KEY_ENTRY_ALIAS);
            byte[] ownCertificateEncoded = ownCertificate.getEncoded();
            // digest() resets md, so the same instance can hash the second certificate.
            digest = md.digest(ownCertificateEncoded);
            String ownDigestString = Hex.toHexString(digest);
            code = generatePaddedCode(ownDigestString, clientDigestString);
        } catch (KeyStoreException | CertificateEncodingException | NoSuchAlgorithmException e) {
            Logger.w(e, "Error while generating verification code");
        }

        return code;
    }

    /**
     * Hashes the two hex strings joined together with SHA-256 again and reduces the first five hex
     * characters to six decimal digits. Example: a combined digest starting "fffff" gives 1048575,
     * modulo 1000000 is 48575, padded to "048575"; one starting "00abc" gives 2748 and "002748".
     * Swapping the arguments changes the result.
     */
    protected static String generatePaddedCode(String ownDigestString, String clientDigestString)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM);
        String combinedDigestStrings = ownDigestString + clientDigestString;
        byte[] combinedDigest = md.digest(combinedDigestStrings.getBytes());
        String combinedDigestString = Hex.toHexString(combinedDigest);

        String verificationString = "";

        // A SHA-256 hex string has 64 characters, so this branch is taken; otherwise the empty
        // string would be returned.
        if (combinedDigestString.length() >= NUMBER_OF_NIBBLES) {
            String stringToConvert = combinedDigestString.substring(0, NUMBER_OF_NIBBLES);
            int number = Integer.valueOf(stringToConvert, 16);
            // Values from 1000000 to 1048575 wrap to 0 to 48575.
            int verificationNumber = number % (int)Math.pow(10, PAIRING_NUMBER_SIZE);
            verificationString = StringUtils.leftPad(Integer.toString(verificationNumber),
                    PAIRING_NUMBER_SIZE, VERIFICATION_KEY_PADDING_CHAR);
        }
        return verificationString;
    }
}
