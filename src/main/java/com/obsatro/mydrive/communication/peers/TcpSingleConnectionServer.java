/*
 * Accepts one incoming TCP connection per call to getConnectedSocket by running a
 * ConnectionAcceptorCallable on a fresh cached thread pool and blocking on its FutureTask until it
 * yields a socket wrapper. Only one acceptor is live at a time: mAcceptorMutex guards
 * mConnectionAcceptorCallable, any earlier acceptor is finished before a new one is made, and
 * stopPeer can finish the current one from another thread. The acceptor is handed
 * mPairingListener, which stores any port reported through notifyPortChanged in mPort and passes
 * it to every registered PortChangedListener. It is also handed mPairingDelegate, which answers
 * whether pairing is auto-accepted and shows the verification code to the user.
 */
package com.obsatro.mydrive.communication.peers;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.common.collect.Sets;
import com.obsatro.commons.notification.NotificationConstant;
import com.obsatro.commons.notification.NotificationUtils;
import com.obsatro.mydrive.communication.common.KeyStoreManager;
import com.obsatro.mydrive.communication.notifications.PairVerifyNotification;
import com.obsatro.mydrive.communication.wrappers.TcpSocketWrapper;

import java.io.IOException;
import java.security.Security;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * This class implements a TCP peer on the device.
 * <p/>
 * This peer will, on request, accept a single incoming connection and return the result.
 */
