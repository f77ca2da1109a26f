/*
 * Wraps a TcpService, tracks whether it is running, and passes its running and stopped callbacks
 * on to any number of subscribers. A listener installed on the service updates the volatile
 * running flag and then forwards each callback to a TcpServiceBroadcaster. Because the flag is
 * kept, subscribe can replay the current state at once. Requests to create sockets or to listen on
 * an address go straight to the service.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpService;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpSocket;

import java.io.IOException;

public class TcpServerImpl implements TcpServer {

    private volatile boolean mIsRunning = false;
    private final TcpService mService;
    private final TcpServiceBroadcaster mServiceBroadcaster;
    /**
     * The listener the service calls back. It sets the flag before forwarding, so subscribers
     * notified here and the state later replayed by subscribe agree.
     */
    private final TcpService.TcpServiceListener mTcpServiceListener = new TcpService.TcpServiceListener() {
        @Override
        public void stopped() {
            mIsRunning = false;
            mServiceBroadcaster.stopped();
        }

        @Override
        public void running() {
            mIsRunning = true;
            mServiceBroadcaster.running();
        }
    };

    TcpServerImpl(TcpService service) {
        Preconditions.checkArgument(service != null);

        mService = service;
        mService.set(mTcpServiceListener);
        mServiceBroadcaster = new TcpServiceBroadcaster();
    }
    
    public TcpServerImpl(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) throws IOException {
        this(TcpServiceFactory.create(uncaughtExceptionHandler));
    }

    /**
     * Adds the listener and then replays the current state at once, so a new subscriber gets
     * exactly one running() or stopped() call without waiting for the next change. For example,
     * subscribing before the service reports running gives an immediate stopped().
     */
    @Override
    public void subscribe(TcpService.TcpServiceListener listener) {
        mServiceBroadcaster.subscribe(listener);
        if (mIsRunning) {
            listener.running();
        } else {
            listener.stopped();
        }
    }

    @Override
    public void unsubscribe(TcpService.TcpServiceListener listener) {
        mServiceBroadcaster.unsubscribe(listener);
    }

    @Override
    public void start() {
        mService.start();
    }

    @Override
    public void stop() {
        // Before stopping, the service is handed a listener that ignores both callbacks, so this
        // deliberate stop is not relayed to subscribers as a stopped() event.
        mService.set(new TcpService.TcpServiceListener() {
            @Override
            public void stopped() {
                // NOP
            }

            @Override
            public void running() {
                // NOP
            }
        });
        mService.stop();
    }

    @Override
    public void startListeningOnAddress(String host, int port, TcpServer.TcpServerListener tcpServerListener) {
        mService.startListeningOnAddress(host, port, tcpServerListener);
    }

    @Override
    public void createTcpSocket(TcpClientSocketListener clientSocketListener) {
        // Creates the socket synchronously and hands it to the caller's listener on the same
        // thread.
        TcpSocket tcpSocket = mService.createTcpSocket();
        clientSocketListener.socketCreated(tcpSocket);
    }
    
    public void reset() {
        if (mService != null) {
            mService.reset();
        }
    }
}
