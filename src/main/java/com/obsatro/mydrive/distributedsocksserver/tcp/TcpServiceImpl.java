/*
 * Runs one NIO selector thread that does all accepting, connecting, reading and writing for
 * TcpSocketImpl instances and listening servers. Caller threads never change selection keys
 * themselves: they queue SelectorAction objects in a list guarded by mLock and wake the selector.
 * On each pass the loop thread drains that queue, selects until a key is ready or the earliest
 * connection timer is due, dispatches the ready keys, and then runs any expired timers. State only
 * moves forward from NOT_STARTED to RUNNING, STOPPING and STOPPED, and both start() and stop()
 * wait on mLock for the loop thread to confirm the change.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpService;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * TCP Server implementation class
 * <p>
 *
 * @see TcpService
 */
@Log(tag = "TcpServiceImpl")
class TcpServiceImpl implements TcpService {

    /**
     * Volatile because caller threads and the selector thread read it without holding mLock; it is
     * written under mLock only in stop() and selectorLoopTerminated().
     */
    private volatile State mState = State.NOT_STARTED;

    /**
     * Closed when the loop terminates, or by stop() if the loop has not finished within its wait.
     */
    private final Selector mSelector;

    /**
     * Guarded by mLock. postTaskOnSelector adds to it, processPostedActions drains it on each loop
     * pass, and closePendingSockets empties it at termination.
     */
    private final List<SelectorAction> mPostedSelectorActions = new LinkedList<>();
    /**
     * Filled only on the selector thread when a server channel is registered, and emptied under
     * mLock at termination.
     */
    private final List<ListeningSocketState> mListeningSocketServers = new LinkedList<>();
    /**
     * Keyed by socket id and guarded by mLock. It holds both accepted and outgoing sockets so that
     * termination can force-close every one still open. performSocketChannelClose removes the
     * entry.
     */
    private final HashMap<Integer, TcpSocketImpl> mSocketList = new HashMap<>();
    /**
     * Holds the connection-timeout timers. The loop uses the earliest one to bound how long
     * select() may block.
     */
    private final TimerList timerList = new TimerList();

    /**
     * Starts as a dummy, and set() ignores null, so callbacks can be made without a null check.
     */
    private volatile TcpServiceListener mTcpServiceListener = new DummyTcpServiceListener();

    /**
     * One buffer is reused for every read on the selector thread. Each read copies its bytes out
     * before handing them to a socket.
     */
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(TcpConfig.READ_BUFFER_CAPACITY);

    /**
     * Guards the action queue and the socket map. It is also the monitor that start() and stop()
     * wait on for the loop thread's state changes.
     */
    private final Object mLock = new Object();

    /**
     * Installed on the selector thread so an unchecked exception in the loop reaches the creator.
     */
    private final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    /**
     * Constructor.
     *
     * @throws IOException when java nio Selector cannot be created
     */
    public TcpServiceImpl(final Thread.UncaughtExceptionHandler uncaughtExceptionHandler) throws IOException {

        mUncaughtExceptionHandler = uncaughtExceptionHandler;

        // Set before this service opens any channel, so sockets created here prefer the IPv4
        // stack.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");

        // Opened here so that a failure surfaces as the constructor's IOException rather than on
        // the loop thread.
        mSelector = SelectorProvider.provider().openSelector();
    }

