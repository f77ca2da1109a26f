package com.obsatro.aivi.idxproxy.mapmanagement;

import com.google.common.base.Preconditions;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.util.ArrayList;

/**
 * Keeps track of all Map update operation requests.
 */
public class MapUpdateQueue {

	/** Used by the queueing system to store all Map update job requests */
	private final ArrayList<MapUpdateRequest> mMapUpdateRequests = new ArrayList<>();

	/**
	 * Add this request to the queue.
	 *
	 * @param request the request wrapper class to add to the queue
	 */
	public void addRequest(final MapUpdateRequest request) {
		// Only one job can be pending per installed package, so remove any other jobs that might be pending for the same installed package.
		removeAllNotInProgressJobs(request.getInstalledPackage());

		// Nothing here is synchronized, so all access must come from one thread or be locked by
		// the caller. Not-started requests for the package are removed first. The contains check
		// then only skips a request that equals one still queued, such as one in progress.
		if (!mMapUpdateRequests.contains(request)) {
			this.mMapUpdateRequests.add(request);
		}
	}

	/**
	 * Check if there are any jobs in the queue.
	 *
	 * @return true if there are no pending jobs
	 */
	public boolean isEmpty() {
		return mMapUpdateRequests.isEmpty();
	}

	/**
	 * Retrieve the MapUpdateRequest at the given index. (0 is the first element)
	 *
	 * @param idx the index for the MapUpdateRequest element
	 * @return the MapUpdateRequest at the given index
	 */
	public MapUpdateRequest elementAt(final int idx) {
		// Throws IndexOutOfBoundsException unless 0 <= idx < size().
		return this.mMapUpdateRequests.get(idx);
	}

	/**
	 * Retrieve the size of the queue.
	 *
	 * @return the size of the queue
	 */
	public int size() {
		return this.mMapUpdateRequests.size();
	}

	/**
	 * Find the most recent Map update task request that contains this installed package.
	 *
	 * @param installedPackage The installed package that we are interested in
	 * @return The job request for the installed package
	 */
	public MapUpdateRequest findLatestRequest(final InstalledPackage installedPackage) {
		MapUpdateRequest latest = null;
		// Requests are appended, so the last match in list order is the most recently added.
		for (int i = 0; i < mMapUpdateRequests.size(); i++) {
			final MapUpdateRequest request = mMapUpdateRequests.get(i);
			if (request.getInstalledPackage().equals(installedPackage)) {
				latest = request;
			}
		}
		return latest;
	}

	/**
	 * Search the queue for the first request that is still in a not started state for the given installed package.
	 *
	 * @param installedPackage the installed package to look for
	 * @return The job for the installed package that is not started. Null if none was found.
	 */
	public MapUpdateRequest findNotStartedRequest(final InstalledPackage installedPackage) {
		for (int i = 0; i < mMapUpdateRequests.size(); i++) {
			final MapUpdateRequest request = mMapUpdateRequests.get(i);
			if (request.getInstalledPackage().equals(installedPackage)) {
				if (request.isNotStarted()) {
					return request;
				}
			}
		}
		return null;
	}

	/**
	 * Remove all queued Requests of the given package.
	 *
	 * @param installedPackage         the installed package to remove all the queued jobs for.
	 * @param allowedJobToStayInQueue   The Map Update Request that is allowed to stay in the queue.
	 */
	public void removeAnyOtherRequestsForInstalledPackage(final InstalledPackage installedPackage,
			final MapUpdateRequest allowedJobToStayInQueue) {
		// Iterating backwards keeps removal at i from shifting elements not yet visited.
		for (int i = mMapUpdateRequests.size() - 1; i >= 0; i--) {
			final MapUpdateRequest request = mMapUpdateRequests.get(i);
			// Unlike removeAllNotInProgressJobs, this also removes requests in progress. A null
			// allowedJobToStayInQueue removes every request for the package.
			if (!request.equals(allowedJobToStayInQueue)) {
				if (request.getInstalledPackage().equals(installedPackage)) {
					mMapUpdateRequests.remove(i);
				}
			}
		}
	}

	/**
	 * Remove all queued Jobs (Requests) of the given package that are still pending (not started) to be worked on.
	 *
	 * @param installedPackage the installed package to remove all the queued jobs for.
	 */
	public void removeAllNotInProgressJobs(final InstalledPackage installedPackage) {
		// Backwards for the same reason as above; requests that have started stay queued.
		for (int i = mMapUpdateRequests.size() - 1; i >= 0; i--) {
			final MapUpdateRequest request = mMapUpdateRequests.get(i);
			if (request.getInstalledPackage().equals(installedPackage)) {
				if (request.isNotStarted()) {
					mMapUpdateRequests.remove(i);
				}
			}
		}
	}

	/**
	 * Get the Map Update Request (in the queue) that belongs to the given job.
	 *
	 * @param jobHandle The job we want to retrieve the Map Update Request for.
	 * @return The Map Update Request that belongs to the given job.
	 */
	public MapUpdateRequest findRequestForJob(final long jobHandle) {
		for (int i = 0; i < mMapUpdateRequests.size(); i++) {
			final MapUpdateRequest request = mMapUpdateRequests.get(i);
			final MapUpdateTask mapUpdateTask = request.getMapUpdateTask();
			// Every queued request must have a task, or this lookup throws. The first request
			// whose task holds the handle wins.
			if (mapUpdateTask.containsJobHandle(jobHandle)) {
				return request;
			}
		}
		return null;
	}

	/**
	 * Remove the request from the queue
	 *
	 * @param request the request to be removed from the queue
	 */
	public void remove(final MapUpdateRequest request) {
		// Throws IllegalStateException for a request in progress. Removing a request that is not
		// queued does nothing.
		Preconditions.checkState(!request.isInProgress(), "Requests in progress must not be removed.");
		mMapUpdateRequests.remove(request);
	}
}
