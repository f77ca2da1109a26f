/*
 * Keeps a SocksProxyPortState that mirrors the server port of the shared SOCKS configuration.
 * Preparing registers the model as a port listener and seeds the state with the current port; each
 * change notification builds a new state and posts it only if it differs, and shutdown removes the
 * listener.
 */
package com.obsatro.mydrive.applink.datamodel;

import com.obsatro.mydrive.commons.events.SocksProxyPortState;
import com.obsatro.mydrive.commons.models.DataListener;
import com.obsatro.mydrive.commons.models.DataModel;
import com.obsatro.mydrive.distributedsocksserver.socks.SocksConfiguration;

import nl.sylevia.commons.eventbus.StickyEventBus;

/**
 * Data model that reads the data form the socks port.
 */
public class ProxyPortModel extends DataModel<SocksProxyPortState>
        implements SocksConfiguration.PortChangedListener {

    private final SocksConfiguration socksConfiguration;

    public ProxyPortModel(final SocksConfiguration socksConfiguration) {

        this.socksConfiguration = socksConfiguration;
    }

    @Override
    protected void onPrepare(final DataListener.PreparedCallback callback) {

        // Registering before the initial read means a change made just after the read still
        // reaches portChanged.
        socksConfiguration.addPortChangedListener(this);
        // Sets the initial state without posting, unlike portChanged.
        setState(new SocksProxyPortState(socksConfiguration.getServerPort()));
        callback.prepared();
    }

    @Override
    protected void onShutdown() {
        socksConfiguration.removePortChangedListener(this);
    }

    @Override
    public void portChanged(int newPort) {
        // Re-reads the port from the configuration instead of using newPort.
        SocksProxyPortState state = new SocksProxyPortState(socksConfiguration.getServerPort());
        setStateAndPostIfChanged(state);
    }

    @StickyEventBus.ProvideCurrentStateEvent
    public SocksProxyPortState getState() {return super.getCurrentState();}

    /**
     * Posts whatever getState returns to the given bus.
     */
    protected void postCurrentState(final StickyEventBus stickyEventBus) {stickyEventBus.post(getState());}
}
