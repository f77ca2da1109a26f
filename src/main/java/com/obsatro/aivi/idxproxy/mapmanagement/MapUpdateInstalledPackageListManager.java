package com.obsatro.aivi.idxproxy.mapmanagement;

import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdateAction;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Stores the installed packages received from the map updater.
 */
@Log(tag = "MapUpdateInstalledPackageListManager")
public class MapUpdateInstalledPackageListManager {

	/** List of installed packages received from map updater */
	private final List<InstalledPackage> mInstalledPackages = new CopyOnWriteArrayList<>();
	/** List of installed products received from map updater */
	private final List<InstalledPackage> mInstalledProducts = new CopyOnWriteArrayList<>();

	/**
	 * Set all installed packages on the list.
	 *
	 * @param installedPackages the packages to set on the list
	 */
	public synchronized void setInstalledPackages(final InstalledPackage[] installedPackages) {
		// Both lists are rebuilt under the lock, so other synchronized writers never see a
		// half-filled list. Unsynchronized readers can still see the empty list between clear and
		// addAll. A null array throws here after the list has already been cleared.
		mInstalledPackages.clear();
		mInstalledPackages.addAll(Arrays.asList(installedPackages));
		// The product list is rebuilt from the same array, so both lists always come from one
		// input.
		setInstalledProducts(installedPackages);
	}

	/**
	 * Keep the all-regions (product) packages on the product list.
	 *
	 * @param installedPackages the packages to keep the all-regions packages from
	 */
	private void setInstalledProducts(final InstalledPackage[] installedPackages) {
		// Only called from setInstalledPackages, so it runs under that method's lock.
		mInstalledProducts.clear();
		for (final InstalledPackage installedPackage : installedPackages) {
			if (installedPackage.isAllRegions()) {
				mInstalledProducts.add(installedPackage);
			}
		}
	}

	/**
	 * Check if the given package belongs to a package which contains navigation.
	 *
	 * @param aInstalledPackage the package to check if its product package contains navigation
	 * @return true if navigation was found in this package its product
	 */
	public boolean isNavigationType(final InstalledPackage aInstalledPackage) {
		// Not synchronized; this reads a snapshot of the product list and returns false while that
		// list is empty. All four ids must be equal. The mask test needs every NAVIGATION bit set
		// in the product mask; any other bits in that mask are ignored.
		for (final InstalledPackage iterPackage : mInstalledProducts) {
			// compare '(downloadable) product region' with '(installed package) state region'
			if (iterPackage.isAllRegions()
					// Match installed package's product with package's 'updatecatalog product'
					&& iterPackage.getProductGroupId() == aInstalledPackage.getProductGroupId()
					&& iterPackage.getProductId() == aInstalledPackage.getProductId()
					&& iterPackage.getBaselineId() == aInstalledPackage.getBaselineId()
					&& iterPackage.getSupplierId() == aInstalledPackage.getSupplierId()
					// Match Navigation type (mask).
					&& (iterPackage.getProductTypeMask() & MapUpdate.ProductTypeMaskValues.NAVIGATION.getValue())
					== MapUpdate.ProductTypeMaskValues.NAVIGATION.getValue()) {
				return true;
			}
		}
		return false;
	}

	/** Remove all installed packages from the list. */
	public synchronized void clearInstalledPackages() {
		// Only the package list is cleared. mInstalledProducts keeps the last set, so
		// isNavigationType still answers from it.
		mInstalledPackages.clear();
	}

	/**
	 * Get the installed package list.
	 *
	 * @return the list of installed packages
	 */
	public List<InstalledPackage> getInstalledPackages() {
		// This is the live field, not a copy. Callers iterate a snapshot, but any change made
		// through this reference bypasses the lock.
		return mInstalledPackages;
	}

	/**
	 * Check to see if the supplied update package might match any installed packages, and insert it into installed package.
	 *
	 * @param aUpdateCataalog the list of update packages received from map updater
	 */
	public synchronized void mergeUpdatesCatalog(final List<UpdatePackage> aUpdateCataalog) {
		// Each update package is attached to at most one installed package: the first in list
		// order that relatesToUpdatePackage. An empty installed list leaves every non-global
		// package unmatched and logged.
		for (final UpdatePackage updatePackage : aUpdateCataalog) {
			// Skip 'global' packages, these might be relevant later for 'referenced' packages ...but for now it would only mess up the list...
			if (updatePackage.isAllRegions()) {
				continue;
			}
			boolean match = false;
			for (final InstalledPackage installedEntry : mInstalledPackages) {
				match = installedEntry.relatesToUpdatePackage(updatePackage);
				if (match) {
					installedEntry.insertUpdatePackage(updatePackage);
					break;
				}
			}
			if (!match) {
				Logger.d("(" + updatePackage.getRegionId() + "): no suitable installed package");
			}
		}
	}

