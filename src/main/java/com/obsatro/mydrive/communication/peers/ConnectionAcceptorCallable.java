/*
 * Accepts one incoming connection on a local port, over TLS with client authentication or over
 * plain TCP, and returns it from call(). call() runs an accept loop; in TLS mode each accepted
 * socket goes to a HandShakeRunnable, which reports back through the HandShakeDelegate methods,
 * while a plain socket ends the loop at once. An untrusted client starts a pairing: a verification
 * code is shown or auto-accepted, and then acceptPairRequest, a PairingAcceptedEvent, the timeout
 * or a disconnect broadcast decides whether the client certificate is stored. Closing the server
 * socket from any thread unblocks accept, and the loop then reopens it unless finishCallable has
 * cleared mIsListening.
 */
package com.obsatro.mydrive.communication.peers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.obsatro.commons.events.PairingAcceptedEvent;
import com.obsatro.commons.events.PairingFinishedEvent;
import com.obsatro.mydrive.communication.common.AdditionalKeyStoresTrustManager;
import com.obsatro.mydrive.communication.common.KeyStoreManager;
import com.obsatro.mydrive.communication.common.NoCommonNameCertificateException;
import com.obsatro.mydrive.communication.notifications.PairVerifyNotification;
import com.obsatro.mydrive.communication.wrappers.TcpSocketWrapper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import nl.sylevia.commons.logging.Logger;

/**
 * Waits for the incoming connection, and returns it to the asker when established. Should be
 * stopped when unused. On IOExceptions, server socket is re-opened.
 */
