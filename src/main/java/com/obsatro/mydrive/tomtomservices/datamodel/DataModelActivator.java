/*
 * Owns a list of data models and drives their lifecycle together: start prepares each one, stop
 * shuts each one down, and getModel hands out a model by its exact class. A three-value state
 * keeps start from preparing twice while running and keeps stop from shutting down models that
 * were never started.
 */
package com.obsatro.mydrive.tomtomservices.datamodel;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.obsatro.mydrive.commons.models.DataListener;

import java.util.List;

public class DataModelActivator {

    private enum DataModelActivatorState {
        CONSTRUCTED,
        STARTED,
        STOPPED,
    }

    private final List<DataListener> mModels = Lists.newArrayList();

    private DataModelActivatorState mState = DataModelActivatorState.CONSTRUCTED;

    public DataModelActivator(final Context context) {
        mModels.add(new UserModel(context));
        mModels.add(new LoginProcedureModel());
        mModels.add(new CreateAccountProcedureModel());
    }

    public void start() {
        // A stopped activator can be started again, which prepares every model a second time.
        if (mState != DataModelActivatorState.STARTED) {
            for (final DataListener model : mModels) {
                model.prepare();
            }
            mState = DataModelActivatorState.STARTED;
        }
    }

    public void stop() {
        if (mState == DataModelActivatorState.STARTED) {
            for (final DataListener model : mModels) {
                model.shutdown();
            }
            mState = DataModelActivatorState.STOPPED;
        }
    }

    public boolean isRunning() {
        return mState == DataModelActivatorState.STARTED;
    }

    public <T extends DataListener> Optional<T> getModel(final Class<T> clazz) {
        for (final DataListener model : mModels) {
            // Only the exact runtime class matches, so asking for a superclass or interface
            // returns absent.
            if (model.getClass().equals(clazz)) {
                return Optional.of(clazz.cast(model));
            }
        }
        return Optional.absent();
    }

    public void add(final DataListener dataModel) {
        mModels.add(dataModel);
        // A model added after start is prepared at once, while one added before start waits for
        // start; duplicates are not checked.
        if (mState == DataModelActivatorState.STARTED) {
            dataModel.prepare();
        }
    }
}
