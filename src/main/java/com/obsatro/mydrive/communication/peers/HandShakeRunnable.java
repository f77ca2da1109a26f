/*
 * Runs the TLS handshake and a validation exchange for one accepted socket, then reports the
 * outcome to its HandShakeDelegate. run() starts the handshake and waits on mHandshakeCV until the
 * socket wrapper calls onHandShakeSuccess or onFail, then asks the delegate whether the client
 * certificate is trusted. Both sides then trade zero-terminated VALIDATION:PASS or VALIDATION:FAIL
 * strings, and each read runs on the executor with a one-minute limit. The result is setResult,
 * startPairing, or a request to restart listening.
 */
package com.obsatro.mydrive.communication.peers;

import android.os.ConditionVariable;

import com.obsatro.commons.ByteParser;
import com.obsatro.mydrive.communication.common.AdditionalKeyStoresTrustManager;
import com.obsatro.mydrive.communication.common.KeyStoreManager;
import com.obsatro.mydrive.communication.common.NoCommonNameCertificateException;
import com.obsatro.mydrive.communication.wrappers.TcpSocketWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import nl.sylevia.commons.logging.Logger;

public class HandShakeRunnable implements Runnable, HandShakable {
    private final TcpSocketWrapper mSocketWrapper;
    private final HandShakeDelegate mDelegate;
    private static final int VALID_BUFFER_SIZE = 256;
    private static final String VALID_PASS = "VALIDATION:PASS";
    private static final String VALID_FAIL = "VALIDATION:FAIL";
    private final ExecutorService mExecutorService;
    private final AdditionalKeyStoresTrustManager mTrustManager;
    private final KeyStoreManager mKeyStoreManager;
    /**
     * Opened by either callback; run() blocks on it with no time limit after starting the
     * handshake.
     */
    private final ConditionVariable mHandshakeCV = new ConditionVariable();

    /**
     * This type of task is used to read from input stream in blocking matter.
     */
    private static class ReadClientValidationTask implements Callable<String> {
        private final InputStream mInputStream;

        public ReadClientValidationTask(final InputStream inputStream) {
            mInputStream = inputStream;
        }

        @Override
        public String call() throws Exception {
            // Runs on the executor so run() can bound the wait with Future.get; VALID_BUFFER_SIZE
            // is passed as the read limit.
            return ByteParser.readString(mInputStream, VALID_BUFFER_SIZE);
        }
    }

    public HandShakeRunnable(final TcpSocketWrapper socketWrapper,
            final ExecutorService executorService,
            final HandShakeDelegate delegate,
            final AdditionalKeyStoresTrustManager trustManager,
            final KeyStoreManager keyStoreManager) {
        mSocketWrapper = socketWrapper;
        mDelegate = delegate;
        mExecutorService = executorService;
        mTrustManager = trustManager;
        mKeyStoreManager = keyStoreManager;
    }

    @Override
    public void onHandShakeSuccess() {
        mHandshakeCV.open();
    }

    @Override
    public void onFail() {
        mHandshakeCV.open();
    }

    private void closeConnection() {
        try {
            mSocketWrapper.close();
        } catch (final IOException ex) {
            Logger.e(ex, "Error while closing connection");
        }
    }

    /**
     * Tells the client it is not trusted, then closes the socket.
     */
    private void failHandshake() throws IOException {
        mSocketWrapper.getOutputStream().write(ByteParser.stringToZeroTerminate(VALID_FAIL));
        closeConnection();
    }

    @Override
    public void run() {
        // A socket closed before the handshake cannot be used; the delegate resets so that a new
        // connection can be accepted.
        if (mSocketWrapper.isClosed()) {
            Logger.e("HandShakeRunnable.run(): mSocketWrapper is closed.");
            mDelegate.onHandShakeRequiresRestartListening();
            return;
        }

        try {
            mSocketWrapper.startSslHandshake(this);

            mHandshakeCV.block();

            // Trust is decided by the delegate from the client certificate captured in
            // mTrustManager during the handshake.
            final boolean isTrusted = mDelegate.isTrustedConnection(mTrustManager,
                    mKeyStoreManager);

            if (isTrusted) {
                // Sends PASS first, then waits up to one minute for the client's verdict on this
                // side.
                mSocketWrapper.getOutputStream().write(
                        ByteParser.stringToZeroTerminate(VALID_PASS));

                final InputStream inputStream = mSocketWrapper.getInputStream();

                final Future<String> readResultFuture =
                        mExecutorService.submit(new ReadClientValidationTask(inputStream));

                final String clientValidation = readResultFuture.get(1, TimeUnit.MINUTES);


                // PASS from the client completes the connection; FAIL means the client does not
                // trust this side, so pairing starts; any other reply closes the socket and
                // relistens.
                if (VALID_PASS.equals(clientValidation)) {
                    mDelegate.setResult(mSocketWrapper);
                } else if (VALID_FAIL.equals(clientValidation)) {
                    closeConnection();
                    mDelegate.startPairing(mTrustManager, mKeyStoreManager);
                } else {
                    closeConnection();
                    mDelegate.onHandShakeRequiresRestartListening();
                }

            } else {
                Logger.d("Connection is not trusted");
                // The client's message is read and discarded before FAIL is sent, then pairing
                // starts with this trust manager, which holds the client certificate.
                final InputStream inputStream = mSocketWrapper.getInputStream();

                final Future<String> readResultFuture =
                        mExecutorService.submit(new ReadClientValidationTask(inputStream));
                readResultFuture.get(1, TimeUnit.MINUTES);
                failHandshake();
                mDelegate.startPairing(mTrustManager, mKeyStoreManager);
            }
        } catch (final SSLHandshakeException error) {
            Logger.e(error, "Handshake failed.");
            onFail();
            mDelegate.onHandShakeRequiresRestartListening();

        } catch (final IOException exIo) {
            Logger.e(exIo, "IOException");
            mDelegate.onHandShakeRequiresRestartListening();


        } catch (final KeyStoreException ekse) {
            Logger.e(ekse, "KeyStore certificate check failed.");
            closeConnection();
            mDelegate.onHandShakeRequiresRestartListening();

        } catch (final NoCommonNameCertificateException endce) {
            Logger.e(endce, "Common name couldn't be extracted from certificate.");
            closeConnection();
            mDelegate.onHandShakeRequiresRestartListening();

        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Logger.e(e, "Validation read failure.");
            closeConnection();
            mDelegate.onHandShakeRequiresRestartListening();
        }

    }
}
