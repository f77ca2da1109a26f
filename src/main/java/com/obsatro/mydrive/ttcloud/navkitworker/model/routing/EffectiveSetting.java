package com.obsatro.mydrive.ttcloud.navkitworker.model.routing;

import com.google.gson.annotations.Expose;

/**
 * wraps an effective setting of the calculate route report.
 */
public class EffectiveSetting {
    @Expose
    private String key;
    @Expose
    private String value;

    @Override
    public String toString() {
        return "EffectiveSetting{"
                + "key='" + key + '\''
                + ", value='" + value + '\''
                + '}';
    }
}