	/**
	 * Set the new download percentage for update package from installed package.
	 * @param installedPackage the installed package to update the download status of
	 * @param packageId the package id which is being downloaded
	 * @param downloadPercentage the new percentage downloaded
	 */
	public synchronized void setUpdatePackageDownloadPercentage(
			final InstalledPackage installedPackage, final int packageId, final int downloadPercentage) {
		// check if the packageId is associated with this task for Available tab
		if (!isUpdateOperation(installedPackage, packageId)) {
			// Progress for any id other than the current update package's id is dropped silently.
			// A null installedPackage also returns here.
			return;
		}

		// indexOf matches by equals, so the percentage is written on the stored entry's update
		// package, which may be a different instance from the argument.
		final int index = mInstalledPackages.indexOf(installedPackage);
		if (index == -1) {
			return;
		}
		if (mInstalledPackages.get(index).getUpdatePackage() != null) {
			// would appear to be cached...
			mInstalledPackages.get(index).getUpdatePackage().setDownloadPercentage(downloadPercentage);
		}
	}

	/**
	 * Set the update package state to kPackageStateAvailable.
	 *
	 * @param aInstalledPackage the installed package
	 * @param aPackageId        the package id whose state is set
	 */
	public synchronized void setUpdatePackageStateAvailable(
			final InstalledPackage aInstalledPackage, final long aPackageId) {
		setUpdatePackageState(aInstalledPackage, aPackageId,
				UpdatePackage.UpdatePackageState.kPackageStateAvailable);
	}

	/**
	 * Set the update package state to kPackageStateFetching.
	 *
	 * @param aInstalledPackage the installed package with an update
	 * @param aPackageId        the package id which is fetching
	 */
	public synchronized void setUpdatePackageStateFetching(
			final InstalledPackage aInstalledPackage, final long aPackageId) {
		setUpdatePackageState(aInstalledPackage, aPackageId,
				UpdatePackage.UpdatePackageState.kPackageStateFetching);
	}

	/**
	 * Set the update package state to kPackageStateFetched.
	 *
	 * @param aInstalledPackage the installed package with an update
	 * @param aPackageId        the package id which is fetched
	 */
	public synchronized void setUpdatePackageStateFetched(
			final InstalledPackage aInstalledPackage, final long aPackageId) {
		setUpdatePackageState(aInstalledPackage, aPackageId,
				UpdatePackage.UpdatePackageState.kPackageStateFetched);
	}

	/**
	 * Set the update package state to aUpdatePackageState.
	 * This can be used for example for kPackageStateFetching, kPackageStateFetched, kPackageStateApplying, etc.
	 *
	 * @param aInstalledPackage   the installed package
	 * @param aPackageId          the package id whose state is set
	 * @param aUpdatePackageState the new package state
	 */
	private void setUpdatePackageState(final InstalledPackage aInstalledPackage,
									   final long aPackageId, final UpdatePackage.UpdatePackageState aUpdatePackageState) {
		// The order of checks decides the winner when an id matches more than one package: the
		// removal package first, then the update package, then the highest-version removal
		// package. Any other id only logs an error.
		if (isDeleteOperation(aInstalledPackage, aPackageId)) {
			setRemovalPackageState(aInstalledPackage, aUpdatePackageState);
		} else if (isUpdateOperation(aInstalledPackage, aPackageId)) {
			setUpdatePackageState(aInstalledPackage, aUpdatePackageState);
		} else {
			final UpdatePackage removalPackage = aInstalledPackage.getRemovalPackageForHighestVersion();
			if (removalPackage != null && removalPackage.getUpdateId() == aPackageId) {
				setRemovalHighestVersionPackageState(aInstalledPackage, aUpdatePackageState);
			} else {
				Logger.e("setUpdatePackageState '" + aUpdatePackageState.name() + "' "
						+ "did not find packageId '" + aPackageId + "' in " + aInstalledPackage);
			}
		}
	}

