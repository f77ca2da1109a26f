/*
 * Component whose activate and deactivate hooks create, prepare and later shut down two data
 * models: a connection-state model built from the context and communication device, and a
 * proxy-port model built from the SOCKS configuration. The dataModels array is the state shared
 * between the two phases; activation fills it and prepares each entry, while deactivation shuts
 * each entry down and then drops the array.
 */
package com.obsatro.mydrive.applink.datamodel;

import android.content.Context;

import com.obsatro.mydrive.commons.models.DataModel;
import com.obsatro.mydrive.communication.Communication;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.distributedsocksserver.socks.SocksConfiguration;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.service.annotation.Activate;
import nl.sylevia.commons.service.annotation.Component;
import nl.sylevia.commons.service.annotation.Consumes;
import nl.sylevia.commons.service.annotation.Deactivate;

/**
 * Specific component for the data models of the application link.
 */
@SuppressWarnings("unused")
@Log(tag = "ApplinkDataModel")
@Component
public class ApplinkDataModelActivator {

    @Consumes public Communication mCommunication;
    /**
     * These fields are read when the models are built, so they must be set before activation.
     */
    @Consumes public SocksConfiguration socksConfiguration;
    @Consumes public Context context;
    @Consumes public CommunicationDevice communicationDevice;

    /**
     * Null before activation and after deactivation, so deactivation needs a prior activation.
     */
    private DataModel<?>[] dataModels;

    /**
     * Creates and starts the various data models for the data that will be send to the head unit.
     */
    @Activate
    public void createAndStartModels() {

        // Creation must come first because startModels iterates the array it fills.
        createDataModels();
        startModels();
    }

    private void createDataModels() {
        dataModels = new DataModel<?>[] {
                new ConnectedModel(context, communicationDevice),
                new ProxyPortModel(socksConfiguration)
        };
    }

    private void startModels() {
        // Prepared in array order, the connection model before the proxy-port model.
        for (final DataModel<?> dataModel : dataModels) {dataModel.prepare();}
    }

    @Deactivate
    /**
     * Stops and clears the models.
     */
    public void stopAndClearModels() {

        // Shutdown runs before nulling because stopModels walks the array.
        stopModels();
        removeModels();
    }

    private void stopModels() {
        for (final DataModel<?> dataModel : dataModels) {dataModel.shutdown();}
    }

    /**
     * A later activation builds new model instances rather than reusing these.
     */
    private void removeModels() {dataModels = null;}
}
