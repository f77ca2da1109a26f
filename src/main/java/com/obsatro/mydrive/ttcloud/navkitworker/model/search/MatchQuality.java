/*
 * Holds a result's distance in meters and its score as ints, both zero when absent from the JSON.
 * score has a setter but no getter, so only reflection, such as Gson's, reads it.
 */
package com.obsatro.mydrive.ttcloud.navkitworker.model.search;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * wraps how well a result matches: its distance and score.
 */
public class MatchQuality implements Serializable {
    @Expose
    private int distanceInMeters;
    @Expose
    private int score;

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(int aDistanceInMeters) {
        distanceInMeters = aDistanceInMeters;
    }

    public void setScore(int aScore) {
        score = aScore;
    }
}