	/**
	 * Set current update package state to package state.
	 *
	 * @param aInstalledPackage   installed package which is being updated
	 * @param aUpdatePackageState the new state
	 */
	private void setUpdatePackageState(final InstalledPackage aInstalledPackage,
									   final UpdatePackage.UpdatePackageState aUpdatePackageState) {
		// This private helper relies on the lock held by the public synchronized setters.
		final int index = mInstalledPackages.indexOf(aInstalledPackage);
		if (index == -1) {
			return;
		}
		// The null check and the log use the argument's update package, while the write goes
		// through the stored entry. The two are the same object only when the caller passes the
		// stored instance.
		final UpdatePackage updatePackage = aInstalledPackage.getUpdatePackage();
		if (updatePackage == null) {
			return;
		}
		Logger.i("setUpdatePackageState '" + updatePackage.getUpdateId() + "' "
				+ "state " + aUpdatePackageState.name());
		if (mInstalledPackages.get(index).getUpdatePackage() != null) {
			// would appear to be cached...
			mInstalledPackages.get(index).getUpdatePackage().setPackageState(aUpdatePackageState);
		}
	}

	/**
	 * Set current removal package state to given state.
	 *
	 * @param aInstalledPackage   installed package which is being removed
	 * @param aUpdatePackageState the new state for the removal
	 */
	private void setRemovalPackageState(final InstalledPackage aInstalledPackage,
										final UpdatePackage.UpdatePackageState aUpdatePackageState) {
		final int index = mInstalledPackages.indexOf(aInstalledPackage);
		if (index == -1) {
			return;
		}
		// The same two-step lookup applies as for the update package: check the argument, then
		// write through the stored entry.
		final UpdatePackage removalPackage = aInstalledPackage.getRemovalPackage();
		if (removalPackage == null) {
			return;
		}
		Logger.i("setRemovalPackageState '" + removalPackage.getUpdateId() + "' "
				+ "state " + aUpdatePackageState.name());
		if (mInstalledPackages.get(index).getRemovalPackage() != null) {
			// would appear to be cached...
			mInstalledPackages.get(index).getRemovalPackage().setPackageState(aUpdatePackageState);
		}
	}

	/**
	 * Set current highest version removal package state to given state.
	 *
	 * @param aInstalledPackage   installed package whose removal package is being set
	 * @param aUpdatePackageState the new state of the given removal package
	 */
	private void setRemovalHighestVersionPackageState(final InstalledPackage aInstalledPackage,
													  final UpdatePackage.UpdatePackageState aUpdatePackageState) {
		final int index = mInstalledPackages.indexOf(aInstalledPackage);
		if (index == -1) {
			return;
		}
		final UpdatePackage removalPackage = aInstalledPackage.getRemovalPackageForHighestVersion();
		if (removalPackage == null) {
			return;
		}
		Logger.i("setRemovalHighestVersionPackageState '" + removalPackage.getUpdateId() + "' "
				+ "state " + aUpdatePackageState.name());
		if (mInstalledPackages.get(index).getRemovalPackageForHighestVersion() != null) {
			// would appear to be cached...
			mInstalledPackages.get(index).getRemovalPackageForHighestVersion()
					.setPackageState(aUpdatePackageState);
		}
	}

	/**
	 * Clear the update operation for the package.
	 * @param installedPackage the installed package to clear the update operation
	 */
	public synchronized void clearInstalledPackageOperation(final InstalledPackage installedPackage) {
		final int index = mInstalledPackages.indexOf(installedPackage);
		if (index == -1) {
			return;
		}
		// A default UpdateAction replaces whatever operation was set before.
		mInstalledPackages.get(index).setUpdateAction(new UpdateAction());
	}

