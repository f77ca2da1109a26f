/*
 * Builds the TCP server when the component activates and publishes it together with a reset hook.
 * An unexpected stop of the service is reported to the consumed uncaught-exception handler. The
 * published server is an asynchronous proxy over a queue that the registry provides for this
 * class. On deactivation, the component unsubscribes its own listener before asking the server to
 * stop.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpService;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.service.ImmediateReset;
import nl.sylevia.commons.service.annotation.Activate;
import nl.sylevia.commons.service.annotation.Component;
import nl.sylevia.commons.service.annotation.Consumes;
import nl.sylevia.commons.service.annotation.Deactivate;
import nl.sylevia.commons.service.annotation.Produces;
import nl.sylevia.commons.threading.AsyncProxyCreator;
import nl.sylevia.commons.threading.NamedQueueRegistry;

@Log(tag = "TcpServiceActivator")
@Component
public class TcpServiceActivator {
	
	@Consumes
	public Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
	
	@Consumes
	public NamedQueueRegistry queueRegistry;
	
	@Produces
	public TcpServer tcpServer;
	
	@Produces
	public ImmediateReset reset;
	
	private TcpService.TcpServiceListener mTcpListener;

    @Activate
    public void createTcpServer() throws IOException {
		TcpServerImpl tcpServer = new TcpServerImpl(uncaughtExceptionHandler) ;
		createImmediateReset(tcpServer);
		tcpServer.start();
        // Stays true while subscribing, because subscribe replays the current state right away; a
        // stopped() replayed then only means the service has not reported running yet, so it must
        // not be reported as a failure.
        final AtomicBoolean isStarting = new AtomicBoolean(true);
		// Must run before subscribe, which is passed mTcpListener directly.
		createListener(isStarting);
		tcpServer.subscribe(mTcpListener);
		// From here on, any stopped() call is treated as unexpected.
		isStarting.set(false);
		// Replaces the published field with an async proxy, so later calls, including the ones in
		// stopTcpServer, go through this class's queue.
		this.tcpServer = AsyncProxyCreator.createAsyncProxy(tcpServer, queueRegistry.obtain(TcpServiceActivator.class));
    }

	private void createImmediateReset(final TcpServerImpl tcpServer) {
		reset = new ImmediateReset() {
			
			@Override
			public void reset() {
				tcpServer.reset();
			}
		};
	}

	private void createListener(final AtomicBoolean isStarting) {
		mTcpListener = new TcpService.TcpServiceListener() {

			@Override
			public void stopped() {
				TcpServiceActivator.this.tcpServerStopped(isStarting);
			}

			@Override
			public void running() {
				TcpServiceActivator.this.tcpServerRunning();
			}
		};
	}

	/**
	 * Outside startup, any stopped() counts as a failure and is passed to the uncaught-exception
	 * handler on the calling thread.
	 */
	private void tcpServerStopped(final AtomicBoolean isStarting) {
		if (!isStarting.get()) {
			Logger.w("TcpService unexpectedly stopped working");
			uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("TcpService unexpectedly stopped working"));
		}
	}

	private void tcpServerRunning() {
		Logger.v("TCPServer running");
	}
	
	@Deactivate
	public void stopTcpServer() {
		if(tcpServer != null) {
			tcpServer.unsubscribe(mTcpListener);
			tcpServer.stop();
		}
	}

}
