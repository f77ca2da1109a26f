package com.obsatro.mydrive.ttcloud.navkitworker.model.routing;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * wraps calculate route response report.
 */
public class Report {
    /**
     * Starts as an empty list. setEffectiveSettings stores whatever it is given, so the field can
     * be null afterwards.
     */
    @Expose
    private List<EffectiveSetting> effectiveSettings = new ArrayList<EffectiveSetting>();

    /**
     * Gets the effective settings.
     *
     * @return The effective settings.
     */
    public List<EffectiveSetting> getEffectiveSettings() {
        return effectiveSettings;
    }

    /**
     * Sets the effective settings.
     *
     * @param effectiveSettings The effective settings.
     */
    public void setEffectiveSettings(List<EffectiveSetting> effectiveSettings) {
        this.effectiveSettings = effectiveSettings;
    }

    @Override
    public String toString() {
        return "Report{"
                + "effectiveSettings=" + effectiveSettings
                + '}';
    }

}
