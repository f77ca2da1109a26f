/*
 * Immutable record of one map update measurement, filled by MapUpdateKpiManager.getResults from a
 * TimingLogic: start time in epoch seconds, elapsed milliseconds, the summed bytes of the update
 * and removal packages, and the error flag.
 */
package com.obsatro.aivi.idxproxy.kpi;

/**
 * Simple container for the MapUpdate KPI measurements.
 */
public class MapUpdateTimingInfo {

    private final long mTimestamp;
    private final long mTotalTime;
    private final long mDownloadSize;
    private final boolean mError;

    public MapUpdateTimingInfo(long timeStamp, long totalTime, long downloadSize, boolean error) {
        mTimestamp = timeStamp;
        mTotalTime = totalTime;
        mDownloadSize = downloadSize;
        mError = error;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getTotalTime() {
        return mTotalTime;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public boolean isError() {
        return mError;
    }
}
