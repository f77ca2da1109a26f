package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.Context;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.lbs.sdk.util.Coordinates;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps coordinates to map update region IDs through a native library. The constructor must
 * succeed, initializing the NDS database, before any lookup.
 */
public class Coordinate2MapUpdateRegion {
    /**
     * load all jni libraries needed by the class.
     */

    static {
        // Loaded once when the class is first used. A missing library fails with
        // UnsatisfiedLinkError before any instance exists.
        System.loadLibrary("coord2ur-jni");
    }

    /**
     * Public class constructor.
     *
     * @param context context used to locate the NDS database
     * @throws FileNotFoundException if Root NDS Database is not available or cannot be found.
     */

    public Coordinate2MapUpdateRegion(Context context) throws FileNotFoundException {
        File path = context.getExternalFilesDir(null);
        String pathToNdsFolder = path + "/" + context.getString(R.string.tt_aivi_nds_root_folder_name) + "/" + context.getString(R.string.tt_aivi_nds_meta_data_folder);

        // The resulting path is <external files dir>/<root folder>/<meta data
        // folder>/nds_meta_data/ROOT.NDS.
        String rootNdsPath = pathToNdsFolder + "/nds_meta_data/ROOT.NDS";

        java.io.File f = new java.io.File(rootNdsPath);
        // The check is made in Java so that a missing database surfaces as a checked exception
        // before native init is called.
        if (!f.exists()) {
            throw new FileNotFoundException("NDS database is not available at " + rootNdsPath);
        }

        init(rootNdsPath);
    }

    /**
     * Retrieve the regionIDs of the geographical regions that contains the given coordinate.
     *
     * @param lat            latitude coordinate
     * @param lon            longitude coordinate
     * @param radiusInMeters radius in meters to take into account
     * @return array of RegionsWithDistance objects
     */

    public RegionsWithDistance[] findRadiusByCoord(double lat, double lon, int radiusInMeters){
        return FindRadiusRegionsByCoord(lat, lon, radiusInMeters);
    }

    /**
     * This method is a wrapper function to findRadiusByCoord
     *
     * @param coordinates    coordinates
     * @param radiusInMeters radius in meters to take into account
     * @return List of regionIds
     */

    public List<Integer> findRadiusByCoord(Coordinates coordinates, int radiusInMeters){
        // Only region IDs are kept. The distances returned by the radius search are dropped.
        return convertArrayToList(findRadiusByCoord(coordinates.getLat(), coordinates.getLon(), radiusInMeters));
    }

    /**
     * Retrieve the regionIDs of the geographical regions that contains the given coordinate starting
     * from the top of the geographic tree.
     *
     * @param lat   latitude coordinate
     * @param lon   longitude coordinate
     * @return List of Integer containing the regionIDs.
     */

    public List<Integer> findTopMatchRegionsByCoord(double lat, double lon) {
        return convertArrayToList(FindTopMatchRegionsByCoord(lat, lon));
    }

    /**
     * Wrapper method for findTopMatchRegionsByCoord.
     *
     * @param coord coordinates
     * @return List of Integer containing the regionIDs.
     */

    public List<Integer> findTopMatchRegionsByCoord(Coordinates coord) {
        return findTopMatchRegionsByCoord(coord.getLat(), coord.getLon());
    }

    /**
     * Convert the array to a list.
     *
     * @param allRegions array to convert.
     * @return list
     */

    private static List<Integer> convertArrayToList(int[] allRegions){
        // A null from native code, meaning no regions, becomes an empty list, so callers never
        // receive null.
        if(null != allRegions){
            List<Integer> returnList = new ArrayList<>();
            for(int item: allRegions){
                returnList.add(item);
            }
            return returnList;
        } else return new ArrayList<>();
    }

    /**
     * Convert the array to a list.
     *
     * @param allRegions array to convert.
     * @return list
     */

    private static List<Integer> convertArrayToList(RegionsWithDistance[] allRegions){
        // Region IDs keep the order of the native result.
        if(null != allRegions){
            List<Integer> returnList = new ArrayList<>();
            for(RegionsWithDistance item: allRegions){
                returnList.add(item.regionId);
            }
            return returnList;
        } else return new ArrayList<>();
    }

    /**
     * Initialize the class; mainly the NDS database on file-system.
     *
     * @param nds path to the NDS database.
     */

    private native void init(String nds);

    /**
     * Find regions around a coordinate with a certain radius.
     *
     * @param lat     latitude
     * @param lon     longitude
     * @param radiusM radius to consider
     * @return an array of RegionsWithDistance objects
     * if regions exists or null if no regions exists in the given radius.
     */

    private native RegionsWithDistance[] FindRadiusRegionsByCoord(double lat, double lon, int radiusM);

    /**
     * Find matching regionIds based on given coordinate.
     *
     * @param lat     latitude
     * @param lon     longitude
     * @return an array of region ids
     */

    private native int[] FindTopMatchRegionsByCoord(double lat, double lon);
}