public class ConnectionAcceptorCallable implements Callable<TcpSocketWrapper>,
        HandShakeDelegate {

    /**
     * Broadcast action whose boolean extra under CONNECTED_STATE_KEY reports a link state; a false
     * value cancels pairing via mApplinkConnectReceiver.
     */
    private static final String CONNECTED_STATE_ACTION =
            "com.obsatro.mydrive.applink.action.CONNECTED_STATE_CHANGED";
    private static final String CONNECTED_STATE_KEY = "connected_state";

    /**
     * Pending-connection queue length passed to the TLS server socket; the plain socket uses the
     * ServerSocket default.
     */
    private static final int LISTEN_BACKLOG = 5;
    /**
     * Milliseconds a pairing waits for user input before stopPairing runs, that is 60 s.
     */
    private static final int PAIRING_USERINPUT_TIMEOUT = 60000;
    private static final String SSL_CONTEXT_PROTOCOL = "TLSv1.2";
    /**
     * Trust manager of the current TLS server socket; it captures the client certificate read by
     * isTrustedConnection, showPairNotification and acceptPairRequest. Replaced on each
     * startListening and cleared by stopPairing, both under the pairing lock.
     */
    private AdditionalKeyStoresTrustManager mAdditionalKeyStoresTrustManager;
    private final Context mContext;
    private final PairingListener mPairingListener;
    private final KeyStoreManager mKeyStoreManager;
    private final boolean mIsSSLEnabled;
    /**
     * Lock guarding mAdditionalKeyStoresTrustManager, mHandShake and mIsPairingInProgress across
     * the accept thread, handshake threads and event callbacks.
     */
    private final Object mPairingInProgressSynchronizator = new Object();
    /**
     * Cleared only by finishCallable; the accept loop in call() runs while it is true.
     */
    private volatile boolean mIsListening = true;
    /**
     * True from a non-empty verification code until acceptance or stopPairing; while set, new
     * handshakes are parked in mHandShake instead of run.
     */
    private volatile boolean mIsPairingInProgress = false;
    /**
     * Most recent handshake accepted during a pairing; acceptPairRequest runs it once the pairing
     * is accepted.
     */
    private HandShakeRunnable mHandShake = null;
    /**
     * Returned by call(); stays null if the loop ends through close() without setResult.
     */
    private TcpSocketWrapper mSocketResult;
    private final ExecutorService mExecutorService;
    private final PairingDelegate mPairingDelegate;
    /**
     * Bound to the main looper, so pairing timeouts run on the main thread.
     */
    private final Handler mHandler;
    private Runnable mTimeOutPairing;

    /**
     * Consecutive IOExceptions in the accept loop; reset to zero after each accepted connection.
     */
    private int mServerSocketFailureCounter = 0;
    private final int MAX_SERVER_SOCK_FAILURE_BEFORE_SLEEP = 5;


    /**
     * Opened after the first startListening attempt, even a failed one, so getPort stops blocking.
     */
    private final ConditionVariable mSocketCreated;
    private int mPort;

    private ServerSocket mServerSocket;

    public ConnectionAcceptorCallable(final Context context, final PairingListener pairingListener,
                               final KeyStoreManager keyStoreManager,
                               final boolean isSSLEnabled, final ExecutorService executorService,
                               final int port, final PairingDelegate pairingDelegate) {
        mContext = context;
        mPairingListener = pairingListener;
        mKeyStoreManager = keyStoreManager;
        mIsSSLEnabled = isSSLEnabled;
        mHandler = new Handler(Looper.getMainLooper());
        mExecutorService = executorService;
        mPort = port;
        mPairingDelegate = pairingDelegate;
        mSocketCreated = new ConditionVariable();
    }

    /**
     * Blocks until the first listen attempt has finished, then returns the port passed to the
     * constructor, not the one read from the bound socket.
     */
    public int getPort() {
        mSocketCreated.block();
        return mPort;
    }

    @Override
    public void startPairing(final AdditionalKeyStoresTrustManager additionalKeyStoreTM,
                             final KeyStoreManager keyStoreManager) {
        showPairNotification(additionalKeyStoreTM, keyStoreManager);
    }

    @Override
    public boolean isTrustedConnection(final AdditionalKeyStoresTrustManager trustManager,
                                       final KeyStoreManager keyStoreManager)
            throws NoCommonNameCertificateException, KeyStoreException {
        // Holds the pairing lock so the check cannot interleave with startListening, stopPairing
        // or acceptPairRequest, which change the trust manager and key store under it. A null
        // trust manager or key store manager is reported as NoCommonNameCertificateException.
        synchronized (mPairingInProgressSynchronizator) {
            if (trustManager == null) {
                throw new NoCommonNameCertificateException(
                        "ConnectionAcceptorCallable.isTrustedConnection()" +
                                "mAdditionalKeyStoresTrustManager == null");
            }
            if (keyStoreManager == null) {
                throw new NoCommonNameCertificateException("Certificate not found.");
            }

            return keyStoreManager.isClientCertificateTrusted(trustManager.getClientCertificate());
        }
    }

    @Override
    public TcpSocketWrapper call() throws Exception {
        // Disconnect broadcasts can cancel pairing for as long as the loop runs; both
        // registrations are undone once it ends.
        mContext.registerReceiver(mApplinkConnectReceiver,
                new IntentFilter(CONNECTED_STATE_ACTION));
        // registerSticky also delivers a PairingAcceptedEvent already posted as sticky, so an
        // answer given earlier is acted on at once.
        EventBus.getDefault().registerSticky(this);
        // A failure here is only logged; mServerSocket then stays null or closed, so the loop
        // below tries again.
        try {
            startListening();
        } catch (final Exception ex) {
            Logger.e(ex, "StartListening() failed");
        }

        while (mIsListening) {
            try {
                // A missing or closed socket means a pairing was stopped or a listen failed;
                // pairing state is reset before a new socket and trust manager are made, unless
                // the callable has been finished.
                if (mServerSocket == null || mServerSocket.isClosed()) {
                    stopPairing();
                    if (mIsListening) {
                        startListening();
                    }
                }

                // Blocks until a client connects; closing mServerSocket from another thread makes
                // it throw IOException, which the catch below counts as a failure before
                // relistening.
                final Socket newSocket = mServerSocket.accept();
                final TcpSocketWrapper connectedSocket = new TcpSocketWrapper(newSocket);

                if (mIsSSLEnabled) {
                    synchronized (mPairingInProgressSynchronizator) {
                        // Each handshake is built with the trust manager current at accept time,
                        // so a later startListening does not change which certificate it checks.
                        final HandShakeRunnable handShakeRunnable = new HandShakeRunnable(
                                connectedSocket, mExecutorService, ConnectionAcceptorCallable.this,
                                mAdditionalKeyStoresTrustManager, mKeyStoreManager);

                        // While a pairing waits for the user, the new handshake is parked instead
                        // of run, replacing any earlier parked one.
                        if (!mIsPairingInProgress) {
                            mExecutorService.execute(handShakeRunnable);
                        } else {
                            mHandShake = handShakeRunnable;
                        }
                    }
                } else {
                    // Without TLS the first connection is the result; setResult clears
                    // mIsListening and closes the server socket, ending the loop.
                    setResult(connectedSocket);
                }
                mServerSocketFailureCounter = 0;
            } catch (final IOException ioe) {
                closeSocket();
                mServerSocketFailureCounter++;
                Logger.w(ioe, "getConnectedSocket() failed " + mServerSocketFailureCounter
                        + " times in a row!");

                // From the sixth failure in a row on, each retry waits one second; failures one to
                // five retry at once.
                if (mServerSocketFailureCounter > MAX_SERVER_SOCK_FAILURE_BEFORE_SLEEP) {
                    //to prevent infinitive loop (just in case)
                    Thread.sleep(1000);
                }
                if (mIsListening) {
                    try {
                        startListening();
                    } catch (final IOException ex) {
                        Logger.e(ex, "StartListening() failed");
                    }
                }
            }
        }
        // Runs once the loop ends; the configured port is reported again before the result is
        // returned.
        mContext.unregisterReceiver(mApplinkConnectReceiver);
        EventBus.getDefault().unregister(this);
        mPairingListener.notifyPortChanged(mPort);
        return mSocketResult;
    }

    /**
     * Builds a fresh server socket on mPort and reports its bound port through PairingListener.
     */
    private void startListening() throws IOException {
        Logger.i(String.format("Start server (SSL: %s) on port %d",
                mIsSSLEnabled, mPort));

        if (mIsSSLEnabled) {
            mKeyStoreManager.initialize();
            SSLServerSocket sslServerSocket;
            try {
                final KeyManagerFactory keyManagerFactory = mKeyStoreManager.getKeyManagerFactory();
                synchronized (mPairingInProgressSynchronizator) {
                    Logger.d("Init trust manager factory; this = " + this);
                    mAdditionalKeyStoresTrustManager = mKeyStoreManager
                            .getAdditionalKeyStoresTrustManagers();
                    Logger.d("new TrustManager = " + mAdditionalKeyStoresTrustManager);
                    Logger.d("Init SSL context; this = " + this);
                    // TLS 1.2 context combining the key store's key managers with a new additional
                    // trust manager. The field is replaced under the pairing lock, which every
                    // other reader and writer of it also holds.
                    final SSLContext sslContext = SSLContext.getInstance(SSL_CONTEXT_PROTOCOL);
                    sslContext.init(
                            keyManagerFactory.getKeyManagers(),
                            new TrustManager[]{mAdditionalKeyStoresTrustManager},
                            null);
                    Logger.d("Get factory and socket");

                    final SSLServerSocketFactory sslServerSocketFactory =
                            sslContext.getServerSocketFactory();
                    sslServerSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(
                            mPort,
                            LISTEN_BACKLOG);
                    // require client to also provide authentication
                    sslServerSocket.setNeedClientAuth(true);
                    sslServerSocket.setReuseAddress(true);
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException
                    | KeyManagementException e) {
                // Key or TLS setup failures become an IOException below, so call() handles them
                // like any socket failure and retries.
                sslServerSocket = null;
                Logger.w(e, "TLS initialize exception");
            } finally {
                // Opened in finally so getPort returns even if setup throws.
                mSocketCreated.open();
            }

            if (sslServerSocket == null) {
                throw new IOException("Failed to create ssl server socket");
            }

            mServerSocket = sslServerSocket;

        } else {
            try {
                mServerSocket = new ServerSocket(mPort);
            } finally {
                mSocketCreated.open();
            }
        }


        // Reads the bound port, which differs from mPort when mPort is 0 and the system picks a
        // free one.
        final int port = mServerSocket.getLocalPort();
        mPairingListener.notifyPortChanged(port);
    }

    /**
     * Close errors are only logged; closing unblocks a pending accept in call().
     */
    private void closeSocket() {
        if (mServerSocket != null) {
            Logger.i("closeSocket");
            try {
                mServerSocket.close();
            } catch (final IOException me) {
                Logger.w(me, "Error closing mCommunication server socket; ignoring.");
            }
        }
    }

    @Override
    public void setResult(final TcpSocketWrapper tcpSocketWrapper) {
        mSocketResult = tcpSocketWrapper;
        postPairRequestAnswerFromHeadUnit(true);
        finishCallable();
    }

    @Override
    public void onHandShakeRequiresRestartListening() {
        stopPairing();
    }

    /**
     * Clearing mIsListening before closing the socket makes the accept loop exit instead of
     * relistening.
     */
    public void finishCallable() {
        synchronized (this) {
            mIsListening = false;
        }

        stopTimeOutRunnable();

        closeSocket();
    }

    /**
     * Builds a verification code from the client certificate; an empty code leaves pairing off and
     * shows nothing. With auto-accept on, the pairing is accepted at once; otherwise a stale
     * sticky PairingFinishedEvent is removed, the delegate shows the code and a 60 s timeout
     * starts.
     */
    private void showPairNotification(final AdditionalKeyStoresTrustManager trustManager,
            final KeyStoreManager keyStoreManager) {
        stopTimeOutRunnable();
        final String code = keyStoreManager.createVerificationCode(
                trustManager.getClientCertificate());

        if (!code.isEmpty()) {
            synchronized (mPairingInProgressSynchronizator) {
                mIsPairingInProgress = true;
            }

            if (mPairingDelegate.isAutoAcceptEnabled()) {
                acceptPairRequest();
            } else {
                EventBus.getDefault().removeStickyEvent(PairingFinishedEvent.class);
                mPairingDelegate.startPairing(code);
                startTimeOutRunnable();
            }
        }
    }

    /**
     * Cancels the notification and drops the trust manager and the parked handshake; closing the
     * socket makes call() relisten with fresh state. Runs on timeout, rejection and disconnect
     * broadcasts.
     */
    private void stopPairing() {
        PairVerifyNotification.cancel(mContext);
        synchronized (mPairingInProgressSynchronizator) {
            mAdditionalKeyStoresTrustManager = null;
            mHandShake = null;
            closeSocket();
            mIsPairingInProgress = false;
        }

        stopTimeOutRunnable();
    }

    /**
     * finishCallable runs first so mIsListening is false before stopPairing closes the socket; the
     * loop then exits rather than relistening.
     */
    public void close() {
        finishCallable();
        stopPairing();
    }

    /**
     * Removes the pending timeout from the handler queue.
     */
    private void stopTimeOutRunnable() {
        synchronized (this) {
            if (mTimeOutPairing != null) {
                mHandler.removeCallbacks(mTimeOutPairing);
                mTimeOutPairing = null;
                Logger.i("Cancel TimeOutRunnable");
            }
        }
    }

    private void startTimeOutRunnable() {
        synchronized (this) {
            mTimeOutPairing = new Runnable() {
                @Override
                public void run() {
                    // Inside the anonymous class, this is the runnable itself; a runnable replaced
                    // by a later startTimeOutRunnable, or cleared by stopTimeOutRunnable, no
                    // longer equals mTimeOutPairing and does nothing.
                    if (this == mTimeOutPairing) {
                        Logger.i("Pairing TimeOut has been exceeded");
                        stopPairing();
                    }
                }
            };
            mHandler.postDelayed(mTimeOutPairing, PAIRING_USERINPUT_TIMEOUT);
        }
    }

    /**
     * Posts only in TLS mode; the event is sticky, so subscribers that register later still
     * receive the outcome.
     */
    private void postPairRequestAnswerFromHeadUnit(final boolean accepted) {
        synchronized (this) {
            if (mIsSSLEnabled) {
                stopTimeOutRunnable();
                EventBus.getDefault().postSticky(new PairingFinishedEvent(accepted));
            }
        }
    }

    /**
     * Restarts the 60 s timeout so the parked handshake has to finish in time, stores the client
     * certificate and refreshes the trust manager, then clears the pairing flag and runs the
     * parked handshake, if any. A missing certificate or trust manager skips only the store step;
     * a CertificateException is logged and skips the rest.
     */
    public void acceptPairRequest() {
        if (mIsSSLEnabled) {
            stopTimeOutRunnable();
            startTimeOutRunnable();

            try {
                synchronized (mPairingInProgressSynchronizator) {
                    if (mKeyStoreManager != null
                            && mAdditionalKeyStoresTrustManager != null
                            && mAdditionalKeyStoresTrustManager.getClientCertificate() != null) {

                        mKeyStoreManager.addCertificateEntry(
                                mAdditionalKeyStoresTrustManager.getClientCertificate());
                        mKeyStoreManager.updateTrustManager(mAdditionalKeyStoresTrustManager);
                    }

                    mIsPairingInProgress = false;

                    if (mHandShake != null) {
                        mExecutorService.execute(mHandShake);
                    }
                }
            } catch (CertificateException e) {
                Logger.e(e, "Exception");
            }

        }
    }

    /**
     * Called by EventBus on a background thread; true accepts the pairing, false stops it.
     */
    public void onEventBackgroundThread(
            final PairingAcceptedEvent event) {
        if (event.isPairingAccepted()) {
            acceptPairRequest();
        } else {
            stopPairing();
        }
    }

    /**
     * Ignores intents without the extra and those reporting connected; only a disconnect stops
     * pairing.
     */
    private final BroadcastReceiver mApplinkConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(CONNECTED_STATE_KEY)) {
                final boolean applinkConnected = intent.getBooleanExtra(CONNECTED_STATE_KEY, false);
                if (!applinkConnected) {
                    Logger.i("ApplinkDisconnected Intent is received.");
                    stopPairing();
                }
            }
        }

    };
}
