package com.obsatro.aivi.idxproxy.kpi;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The class that manages performing the measurements for the MapUpdate KPI.
 */
public class MapUpdateKpiManager {

    /**
     * Keyed by InstalledPackage using its own equals and hashCode, so each equal package holds at
     * most one timing.
     */
    private final Map<InstalledPackage, TimingLogic> mInstalledPackageToTimingLogic = new HashMap<>();

    private static MapUpdateKpiManager sMapUpdateKpiManager;

    /**
     * Lazily creates the single shared instance on first use. Every caller sees the same
     * measurement map until reset() is called.
     */
    public static MapUpdateKpiManager getInstance() {
        if (sMapUpdateKpiManager == null) {
            sMapUpdateKpiManager = new MapUpdateKpiManager();
        }
        return sMapUpdateKpiManager;
    }

    /**
     * Retrieves the installed packages that are included in the performed measurements.
     * @return The installed packages included in the KPI measurements.
     */
    public InstalledPackage[] getInstalledPackages() {
        // Returns a new array in HashMap iteration order, not in the order the measurements were
        // started.
        return mInstalledPackageToTimingLogic.keySet().toArray(new InstalledPackage[0]);
    }

    /**
     * Resets the map update KPI. Can be used to clean up the internal state of the map update KPI for the next measurements.
     */
    public void reset() {
        mInstalledPackageToTimingLogic.clear();
    }

    /**
     * Starts the measurement timing for an installed package.
     * @param installedPackage the installed package
     */
    public void startMeasurement(final InstalledPackage installedPackage) {
        TimingLogic timingLogic = new TimingLogic();
        timingLogic.start();
        // Starting again for an equal package replaces the earlier timing, which is then lost.
        mInstalledPackageToTimingLogic.put(installedPackage, timingLogic);
    }

    /**
     * Finished the measurement timing for an installed package.
     * @param installedPackage the installed package
     * @param isError the result of the timing. Make sure you set this correctly! If an error occurred set this to isError == true.
     */
    public void finishMeasurement(final InstalledPackage installedPackage, boolean isError) {
        final TimingLogic timingLogic = mInstalledPackageToTimingLogic.get(installedPackage);
        // Finishing a package that was never started, or that was cleared by reset(), records
        // nothing.
        if (timingLogic != null) {
            timingLogic.setError(isError);
            timingLogic.stop();
        }
    }

    /**
     * Retrieve the results of the timed measurements.
     * @return ArrayList of results
     */
    public ArrayList<MapUpdateTimingInfo> getResults() {
        ArrayList<MapUpdateTimingInfo> results = new ArrayList<>();
        // Unfinished measurements are included too. Their error flag stays at its initial true.
        for (Map.Entry<InstalledPackage, TimingLogic> entry : mInstalledPackageToTimingLogic.entrySet()) {
            long downloadSize = calculateDownloadSize(entry.getKey());
            MapUpdateTimingInfo timingInfo = new MapUpdateTimingInfo(entry.getValue().getTimestamp(),
                    entry.getValue().getMeasuredTime(), downloadSize, entry.getValue().isError());
            results.add(timingInfo);
        }
        return results;
    }

    /**
     * Adds the update package size and the removal package size for the highest version. A null
     * package counts as 0, so 300 + null gives 300 bytes.
     */
    private static long calculateDownloadSize(InstalledPackage installedPackage) {
        long downloadSize = 0;
        UpdatePackage updatePackage = installedPackage.getUpdatePackage();
        if (updatePackage != null) {
            downloadSize += updatePackage.getSizeInBytes();
        }
        UpdatePackage removalPackage = installedPackage.getRemovalPackageForHighestVersion();
        if (removalPackage != null) {
            downloadSize += removalPackage.getSizeInBytes();
        }
        return downloadSize;
    }

}
