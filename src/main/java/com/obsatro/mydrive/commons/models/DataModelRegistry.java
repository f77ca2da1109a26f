package com.obsatro.mydrive.commons.models;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Holds all {@link DataModel}, creates them, provides access to them and calls
 * {@link DataModel#prepare()} and {@link DataModel#shutdown()}
 */
public class DataModelRegistry {
    /**
     * A HashSet, so the order of prepare() and shutdown() across models is not defined.
     */
    private final Set<DataModel<?>> mModels = Sets.newHashSet();

    /**
     * Registers all models and provides access to them.
     */
    public DataModelRegistry(Context context) {
        // Each concrete class is added once, which getModel() relies on to match by class.
        mModels.add(new BluetoothEnabledModel(context));
        mModels.add(new WifiEnabledModel(context));
        mModels.add(new HotspotEnabledModel(context));
        mModels.add(new PndConnectionModel(context));
        mModels.add(new NetworkConnectionModel(context));
    }

    public void registerModels() {
        for (DataModel<?> model : mModels) {
            // Models that call prepared() asynchronously may not be ready when this returns.
            model.prepare();
        }
    }

    public void unregisterModels() {
        for (DataModel<?> model : mModels) {
            model.shutdown();
        }
    }

    /**
     * Matches the exact runtime class only, so passing a superclass finds nothing. Returns absent
     * when no model matches.
     */
    public <T extends DataListener> Optional<T> getModel(final Class<T> clazz) {
        for (DataListener model : mModels) {
            if (model.getClass().equals(clazz)) {
                return Optional.of((T) model);
            }
        }
        return Optional.absent();
    }
}
