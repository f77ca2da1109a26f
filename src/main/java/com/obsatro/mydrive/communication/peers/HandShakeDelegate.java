/*
 * Receives outcomes from HandShakeRunnable: trust checks, pairing start, an accepted socket, or a
 * request to reset listening.
 */
package com.obsatro.mydrive.communication.peers;

import com.obsatro.mydrive.communication.common.AdditionalKeyStoresTrustManager;
import com.obsatro.mydrive.communication.common.KeyStoreManager;
import com.obsatro.mydrive.communication.common.NoCommonNameCertificateException;
import com.obsatro.mydrive.communication.wrappers.TcpSocketWrapper;

import java.security.KeyStoreException;

public interface HandShakeDelegate {

    void onHandShakeRequiresRestartListening();

    /**
     * Declared to throw when a trust manager, key store or certificate is unavailable.
     */
    boolean isTrustedConnection(AdditionalKeyStoresTrustManager trustManager,
            KeyStoreManager keyStoreManager)
            throws NoCommonNameCertificateException, KeyStoreException;

    void startPairing(AdditionalKeyStoresTrustManager trustManager, KeyStoreManager keyStoreManager);

    void setResult(TcpSocketWrapper socketWrapper);

}