	/**
	 * Update the update operation of the package.
	 * @param packageId the packageId to be updated
	 * @param autoUpdate the autoUpdate state of the map
	 * @param installedPackage the package whose operation should be updated
	 */
	public synchronized void updateInstalledPackageOperation(
			final InstalledPackage installedPackage, final long packageId, final boolean autoUpdate) {
		final int index = mInstalledPackages.indexOf(installedPackage);
		if (index == -1) {
			return;
		}
		// The default action is kept when the id matches neither package, so an unknown id also
		// clears any previous operation.
		UpdateAction updateAction = new UpdateAction();
		if (isDeleteOperation(installedPackage, packageId)) {
			// Delete wins when the id equals both the removal and the update package id.
			updateAction = new UpdateAction(UpdateAction.UpdateOperation.kOperationDelete.ordinal(),
					UpdateAction.UpdateType.kTypeUndefined.ordinal(), false);
		} else if (isUpdateOperation(installedPackage, packageId)) {
			// The type is incremental unless the update package is partial. autoUpdate changes
			// only the operation, never the type.
			UpdateAction.UpdateType updateType = UpdateAction.UpdateType.kTypeIncremental;
			if (isPartialUpdate(installedPackage)) {
				updateType = UpdateAction.UpdateType.kTypePartial;
			}
			UpdateAction.UpdateOperation updateOperation = UpdateAction.UpdateOperation.kOperationUpdate;
			if (autoUpdate) {
				updateOperation = UpdateAction.UpdateOperation.kOperationAutoUpdate;
			}
			final boolean updateForcePartial = isForcePartialUpdate(installedPackage);
			// The constructor takes ordinals, so reordering the enum constants changes the values
			// passed.
			updateAction = new UpdateAction(updateOperation.ordinal(), updateType.ordinal(), updateForcePartial);
		}
		mInstalledPackages.get(index).setUpdateAction(updateAction);
	}

	/**
	 * Counts the number of installed packages in the given state.
	 *
	 * @param packageState the state to search for
	 * @return the amount of installed packages with the given state
	 */
	public int getUpdateStateCount(final InstalledPackage.PackageState packageState) {
		// Not synchronized; this counts over a snapshot of the list.
		int returnCount = 0;
		for (final InstalledPackage ipkg : mInstalledPackages) {
			if (ipkg.getState() == packageState) {
				returnCount++;
			}
		}
		return returnCount;
	}

