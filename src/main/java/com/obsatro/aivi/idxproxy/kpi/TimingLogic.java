/*
 * Times one interval. The constructor records wall-clock epoch seconds as the measurement's
 * timestamp. start and stop read the monotonic elapsed-realtime clock in milliseconds, and
 * getMeasuredTime returns their difference.
 */
package com.obsatro.aivi.idxproxy.kpi;

import android.os.SystemClock;

/**
 * The class that contains the logic to perform simple timings.
 */
public class TimingLogic {

    private long mStartTime = 0;
    private long mEndTime = 0;
    /**
     * Starts as true, so a result counts as an error unless setError(false) is called, as
     * finishMeasurement does for a successful run.
     */
    private boolean mError = true;
    private final long mTimestamp;

    public TimingLogic() {
        mTimestamp = System.currentTimeMillis()/1000;
    }

    public void start() {
        mStartTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        mEndTime = SystemClock.elapsedRealtime();
    }

    public void setError(boolean error) {
        mError = error;
    }

    public boolean isError() {
        return mError;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getMeasuredTime() {
        return mEndTime - mStartTime;
    }

}