@Log(tag = "TcpSingleConnectionServer")
public class TcpSingleConnectionServer extends CommunicationPeer {
    static {
        // Register the SpongyCastle provider with the highest priority.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Static and volatile, so setAutoEnabled from any thread changes the answer of every
     * instance's pairing delegate on its next isAutoAcceptEnabled call.
     */
    private static volatile boolean mAutoAcceptEnabled = false;

    private final Context mContext;
    private final KeyStoreManager mKeyStoreManager;

    /**
     * Starts as the constructor's port and is overwritten by notifyPortChanged; it is passed to
     * each new acceptor, so a later getConnectedSocket call uses the last reported port rather
     * than the constructor's.
     */
    private int mPort = 0;
    /**
     * Concurrent set, so listeners can be added or removed while notifyPortChanged iterates;
     * adding the same listener twice keeps one entry, so it is called once per report.
     */
    private final Collection<PortChangedListener> mPortChangedListeners = Sets.newConcurrentHashSet();

    /**
     * The running acceptor, or null when none is running; read and written only while holding
     * mAcceptorMutex.
     */
    private ConnectionAcceptorCallable mConnectionAcceptorCallable;

    /**
     * SSL setting of this peer; cleared by {@link #disableSSL()}.
     */
    private boolean mIsSSLEnabled = true;

    private final Object mAcceptorMutex = new Object();

    public interface PortChangedListener {
        void onPortChanged(int newPort);
    }

    /**
     * Constructor.
     *
     * @param uncaughtExceptionHandler exception handler.
     * @param port                     port.
     * @param context                  Android context.
     */
    public TcpSingleConnectionServer(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, int port, Context context) {
        super(uncaughtExceptionHandler);

        mPort = port;

        mContext = context;
        mKeyStoreManager = new KeyStoreManager(mContext);

        Security.addProvider(new BouncyCastleProvider());
    }

    public void disableSSL() {
        mIsSSLEnabled = false;
    }

    private boolean isSSLEnabled() {
        // SSL wrapping is switched off regardless of mIsSSLEnabled.
        return false;
    }

    public void registerPortChangedListener(final PortChangedListener l) {
        mPortChangedListeners.add(l);
    }

    public void unregisterPortChangedListener(final PortChangedListener l) {
        mPortChangedListeners.remove(l);
    }

    @Override
    protected TcpSocketWrapper getConnectedSocket() throws IOException, InterruptedException {

        // Stays null when the acceptor fails with an ExecutionException, which is logged and not
        // rethrown, so callers must handle a null result.
        TcpSocketWrapper return_socket = null;
        ExecutorService executor_service = null;

        try {
            // A new pool for every call; shutdownNow in the finally block interrupts whatever
            // still runs on it, including any task the acceptor submitted to the executor it was
            // given.
            executor_service = Executors.newCachedThreadPool();

            FutureTask<TcpSocketWrapper> connection_acceptor;

            synchronized (mAcceptorMutex) {
                // Make sure no earlier acceptor is still running and blocking
                // the binding to the ServerSocket.
                if (mConnectionAcceptorCallable != null) {
                    mConnectionAcceptorCallable.finishCallable();
                }

                mConnectionAcceptorCallable = new ConnectionAcceptorCallable(
                        mContext,
                        mPairingListener,
                        mKeyStoreManager,
                        isSSLEnabled(),
                        executor_service,
                        mPort,
                        mPairingDelegate);

                // The task is built inside the lock but run outside it, so stopPeer can take the
                // mutex and finish the acceptor while this thread waits in get().
                connection_acceptor = new FutureTask<TcpSocketWrapper>(mConnectionAcceptorCallable);

            } // synchronized(mAcceptorMutex)

            executor_service.execute(connection_acceptor);

            // Blocks until the acceptor returns a socket or throws, or until this thread is
            // interrupted.
            return_socket = connection_acceptor.get();
        } catch (InterruptedException | ExecutionException e) {
            Logger.e(e, "getConnectedSocket() error");
            if (e instanceof InterruptedException) {
                // Propagate the interrupt, as a regular blocking call would.
                throw (InterruptedException) e;
            }
        } finally {
            Logger.i("stop listening IDXService on port " + mPort);
            // Finishing and clearing under the lock means a stopPeer call made after this point
            // finds null and does nothing.
            synchronized (mAcceptorMutex) {
                // Make sure this reference is reset when we leave.
                if (mConnectionAcceptorCallable != null) {
                    mConnectionAcceptorCallable.finishCallable();
                }
                mConnectionAcceptorCallable = null;
            }

            if (executor_service != null) {
                executor_service.shutdownNow();
            }
        }

        return return_socket;
    }

    @Override
    protected void stopPeer() {
        stopConnectionAcceptor();
    }

    /**
     * Calling this with no acceptor running, or a second time, does nothing.
     */
    private void stopConnectionAcceptor() {
        synchronized (mAcceptorMutex) {
            if (mConnectionAcceptorCallable != null) {
                mConnectionAcceptorCallable.finishCallable();
                mConnectionAcceptorCallable = null;
            }
        }
    }

    private final PairingListener mPairingListener = new PairingListener() {
        @Override
        public void notifyPortChanged(int port) {
            // Storing the port here makes it the value logged when listening stops and the one
            // passed to the next acceptor.
            mPort = port;

            Logger.i("start listening IDXService on port " + port);
            for (PortChangedListener l : mPortChangedListeners) {
                l.onPortChanged(port);
            }
        }
    };

    private final PairingDelegate mPairingDelegate = new PairingDelegate() {
        @Override
        public boolean isAutoAcceptEnabled() {
            // While enabled, each call posts a short toast through a Handler on the main looper,
            // so the toast is shown on the main thread whichever thread asks.
            if (mAutoAcceptEnabled) {
                Handler h = new Handler(mContext.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "DEBUG MODE: Auto-accept enabled", Toast.LENGTH_SHORT).show();
                    }
                });

                return true;
            }

            return false;
        }

        @Override
        public void startPairing(final String verificationCode) {
            // The verification code goes to a notification when the user allows notifications;
            // otherwise it is sent as a broadcast with ACTION_PAIR_VERIFICATION_CONTENT.
            if (NotificationUtils.areNotificationsEnabled(mContext)) {
                PairVerifyNotification n = new PairVerifyNotification(mContext, verificationCode);
                n.show();
            } else {
                // notifications are disabled, send the verification code as a broadcast instead
                PendingIntent pi = NotificationUtils.createPendingBroadcastIntent(
                        mContext,
                        NotificationConstant.ACTION_PAIR_VERIFICATION_CONTENT,
                        verificationCode);
                try {
                    // A canceled PendingIntent is only logged; startPairing still returns
                    // normally.
                    pi.send();
                } catch (PendingIntent.CanceledException exception) {
                    Logger.e(exception, exception.getMessage());
                }
            }
        }
    };

    /**
     * Changes the static flag, so it affects every server instance, including ones already
     * accepting.
     */
    public static void setAutoEnabled(boolean enable) {
        mAutoAcceptEnabled = enable;
    }
}
