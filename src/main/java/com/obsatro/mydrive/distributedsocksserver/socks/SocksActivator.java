/*
 * Component whose activate method builds a SocksProxy, a SocksService and a keep-alive broadcaster
 * from injected dependencies, and whose deactivate method stops them. Proxy and service share one
 * named queue, the command service and the TCP server; the proxy reports its actually bound port
 * back into the configuration. It also produces an ImmediateReset that forwards to whichever of
 * the two still exist.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.EventDrivenCommandService;
import com.obsatro.mydrive.distributedsocksserver.tcp.interfaces.TcpServer;

import java.net.InetAddress;

import nl.sylevia.commons.service.ImmediateReset;
import nl.sylevia.commons.service.annotation.Activate;
import nl.sylevia.commons.service.annotation.Component;
import nl.sylevia.commons.service.annotation.Consumes;
import nl.sylevia.commons.service.annotation.Deactivate;
import nl.sylevia.commons.service.annotation.Produces;
import nl.sylevia.commons.threading.NamedQueue;
import nl.sylevia.commons.threading.NamedQueueRegistry;

/**
 * Component that sets up the socks proxy and socks service
 */
@Component
public class SocksActivator {

    @Consumes
    public NamedQueueRegistry queueRegistry;

    @Consumes
    public Context context;

    @Consumes
    public CommunicationDevice communicationDevice;

    @Consumes
    public EventDrivenCommandService commandService;

    @Consumes
    public SocksConfiguration configuration;

    @Consumes
    public TcpServer tcpServer;

    /**
     * Assigned only at the end of startSocks, so it is null until activation has run.
     */
    @Produces
    public ImmediateReset reset;

    private SocksProxy mProxy;

    private SocksService mService;

    private ApplinkInfoBroadcaster mApplinkInfoBroadcaster;

    @Activate
    public void startSocks() {
        // One queue obtained under this class's key is passed to both the proxy and the service.
        NamedQueue queue = queueRegistry.obtain(SocksActivator.class);
        // DnsServerFinder keeps these in static fields; they are set before the service is created
        // and started.
        DnsServerFinder.setWifiManager((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE), context);
        mProxy = new SocksProxy(queue, commandService, tcpServer, configuration,
                new SocksProxyBindCallback() {
                    @Override
                    public void portBound(InetAddress localAddress, int localPort) {
                        /*
                         * handle the fact that the proxy used with this configuration
                         * will listen on another address/port. This will trigger a listener
                         * in the configuration and sends the right port.
                         */
                        configuration.setBoundPort(localPort);
                    }
                });
        mService = new SocksService(queue, commandService, tcpServer,
                context.getApplicationContext());
        // The proxy's start registers its command listener and subscribes to the device; its TCP
        // server begins listening only on the first connectionOpened.
        mProxy.start(communicationDevice);
        mService.start(communicationDevice);
        mApplinkInfoBroadcaster = new ApplinkInfoBroadcaster(commandService, communicationDevice);
        createImmediateResetHandler();
    }

    private void createImmediateResetHandler() {
        reset = new ImmediateReset() {
            @Override
            public void reset() {
                // The null checks cover a reset arriving after stopSocks has cleared both
                // references.
                if (mProxy != null) {
                    mProxy.reset();
                }
                if (mService != null) {
                    mService.reset();
                }
            }
        };
    }

    @Deactivate
    public void stopSocks() {
        // The broadcaster stops first, so no keep-alive is written while proxy and service shut
        // down; all three fields are used without null checks, so startSocks must have run.
        mApplinkInfoBroadcaster.stop();
        mProxy.stop();
        mService.stop();
        // Clearing these turns the produced reset into a no-op from here on.
        mProxy = null;
        mService = null;
    }
}
