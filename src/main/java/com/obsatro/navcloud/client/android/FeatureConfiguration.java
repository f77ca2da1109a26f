package com.obsatro.navcloud.client.android;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Which optional NavCloud features are switched on. A feature not mentioned is off.
 */
@ParametersAreNonnullByDefault
public class FeatureConfiguration {

    /**
     * The optional features.
     */
    public enum Feature {
        POI_SYNC, POI_DOWNLOAD, TRACK_SYNC
    }

    private final Map<Feature, Boolean> enabled = new EnumMap<>(Feature.class);

    public FeatureConfiguration(Map<Feature, Boolean> featuresEnabled) {
        enabled.putAll(featuresEnabled);
    }

    public synchronized boolean isEnabled(Feature feature) {
        return Boolean.TRUE.equals(enabled.get(feature));
    }

    public synchronized void setEnabled(Feature feature, boolean enable) {
        enabled.put(feature, enable);
    }
}