    @Override
    public void set(final TcpServiceListener tcpServiceListener) {
        // A null argument leaves the current listener in place.
        if (tcpServiceListener != null) {
            mTcpServiceListener = tcpServiceListener;
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void start() {
        Logger.d("start");

        // Only a never-started service can start. mState is never set back to NOT_STARTED, so a
        // stopped instance cannot be restarted.
        if (mState == State.NOT_STARTED) {
            final Thread selectorThread = new Thread(new SelectorLoop());
            selectorThread.setUncaughtExceptionHandler(mUncaughtExceptionHandler);
            selectorThread.setName("TCP Selector");
            selectorThread.start();

            // Polls with a 100 ms timeout, so a notify sent by selectorLoopStarts before this
            // thread reaches wait() costs at most one interval. Interrupts are swallowed and the
            // wait continues.
            while (mState == State.NOT_STARTED) {
                synchronized (mLock) {
                    try {
                        mLock.wait(100);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
        } else {
            Logger.w("Start called while already running");
        }
    }

    @Override
    public boolean isRunning() {
        return mState == State.RUNNING;
    }

    @Override
    public boolean isStopped() {
        return mState == State.STOPPED;
    }

    @Override
    public void stop() {

        Logger.d("stop");

        // Only a RUNNING service is stopped; calls in any other state just log and return.
        if (!isRunning()) {
            Logger.w("stop called while not in Running state");
            return;
        }

        synchronized (mLock) {

            // The new state makes the loop's while condition false. wakeup() breaks a blocking
            // select() so the loop notices promptly.
            mState = State.STOPPING;
            mSelector.wakeup();

            try {
                // wait() releases mLock, which selectorLoopTerminated must acquire before it can
                // set STOPPED and notify. If two seconds pass and the state is still STOPPING,
                // closing the selector makes the next select() throw ClosedSelectorException, and
                // the loop's finally block then terminates it.
                mLock.wait(2000L);

                if (mState == State.STOPPING && mSelector.isOpen()) {
                    Logger.d("Selector didn't stop in specified time");
                    mSelector.close();
                }
            } catch (IOException e) {
                Logger.d("Selector.close() resulted in exception");
            } catch (InterruptedException e) {
                Logger.d("stop called while not in Running state");
            }
        }
    }

    @Override
    public void startListeningOnAddress(final String host,
                                        final int port,
                                        final TcpServer.TcpServerListener listener) {
        // This check is made without the lock. postTaskOnSelector checks again under mLock and
        // closes the channel if the service stopped in between.
        if (mState != State.RUNNING) {

            Logger.w("startListeningOnAddress ignored, because state was not listening");

        } else {

            ServerSocketChannel serverSocketChannel = null;
            Logger.d("startListeningOnAddress host=%s, port=%d", host, port);

            try {

                // The channel is opened and bound on the caller thread. Only its registration is
                // handed to the selector thread through the action queue.
                serverSocketChannel = ServerSocketChannel.open();
                serverSocketChannel.configureBlocking(false);
                // Enabled before bind so the port can be bound again while earlier connections on
                // it are still in TIME_WAIT.
                serverSocketChannel.socket().setReuseAddress(true);

                final InetSocketAddress isa = new InetSocketAddress(host, port);
                serverSocketChannel.socket().bind(isa);

                postTaskOnSelector(new SelectorRegisterServerSocketAction(serverSocketChannel, listener));

            } catch (IOException e) {
                Logger.d(e, "Exception while startListeningOnAddress");
                // serverSocketChannel is still null if open() itself failed; the close helper
                // handles null and always tells the listener closed().
                performServerSocketChannelClose(serverSocketChannel, listener);
            }
        }
    }

    @Override
    public TcpSocket createTcpSocket() {
        Logger.d("createTcpSocket");
        // The socket keeps this service as its link to the selector thread. The package-level
        // methods below take a TcpSocketImpl and queue work for that thread.
        return new TcpSocketImpl(this);
    }

    /**
     * Adds the socket to mSocketList under the lock before any I/O, so a termination racing with
     * this call still force-closes it. If the service is not running, the socket is told it closed
     * at once.
     */
    void openTcpConnectionTo(final String host,
                             final int port,
                             final TcpSocketImpl tcpSocket) {
        SocketChannel socketChannel = null;

        synchronized (mLock) {
            if (mState != State.RUNNING) {

                Logger.w("openTcpConnectionTo ignored, because state was not listening");
                tcpSocket.socketHasClosed();

                return;
            } else {
                mSocketList.put(tcpSocket.getId(), tcpSocket);
            }
        }

        Logger.d("openTcpConnectionTo host=%s, port=%d", host, port);

        try {

            // Non-blocking, so connect() returns true only if the connection is established
            // immediately. Otherwise finishConnect() returns false while it is pending, or throws
            // if it has already failed.
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);

            tcpSocket.setSocketChannel(socketChannel);

            final boolean connectResult = socketChannel.connect(new InetSocketAddress(host, port));
            Logger.d("openTcpConnectionTo, connectResult=%b", connectResult);

            final boolean finishConnectResult = socketChannel.finishConnect();
            Logger.d("openTcpConnectionTo, finishConnect=" + finishConnectResult);

            final boolean isLocalHost = "127.0.0.1".equals(host) || "localhost".equals(host);
            if (!isLocalHost && !connectResult && finishConnectResult) {

                Logger.d("openTcpConnectionTo connectResult==false && finishConnectResult==true");
                performSocketChannelClose(tcpSocket);

            } else {
                // let the socket connect using the timer and selector logic
                postTaskOnSelector(new SelectorRegisterClientSocketAction(socketChannel, tcpSocket));
            }

        } catch (IOException e) {

            Logger.d(e, "openTcpConnectionTo IOException: %s", e.getClass().getName());
            // Closes the channel, cancels any timer, notifies the socket and removes it from
            // mSocketList.
            performSocketChannelClose(tcpSocket);

        }
    }

    /**
     * Posts an action that adds OP_READ to the channel's current interest set. If the channel has
     * no key with this selector yet, processSetSelectorOpt drops the action. When the service is
     * not running, the socket is told it closed instead.
     */
    protected void listenerIsReadyForReading(final TcpSocketImpl tcpSocket) {
        Logger.d("TcpSocketImpl->listenerIsReadyForReading()");
        if (mState == State.RUNNING) {
            // action 4: set interest operation
            postTaskOnSelector(new SelectorAction(tcpSocket.getSocketChannel(), SelectorAction.SOCKET_SET_OPTS, SelectionKey.OP_READ));
        } else {
            Logger.d("listenerIsReadyForReading ignored");
            tcpSocket.socketHasClosed();
        }
    }

    /**
     * Only queues the bytes; they are written when the selector reports OP_WRITE. When the service
     * is not running the request is dropped and the socket is not notified.
     */
    protected void postRequestToSendData(final TcpSocketImpl socket, final byte[] b) {
        Logger.d("TcpSocketImpl->postRequestToSendData()");

        if (mState == State.RUNNING) {
            postTaskOnSelector(new SelectorWriteAction(socket, b));
        } else {
            Logger.d("TcpSocketImpl->postRequestToSendData() dropped request");
        }
    }

    /**
     * Hands a byte count back to the selector thread, where processSelectorDataWrittenAction adds
     * it to the socket's remaining receive window and may resume reading.
     */
    protected void postDataWritten(final TcpSocketImpl socket, final int bytesWritten) {
        Logger.d("TcpSocketImpl->postDataWritten");

        if (mState == State.RUNNING) {
            postTaskOnSelector(new SelectorDataWriteAction(socket, bytesWritten));
        } else {
            Logger.d("TcpSocketImpl->postDataWritten() dropped request");
        }
    }

    /**
     * Posts a write action with no bytes, which only raises OP_WRITE. selectorWriteEvent then
     * cancels the key and closes the channel once the pending queue is empty and the socket
     * reports itself closed.
     */
    protected void postRequestClose(final TcpSocketImpl socket) {
        Logger.d("TcpSocketImpl->postRequestClose()");

        if (mState == State.RUNNING) {
            postTaskOnSelector(new SelectorWriteAction(socket));
        } else {
            Logger.d("TcpSocketImpl->postRequestClose() dropped request");
        }
    }

    /**
     * Runs on the selector thread for a listening key. The key's attachment is always the
     * ListeningSocketState set in processRegisterServerSocketAction.
     */
    private void selectorAcceptEvent(final SelectionKey key) {
        Logger.d("selectorAcceptEvent");

        SocketChannel socketChannel = null;
        final ListeningSocketState state = (ListeningSocketState) key.attachment();
        final ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

        try {

            socketChannel = serverSocketChannel.accept();

            if (socketChannel != null) {

                socketChannel.configureBlocking(false);
                // Registered with no interest ops, so the new socket receives no events until
                // OP_READ or OP_WRITE is requested through the posted actions.
                final SelectionKey newKey = socketChannel.register(mSelector, 0);

                final TcpSocketImpl socket = new TcpSocketImpl(socketChannel, this);
                newKey.attach(socket);

                synchronized (mLock) {
                    mSocketList.put(socket.getId(), socket);
                }

                // The server listener is called on the selector thread after the socket is
                // registered and stored in the map.
                state.getTcpServerListener().handleNewSocket(socket);

            } else {
                // A non-blocking accept returns null when no connection is actually pending.
                Logger.d("Accept event didn't result in new SocketChannel, strange.");
            }

        } catch (SecurityException e) {
            Logger.d(e, "accept failed");
            // Only the accepted channel is closed; the listening socket keeps accepting.
            performSocketChannelClose(socketChannel);
        } catch (ClosedChannelException e) {
            // Caught before IOException because ClosedChannelException is a subclass of it. The
            // listening socket is not closed for this case.
            Logger.d(e, "just accepted socket was closed");
        } catch (IOException e) {
            Logger.d(e, "accept failed");
            // Any other accept failure closes the listening channel and reports closed() to its
            // listener.
            performServerSocketChannelClose(serverSocketChannel, state.getTcpServerListener());
        }
    }

    /**
     * Reads once into the shared buffer and passes a copy of the bytes to the socket. Under flow
     * control it also shrinks the socket's receive window and stops reading when the window is
     * used up.
     */
    private void selectorReadEvent(final SelectionKey key) {

        final SocketChannel socketChannel = (SocketChannel) key.channel();
        final TcpSocketImpl socket = (TcpSocketImpl) key.attachment();

        int numberOfBytesRead;
        ((Buffer) mReadBuffer).clear();

        /*
         * Read the maximum possible
         */
        if (TcpConfig.isFlowControlActive()) {
            // Caps the read at the smaller of the remaining window and the buffer capacity. For
            // example, with a window of 1000 and a larger capacity, the limit becomes 1000 and at
            // most 1000 bytes are read.
            int maxBytesToRead = socket.getWindowSizeRemaining();

            if (maxBytesToRead > mReadBuffer.capacity()) {
                maxBytesToRead = mReadBuffer.capacity();
            }

            ((Buffer) mReadBuffer).limit(maxBytesToRead);

            Logger.d("selectorReadEvent, maxBytesToRead=%d", maxBytesToRead);
        }

        try {
            numberOfBytesRead = socketChannel.read(mReadBuffer);
        } catch (IOException e) {
            Logger.e("socketChannel.read failed: " + e.getMessage());
            performKeyCancelAndSocketChannelClose(key);
            return;
        }

        // -1 means the peer closed its side (end of stream), so the key is cancelled and the
        // socket closed.
        if (numberOfBytesRead == -1) {
            Logger.e("socketChannel closed");
            performKeyCancelAndSocketChannelClose(key);
        } else {

            // Get the data into a byte array.
            // Since the mReadBuffer is reused when the next
            // read data is coming in, the data needs to be
            // stored

            final byte[] b = new byte[numberOfBytesRead];
            ((Buffer) mReadBuffer).position(0);
            mReadBuffer.get(b, 0, numberOfBytesRead);

            // Called on the selector thread before the window is reduced.
            socket.processDataFromSocket(b);

            if (TcpConfig.isFlowControlActive()) {
                // For example, a window of 1000 and a read of 1000 leave 0. OP_READ is then
                // cleared until processSelectorDataWrittenAction adds bytes back.
                final int newWindowSize = socket.getWindowSizeRemaining() - numberOfBytesRead;
                socket.setWindowSizeRemaining(newWindowSize);

                // handle Flow Control
                if (newWindowSize == 0) {
                    // interestOps() on a cancelled key throws CancelledKeyException, so an invalid
                    // key closes the socket instead.
                    if (key.isValid()) {
                        clearInterestOpsFlag(key, SelectionKey.OP_READ);
                    } else {
                        performKeyCancelAndSocketChannelClose(key);
                    }
                }
            }
        }
    }

    /**
     * Writes the socket's pending buffers front to back and stops at the first partial write.
     * Example: with 100- and 50-byte buffers, if the channel takes 100 and then 30 bytes, 130 is
     * reported and the 50-byte buffer stays at the head with 20 bytes left.
     */
    private void selectorWriteEvent(final SelectionKey key) {
        Logger.d("selectorWriteEvent");

        final SocketChannel socketChannel = (SocketChannel) key.channel();
        final TcpSocketImpl socket = (TcpSocketImpl) key.attachment();

        final List<ByteBuffer> queue = socket.getPendingData();

        try {

            int nrOfBytesWritten = 0;

            while (!queue.isEmpty()) {
                final ByteBuffer buf = queue.get(0);

                final int nrOfBytesToWrite = buf.remaining();

                socketChannel.write(buf);

                if (buf.remaining() > 0) {
                    // socket full, partially written
                    final int part = nrOfBytesToWrite - buf.remaining();

                    nrOfBytesWritten += part;
                    break;
                } else {
                    nrOfBytesWritten += nrOfBytesToWrite;
                    queue.remove(0);
                }
            }

            // Reported on every write event, even when nothing was written.
            socket.dataWrittenToSocket(nrOfBytesWritten);

            if (queue.isEmpty()) {
                if (socket.isClosed()) {
                    performKeyCancelAndSocketChannelClose(key);
                } else {
                    // Replaces the whole interest set with OP_READ, which drops OP_WRITE so that
                    // an idle, writable channel stops waking the selector.
                    setInterestOps(key, SelectionKey.OP_READ);
                }
            }

        } catch (IOException e) {
            Logger.d(e, "socketChannel writes failed. Socket is closed.");
            performKeyCancelAndSocketChannelClose(key);
        }
    }

    /**
     * Reached when a selected key has already been cancelled or its channel closed.
     */
    private void selectorClosedEvent(final SelectionKey key) {
        Logger.d("selectorClosedEvent");

        performKeyCancelAndSocketChannelClose(key);
    }

    /**
     * Handles OP_CONNECT for a key attached in processRegisterClientSocketAction. The connection
     * timer is cancelled first, so it cannot fire after the outcome is known.
     */
    private void selectorConnectibleEvent(final SelectionKey key) {
        Logger.d("selectorOpenCompletedEvent");

        final TcpSocketImpl socket = (TcpSocketImpl) key.attachment();
        socket.getTimer().cancel();

        final SocketChannel socketChannel = socket.getSocketChannel();

        boolean finishResult;

        try {

            finishResult = socketChannel.finishConnect();

            if (finishResult) {
                Logger.d("selectorOpenCompletedEvent: connect successful");
                socket.openCompleted();
                // Replaces OP_CONNECT with OP_READ alone.
                setInterestOps(key, SelectionKey.OP_READ);
            } else {
                Logger.d("selectorOpenCompletedEvent: connect failed");
                performKeyCancelAndSocketChannelClose(key);
            }

        } catch (IOException e) {

            Logger.d("selectorOpenCompletedEvent: connect failed");
            performKeyCancelAndSocketChannelClose(key);

        } catch (CancelledKeyException e) {

            Logger.d("selectorOpenCompletedEvent: connect failed, detected by CancelledKeyException");
            performKeyCancelAndSocketChannelClose(key);

        }
    }

    /**
     * The attachment is read before cancel(). This helper is only for keys that carry a
     * TcpSocketImpl, not for listening keys.
     */
    private void performKeyCancelAndSocketChannelClose(final SelectionKey key) {
        final TcpSocketImpl socket = (TcpSocketImpl) key.attachment();
        key.cancel();
        performSocketChannelClose(socket);
    }

    /**
     * Order of steps: close the channel, cancel and detach the timer, notify the socket, then
     * remove it from the map under the lock. It is called both on the selector thread and on
     * caller threads from openTcpConnectionTo.
     */
    private void performSocketChannelClose(final TcpSocketImpl socket) {
        Logger.d("performSocketChannelClose");

        SocketChannel socketChannel = socket.getSocketChannel();
        performSocketChannelClose(socketChannel);

        TimerList.TimerTask t = socket.getAndClearTimer();

        if (t != null) {
            t.cancel();
        }

        socket.socketHasClosed();

        synchronized (mLock) {
            mSocketList.remove(socket.getId());
        }

    }

    /**
     * Does nothing for null and only logs any exception thrown by close.
     */
    private static void performSocketChannelClose(final SocketChannel socketChannel) {

        if (socketChannel != null) {
            try {

                socketChannel.close();

            } catch (Exception e) {
                Logger.d(e, "SocketChannel close() failed");
            }
        }
    }

    /**
     * The listener is told closed() even if the channel was null or failed to close.
     */
    private static void performServerSocketChannelClose(final ServerSocketChannel serverSocketChannel,
                                                        final TcpServer.TcpServerListener tcpServerListener) {
        Logger.d("performServerSocketChannelClose");

        if (serverSocketChannel != null) {
            try {
                serverSocketChannel.close();
            } catch (IOException e) {
                Logger.d(e, "ServerSocketChannel close() failed");
            }
        }

        tcpServerListener.closed();
    }

    /**
     * Queues the action only while RUNNING, checked under mLock. Otherwise a register action's new
     * channel is closed at once. wakeup() is always called outside the lock: it returns a blocked
     * select() or makes the next one return immediately, so the loop processes the queue without
     * delay.
     */
    private void postTaskOnSelector(final SelectorAction action) {
        Logger.d("postTaskOnSelector, action.class=%s", action.getClass().getSimpleName());

        synchronized (mLock) {
            if (mState == State.RUNNING) {
                mPostedSelectorActions.add(action);
            } else {

                Logger.d("postTaskOnSelector, state is stopped, dropping action");
                ifActionConcernsNewSocketPerformClose(action);
            }
        }

        mSelector.wakeup();
    }

    /**
     * Registers the listening channel with the action's interest op and attaches its
     * ListeningSocketState for selectorAcceptEvent. The listener then learns the bound address and
     * port, which are real values even when port 0 was requested.
     */
    private void processRegisterServerSocketAction(final SelectorRegisterServerSocketAction registerAction) {
        Logger.d("processRegisterClientSocketAction, ops=%s", registerAction);

        try {

            final SelectionKey key = registerAction.getServerSocketChannel().register(mSelector, registerAction.mOperation);

            final ListeningSocketState state = new ListeningSocketState(registerAction.getServerSocketChannel(), registerAction.getListener());
            mListeningSocketServers.add(state);

            key.attach(state);

            final ServerSocket serverSocket = state.getServerSocketChannel().socket();
            registerAction.getListener().opened(serverSocket.getInetAddress(), serverSocket.getLocalPort());

        } catch (ClosedChannelException e) {
            Logger.d(e, "processRegisterClientSocketAction");

            // Thrown when the channel was closed after being queued; the listener is told it
            // closed.
            registerAction.getListener().closed();
        }
    }

    /**
     * Runs on the selector thread. finishConnect() is called again because the connection may have
     * completed after openTcpConnectionTo returned. A connected channel starts reading at once;
     * otherwise it waits for OP_CONNECT under a timer.
     */
    private void processRegisterClientSocketAction(final SelectorRegisterClientSocketAction registerAction) {
        Logger.d("processRegisterClientSocketAction, ops=%s", registerAction);

        SelectionKey key;

        final TcpSocketImpl tcpSocket = registerAction.getTcpSocket();

        try {

            final SocketChannel channel = registerAction.mSocket;
            channel.finishConnect();

            if (channel.isConnected()) {

                Logger.d("processRegisterClientSocketAction, isConnected=true");

                key = registerAction.mSocket.register(mSelector, SelectionKey.OP_READ);
                registerAction.getTcpSocket().openCompleted();

            } else {

                Logger.d("processRegisterClientSocketAction, not Connected, waiting for OP_CONNECT event");

                // wait for Connect event, or timeout
                key = registerAction.mSocket.register(mSelector, SelectionKey.OP_CONNECT);

                // A final copy so that the timer's Runnable can capture the key.
                final SelectionKey key2 = key;

                // On expiry after CONNECTION_TIMER_SEC, the pending connection's key is cancelled
                // and the socket closed. The timer is stored on the socket so that a connect event
                // or a close can cancel it first.
                TimerList.TimerTask timerTask = timerList
                        .createTimer(TcpConfig.CONNECTION_TIMER_SEC, new Runnable() {
                            @Override
                            public void run() {
                                Logger.d("processRegisterClientSocketAction, timer expired");
                                performKeyCancelAndSocketChannelClose(key2);
                            }
                        });

                tcpSocket.setTimer(timerTask);
            }

            // Both branches attach the socket, which the event handlers read back through
            // key.attachment().
            key.attach(tcpSocket);

        } catch (IOException e1) {
            Logger.d(e1, "processRegisterClientSocketAction");
            // Covers finishConnect failing (for example, a refused connection) as well as
            // registration errors.
            performSocketChannelClose(tcpSocket);
        }
    }

    private void processSetSelectorOpt(final SelectorAction action) {
        Logger.d("processSetSelectorOpt: op=%s", action);
        // keyFor returns null when the channel was never registered with this selector. An invalid
        // key means it was cancelled. In either case the action is dropped.
        final SelectionKey key = action.mSocket.keyFor(mSelector);

        if (key != null && key.isValid()) {
            setInterestOpsFlag(key, action.mOperation);
        } else {
            Logger.d("processSetSelectorOpt: key==null");
        }
    }

    private void processClearSelectorOpt(final SelectorAction action) {
        Logger.d("processClearSelectorOpt: op=%s", action);
        final SelectionKey key = action.mSocket.keyFor(mSelector);

        if (key != null && key.isValid()) {
            clearInterestOpsFlag(key, action.mOperation);
        } else {
            Logger.d("processSetSelectorOpt: key==null");
        }
    }

    /**
     * A write or close request made while the socket is still connecting closes it. Otherwise
     * OP_WRITE is added, and any bytes go onto the socket's pending queue for selectorWriteEvent.
     * Null bytes mark a close request. Both steps run on the selector thread, so no write event
     * can occur between them.
     */
    private void processSelectorWriteAction(final SelectorWriteAction action) {
        Logger.d("processSelectorWriteAction: op=%s", action);
        final SocketChannel channel = action.mSocket;
        final SelectionKey key = channel.keyFor(mSelector);

        if (key != null && key.isValid()) {

            if (isInterestOpsFlagSet(key, SelectionKey.OP_CONNECT)) {

                performKeyCancelAndSocketChannelClose(key);

            } else {

                setInterestOpsFlag(key, SelectionKey.OP_WRITE);

                final byte[] b = action.getBytes();
                if (b != null) {
                    final ByteBuffer bb = ByteBuffer.wrap(b);
                    ((Buffer) bb).position(0);
                    action.mTcpSocket.getPendingData().add(bb);
                }
            }
        } else {
            Logger.d("processSelectorWriteAction: dropping action");
        }
    }

    /**
     * Adds the byte count back to the socket's receive window. Reading is re-enabled only when the
     * window was exactly 0, because that is when selectorReadEvent cleared OP_READ. Example:
     * window 0 plus 4096 written gives 4096, and OP_READ is set again.
     */
    private void processSelectorDataWrittenAction(final SelectorDataWriteAction action) {
        Logger.d("processSelectorDataWrittenAction: bytes=%d", action.mNrOfBytesWritten);

        final TcpSocketImpl mTcpSocket = action.mTcpSocket;

        // handle Flow Control
        final int windowSize = mTcpSocket.getWindowSizeRemaining();
        mTcpSocket.setWindowSizeRemaining(action.mNrOfBytesWritten + windowSize);

        if (windowSize == 0) {
            final SocketChannel channel = action.mSocket;
            final SelectionKey key = channel.keyFor(mSelector);
            if (key != null && key.isValid()) {
                setInterestOpsFlag(key, SelectionKey.OP_READ);
            }
        }
    }

    /**
     * Overwrites every interest bit. The two helpers below change only the given bits: for
     * example, clearing OP_WRITE (4) from OP_READ|OP_WRITE (5) leaves 1.
     */
    private static void setInterestOps(final SelectionKey key, final int flag) {
        key.interestOps(flag);
        Logger.d("setInterestOps: newOps=%s", new InterestOps(flag));
    }

    private static void setInterestOpsFlag(final SelectionKey key, final int flag) {

        final int interestOps = key.interestOps() | flag;
        key.interestOps(interestOps);

        Logger.d("setInterestOpsFlag: newOps=%s", new InterestOps(interestOps));
    }

    private static void clearInterestOpsFlag(final SelectionKey key, final int flag) {

        final int interestOps = key.interestOps() & ~flag;
        key.interestOps(interestOps);

        Logger.d("clearInterestOpsFlag: newOps=%s", new InterestOps(interestOps));
    }

    /**
     * True only if every bit of flag is set in the current interest set.
     */
    private static boolean isInterestOpsFlagSet(final SelectionKey key, final int flag) {

        final int interestOps = key.interestOps();
        return ((interestOps & flag) == flag);
    }

    /**
     * Runs on the loop thread. The state becomes RUNNING before the listener's running() callback,
     * and then notify() releases start(). start() keeps polling in case this notify comes before
     * it waits.
     */
    private void selectorLoopStarts() {
        mState = State.RUNNING;
        mTcpServiceListener.running();

        synchronized (mLock) {
            mLock.notify();
        }
    }

    /**
     * Always runs when the loop exits. Under mLock it closes listening sockets, open sockets and
     * queued register channels, then sets STOPPED and notifies a waiting stop(). Timers, the
     * stopped() callback and closing the selector follow outside the lock.
     */
    private void selectorLoopTerminated() {

        synchronized (mLock) {
            closeListeningSockets();
            closeOpenSockets();
            closePendingSockets();
            mState = State.STOPPED;
            mLock.notify();
        }

        closeTimers();

        mTcpServiceListener.stopped();

        if (mSelector.isOpen()) {
            try {
                mSelector.close();
            } catch (IOException e) {
                Logger.d(e, "mSelector.close()");
            }
        }
    }

    private void closeListeningSockets() {
        for (ListeningSocketState listeningSocketState : mListeningSocketServers) {
            listeningSocketState.close();
        }
        mListeningSocketServers.clear();
    }


    /**
     * Each open socket's channel is closed with IOException ignored, and forcedClosed() is called
     * on the socket itself.
     */
    private void closeOpenSockets() {
        for (TcpSocketImpl socket : mSocketList.values()) {

            try {
                final SocketChannel socketChannel = socket.getSocketChannel();
                if (socketChannel != null) {
                    socketChannel.close();
                }
            } catch (IOException ignored) {
            }

            socket.forcedClosed();
        }

        mSocketList.clear();
    }


    /**
     * Only the two register action kinds own channels that nothing else tracks. All other queued
     * actions are simply discarded.
     */
    private void closePendingSockets() {

        for (final SelectorAction action : mPostedSelectorActions) {
            ifActionConcernsNewSocketPerformClose(action);
        }

        mPostedSelectorActions.clear();
    }

    private void closeTimers() {
        timerList.clear();
    }

    /**
     * Handles only the two register kinds. For a client socket, the channel is closed before the
     * socket is told it was force-closed.
     */
    private static void ifActionConcernsNewSocketPerformClose(final SelectorAction action) {

        try {
            switch (action.mAction) {

                // register server socket
                case SelectorAction.REGISTER_SERVER_SOCKET_WITH_SELECTOR: {
                    final SelectorRegisterServerSocketAction regAction = (SelectorRegisterServerSocketAction) action;
                    regAction.getServerSocketChannel().close();
                    break;
                }

                // register client socket
                case SelectorAction.REGISTER_CLIENT_SOCKET_WITH_SELECTOR: {
                    final SelectorRegisterClientSocketAction regAction = (SelectorRegisterClientSocketAction) action;
                    regAction.getTcpSocket().getSocketChannel().close();
                    regAction.getTcpSocket().forcedClosed();
                    break;
                }

            }
        } catch (IOException e) {
            Logger.d(e, "ifActionConcernsNewSocketPerformClose");
        }
    }

    /**
     * Moves only forward: NOT_STARTED to RUNNING in selectorLoopStarts, RUNNING to STOPPING in
     * stop(), and to STOPPED in selectorLoopTerminated.
     */
    enum State {
        NOT_STARTED,
        RUNNING,
        STOPPING,
        STOPPED
    }

    /**
     * Selector Loop
     */
    @Log(tag = "SelectorLoop")
    private class SelectorLoop implements Runnable {

        /**
         * The finally block runs termination on every exit path: a state change, a closed
         * selector, an I/O error, or an unchecked exception that then goes on to the
         * uncaught-exception handler.
         */
        @Override
        public void run() {
            Logger.d("run");

            selectorLoopStarts();

            try {

                while (mState == State.RUNNING) {

                    processPostedActions();

                    int nrOfKeys;

                    // Sampled before select(), so timers created by the actions just processed
                    // already bound this wait.
                    final boolean hasTimersActive = timerList.hasActiveTimers();

                    if (hasTimersActive) {
                        final long delayOfFirstTimer = timerList.getDelayFirstTimerInMS();
                        Logger.d("SelectorLoop.select delayOfFirstTimer=%d", delayOfFirstTimer);
                        nrOfKeys = mSelector.select(delayOfFirstTimer);
                    } else {
                        nrOfKeys = mSelector.select();
                    }

                    if (nrOfKeys > 0) {
                        processTheSelectorsSelectedKeyset();
                    }

                    if (hasTimersActive) {
                        checkTimers();
                    }
                }

            } catch (final ClosedSelectorException e) {
                Logger.d(e, "selectorRunLoop.closed");
            } catch (final IOException e) {
                Logger.d(e, "selectorRunLoop.io");
            } finally {
                Logger.d("run.finally");
                selectorLoopTerminated();
            }
        }

        /**
         * The whole batch runs while holding mLock, so posting threads block meanwhile, and
         * listener callbacks fired by these actions also run under the lock. If the state leaves
         * RUNNING mid-batch, the remaining actions are cleared without being run.
         */
        private void processPostedActions() {
            synchronized (mLock) {
                final Iterator<SelectorAction> changes = mPostedSelectorActions.iterator();

                while (mState == State.RUNNING && changes.hasNext()) {

                    final SelectorAction action = changes.next();

                    switch (action.mAction) {

                        // register server socket
                        case SelectorAction.REGISTER_SERVER_SOCKET_WITH_SELECTOR:
                            processRegisterServerSocketAction((SelectorRegisterServerSocketAction) action);
                            break;

                        // register client socket
                        case SelectorAction.REGISTER_CLIENT_SOCKET_WITH_SELECTOR:
                            processRegisterClientSocketAction((SelectorRegisterClientSocketAction) action);
                            break;

                        // set interest operation
                        case SelectorAction.SOCKET_SET_OPTS:
                            processSetSelectorOpt(action);
                            break;

                        // clear interest operation
                        case SelectorAction.SOCKET_CLEAR_OPTS:
                            processClearSelectorOpt(action);
                            break;

                        // write data
                        case SelectorAction.SOCKET_HAS_DATA_TO_WRITE:
                            processSelectorWriteAction((SelectorWriteAction) action);
                            break;

                        // data written
                        case SelectorAction.SOCKET_NOTIFY_DATA_WRITTEN:
                            processSelectorDataWrittenAction((SelectorDataWriteAction) action);
                            break;
                    }
                }

                mPostedSelectorActions.clear();
            }
        }

        /**
         * Handles one event per key per pass, in priority order: invalid, readable, writable,
         * connectable, then acceptable. A key that is both readable and writable is only read now,
         * and its writability is reported again by the next select().
         */
        private void processTheSelectorsSelectedKeyset() {
            final Iterator<SelectionKey> selectedKeys = mSelector.selectedKeys().iterator();

            while (mState == State.RUNNING && selectedKeys.hasNext()) {
                final SelectionKey key = selectedKeys.next();
                selectedKeys.remove(); // need to remove otherwise selector returns 0 over and over again.

                if (!key.isValid()) {
                    selectorClosedEvent(key);
                    continue;
                }

                if (key.isReadable()) {
                    selectorReadEvent(key);
                    continue;
                }

                if (key.isWritable()) {
                    selectorWriteEvent(key);
                    continue;
                }

                if (key.isConnectable()) {
                    selectorConnectibleEvent(key);
                    continue;
                }

                if (key.isAcceptable()) {
                    selectorAcceptEvent(key);
                }
            }
        }

        /**
         * Uses one time snapshot and checks timers from the head of the list. The first timer not
         * yet expired at that time ends the pass.
         */
        void checkTimers() {

            if (timerList.hasActiveTimers()) {

                final long now = System.currentTimeMillis();

                while (mState == State.RUNNING && timerList.hasActiveTimers()) {

                    final TimerList.TimerTask t = timerList.getFirst();

                    if (t.isExpired(now)) {
                        t.executeRunnable();
                    } else {
                        return;
                    }
                }
            }
        }
    }
}