	/**
	 * Checks if there are any packages with the given update package state.
	 *
	 * @param packageState the update package state to search for
	 * @return true if there are packages with the given package state
	 */
	public boolean hasPackageState(final UpdatePackage.UpdatePackageState packageState) {
		for (final InstalledPackage installedPackage : mInstalledPackages) {
			// A match on any one of the three packages (update, removal, highest-version removal)
			// is enough.
			if ((installedPackage.getUpdatePackage() != null
					&& installedPackage.getUpdatePackage().getState() == packageState)
					|| (installedPackage.getRemovalPackage() != null
					&& installedPackage.getRemovalPackage().getState() == packageState)
					|| (installedPackage.getRemovalPackageForHighestVersion() != null
					&& installedPackage.getRemovalPackageForHighestVersion().getState() == packageState)
					) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check to see if package is pending deletion.
	 *
	 * @param aInstalledPackage the package to check for state pending deletion
	 * @return if the package is in the state pending deletion it returns true or when it is not in this state it returns false.
	 */
	public static boolean showInPendingDeletion(final InstalledPackage aInstalledPackage) {
		// These two states also count in showInNotInstalled, so such a package appears in both
		// views.
		return aInstalledPackage.getState() == InstalledPackage.PackageState.kSelectedToRemove
				|| aInstalledPackage.getState() == InstalledPackage.PackageState.kPrepareToRemove;
	}

	/**
	 * Indicate whether the package should be shown as available.
	 *
	 * @param aInstalledPackage the package that might need to be displayed as available
	 * @return true if the package should be indicated as available.
	 */
	public static boolean showInAvailable(final InstalledPackage aInstalledPackage) {
		return aInstalledPackage.getState() == InstalledPackage.PackageState.kUpdateAvailable;
	}

	/**
	 * Indicate whether the package should be shown as pending.
	 *
	 * @param installedPackage the package that might need to be displayed as Pending
	 * @return true if the package should be indicated as Pending.
	 */
	public static boolean showInPending(final InstalledPackage installedPackage) {
		// Any state not listed here counts as pending, so a newly added state shows as pending by
		// default.
		return installedPackage.getState() != InstalledPackage.PackageState.kUpToDate
				&& installedPackage.getState() != InstalledPackage.PackageState.kNotInstalled
				&& installedPackage.getState() != InstalledPackage.PackageState.kUpdateAvailable
				&& installedPackage.getState() != InstalledPackage.PackageState.kStateUnknown;
	}

	/**
	 * Indicate whether the package should be shown as installed.
	 *
	 * @param installedPackage the package that might need to be displayed as Installed
	 * @return true if the package should be indicated as Installed.
	 */
	public static boolean showInInstalled(final InstalledPackage installedPackage) {
		return installedPackage.getState() == InstalledPackage.PackageState.kUpToDate;
	}

	/**
	 * Indicate whether the package should be shown as not installed.
	 *
	 * @param installedPackage the package that might need to be displayed as NotInstalled.
	 * @return true if the package should be indicated as NotInstalled.
	 */
	public static boolean showInNotInstalled(final InstalledPackage installedPackage) {
		// kDownloadInProgress counts as not installed only while isInstalled() is false, that is,
		// during a first download rather than an update.
		return installedPackage.getState() == InstalledPackage.PackageState.kNotInstalled
				|| installedPackage.getState() == InstalledPackage.PackageState.kSelectedToRemove
				|| installedPackage.getState() == InstalledPackage.PackageState.kPrepareToRemove
				|| (installedPackage.getState() == InstalledPackage.PackageState.kDownloadInProgress && !installedPackage.isInstalled());
	}

	/**
	 * Check whether the update button should be added to the table row.
	 *
	 * @param installedPackage the package to check if an update must be shown
	 * @return true if the update button should be shown
	 */
	public static boolean showUpdateMapButton(final InstalledPackage installedPackage) {
		// kSelectedToRemove shows the update button, so a package chosen for removal still offers
		// it.
		return installedPackage.getState() == InstalledPackage.PackageState.kUpdateAvailable
				|| installedPackage.getState() == InstalledPackage.PackageState.kNotInstalled
				|| installedPackage.getState() == InstalledPackage.PackageState.kSelectedToRemove;
	}

	/**
	 * Check whether the delete button should be added to the table row.
	 *
	 * @param installedPackage the package to check is a delete opton should be shown.
	 * @return true if the package can be removed.
	 */
	public static boolean showDeleteMapButton(final InstalledPackage installedPackage) {
		// Written as an exclusion list, so any newly added state shows the delete button by
		// default.
		return !(installedPackage.getState() == InstalledPackage.PackageState.kNotInstalled
				|| installedPackage.getState() == InstalledPackage.PackageState.kSelectedToRemove
				|| installedPackage.getState() == InstalledPackage.PackageState.kPrepareToRemove
				|| installedPackage.getState() == InstalledPackage.PackageState.kStateUnknown
				|| installedPackage.getState() == InstalledPackage.PackageState.kDownloadInProgress);
	}

	/**
	 * Canceling a download is only allowed when the package is downloading.
	 * @param installedPackage the package to check
	 * @return true if the canceling the download is allowed
	 */
	public static boolean allowedCancelingFetch(final InstalledPackage installedPackage) {
		Logger.d("allowedCancelingFetch");
		return installedPackage.getState() == InstalledPackage.PackageState.kDownloadInProgress;
	}

	/**
	 * Check if the action is delete the selected package.
	 *
	 * @param aInstalledPackage the package to check if it is removed
	 * @param aPackageId        the packageId to check if removed
	 * @return true if the removal package is the packageId set
	 */
	private static boolean isDeleteOperation(final InstalledPackage aInstalledPackage, final long aPackageId) {
		// A null package or a missing removal package gives false, never an exception.
		return aInstalledPackage != null && aInstalledPackage.getRemovalPackage() != null
				&& aPackageId == aInstalledPackage.getRemovalPackage().getUpdateId();
	}

	/**
	 * Check if the action is update the selected package.
	 *
	 * @param aInstalledPackage the package to check if it is being updates
	 * @param aPackageId        the packageId to check if updated
	 * @return true if the update package is the packageId set
	 */
	private static boolean isUpdateOperation(final InstalledPackage aInstalledPackage, final long aPackageId) {
		// A null package or a missing update package gives false.
		return aInstalledPackage != null && aInstalledPackage.getUpdatePackage() != null
				&& aPackageId == aInstalledPackage.getUpdatePackage().getUpdateId();
	}

	/**
	 * Check if the UpdatePackage supports partial updates.
	 *
	 * @param aInstalledPackage check if this package supports partial updates
	 * @return true if the update package is a partial
	 */
	private static boolean isPartialUpdate(final InstalledPackage aInstalledPackage) {
		// Without an update package the type falls back to incremental.
		return aInstalledPackage.getUpdatePackage() != null && aInstalledPackage.getUpdatePackage().isPartial();
	}

	/**
	 * Check if the UpdatePackage supports forced partial updates.
	 *
	 * @param aInstalledPackage the package to check if this supports partial updates
	 * @return true if the update package is a forcedPartial
	 */
	private static boolean isForcePartialUpdate(final InstalledPackage aInstalledPackage) {
		return aInstalledPackage.getUpdatePackage() != null && aInstalledPackage.getUpdatePackage().isForcePartial();
	}
}
