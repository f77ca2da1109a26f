/*
 * Holds the result of one job for a package: an error code and whether the job finished.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

public class JobResult {
    private final long mJobId;

    private final int mPackageId;

    private boolean mFinished = false;

    private int mError;

    public JobResult(final long jobId, final int packageId) {
        mJobId = jobId;
        mPackageId = packageId;
    }

    public boolean isFinished() {
        return mFinished;
    }

    public int getError() {
        return mError;
    }

    /**
     * Setting an error, even 0, is the only way to mark the job finished.
     */
    public void setError(final int error) {
        mError = error;
        mFinished = true;
    }

    public long getJobId() {
        return mJobId;
    }

    public int getPackageId() {
        return mPackageId;
    }
}
